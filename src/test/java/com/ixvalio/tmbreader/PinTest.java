/*
 * Pins dashboard pages with the pin button and checks the files the app writes to its files
 * directory. Each pinned post is copied to an .html file named by its post ID. postID.txt and
 * reblogKey.txt hold comma-separated lists in the same order. PinActivity is then built from the
 * intent the dashboard menu starts, and its buttons and menu are checked against the test server's
 * records and the saved files.
 */
package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PinTest extends StandIn {

    /**
     * Reads a whole file from the files directory as UTF-8, and throws if it is missing.
     */
    private static String read(MainActivity activity, String name) throws Exception {
        return new String(Files.readAllBytes(new File(activity.getFilesDir(), name).toPath()), "UTF-8");
    }

    /** Pins the posts on the given dashboard pages with the pin button. */
    private static MainActivity pinPages(int... pages) throws Exception {
        MainActivity activity = openDashboard();
        for (int page : pages) {
            // Pages are 0-based, so page 0 holds post 1000000001 and page 8 holds post 1000000009.
            pager(activity).setCurrentItem(page);
            activity.findViewById(R.id.button_pin).performClick();
        }
        return activity;
    }

    /** Opens pinned posts from the dashboard's menu, the dashboard going to the background. */
    private static PinActivity openPins(MainActivity activity) {
        menu(activity, R.string.menu_pin);
        Intent pins = shadowOf(activity).getNextStartedActivity();
        // Moves the shared dashboard controller to stopped, as when another screen covers it.
        dashboard.pause().stop();
        return Robolectric.buildActivity(PinActivity.class, pins).setup().get();
    }

    @Test
    public void pinCopiesThePageAndKeepsTheListsInStep() throws Exception {
        signIn();
        MainActivity activity = pinPages(0);
        assertEquals(activity.getString(R.string.menu_pin_save), toast());
        assertTrue(new File(activity.getFilesDir(), "1000000001.html").exists());
        // Pinning the same page twice gives a toast and adds no second entry.
        activity.findViewById(R.id.button_pin).performClick();
        assertEquals(activity.getString(R.string.menu_pin_has_saved), toast());
        pager(activity).setCurrentItem(1);
        activity.findViewById(R.id.button_pin).performClick();
        // Entries are appended in pin order, so entry n of each file belongs to the same post.
        assertEquals("1000000001,1000000002", read(activity, "postID.txt"));
        assertEquals("rk01,rk02", read(activity, "reblogKey.txt"));
    }

    @Test
    public void pinStopsAtTwoHundred() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        // 200 entries: "1" followed by 199 more ",1".
        String full = "1" + ",1".repeat(199);
        Files.write(new File(activity.getFilesDir(), "postID.txt").toPath(), full.getBytes("UTF-8"));
        activity.findViewById(R.id.button_pin).performClick();
        assertEquals(activity.getString(R.string.menu_pin_max), toast());
        // The full list stays byte for byte as written.
        assertEquals(full, read(activity, "postID.txt"));
    }

    @Test
    public void pinnedPostsShowNewestFirstAndActOnTheShownPin() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        menu(main, R.string.menu_pin);
        // With nothing pinned, the menu item only shows a toast.
        assertEquals(main.getString(R.string.menu_pin_none), toast());
        PinActivity pins = openPins(pinPages(0, 8));
        assertEquals(2, pages(pins));
        menu(pins, R.string.menu_share);
        // The first page shown is the pin made last, post 1000000009 from page 8.
        assertTrue(shadowOf(pins).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("/post/1000000009"));
        pins.findViewById(R.id.button_like).performClick();
        waitFor(() -> server.liked.contains("1000000009"));
        pins.findViewById(R.id.button_reblog).performClick();
        waitFor(() -> server.reblogs.size() == 1);
        // The reblog carries the key stored with that same pin.
        assertEquals("rk09", server.reblogs.get(0).getString("reblog_key"));
        menu(pins, R.string.menu_save);
        waitFor(() -> pins.getString(R.string.task_save_ok).equals(toast()));
        assertEquals(2, new File(Environment.getExternalStorageDirectory(), "TmbReader").list().length);
    }

    @Test
    public void unpinRemovesTheShownPinAndClosesAfterTheLast() throws Exception {
        signIn();
        PinActivity pins = openPins(pinPages(0, 1));
        // Unpins the page shown first, which is the newer pin, post 1000000002.
        pins.findViewById(R.id.button_pin).performClick();
        assertEquals(pins.getString(R.string.menu_pin_del_done), toast());
        assertFalse(new File(pins.getFilesDir(), "1000000002.html").exists());
        assertTrue(new File(pins.getFilesDir(), "1000000001.html").exists());
        // After unpinning, PinActivity starts itself again with the remaining pins.
        Intent reopen = shadowOf(pins).getNextStartedActivity();
        assertEquals(PinActivity.class.getName(), reopen.getComponent().getClassName());
        PinActivity next = Robolectric.buildActivity(PinActivity.class, reopen).setup().get();
        assertEquals(1, pages(next));
        next.findViewById(R.id.button_pin).performClick();
        // Unpinning the only pin finishes the screen instead of starting it again.
        assertTrue(next.isFinishing());
        assertEquals(0, PinActivity.pinExists(next));
    }

    @Test
    public void deleteAllPinsAfterConfirming() throws Exception {
        signIn();
        PinActivity pins = openPins(pinPages(0, 1));
        menu(pins, R.string.menu_pin_del);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(pins::isFinishing);
        // Counts only .html and .txt names, so other entries in the directory do not matter.
        assertEquals(0, pins.getFilesDir().list((dir, name) -> name.endsWith(".html") || name.endsWith(".txt")).length);
    }
}
