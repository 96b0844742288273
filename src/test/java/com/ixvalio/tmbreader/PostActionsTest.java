/*
 * Opens a signed-in dashboard of 20 posts and drives the paging buttons, volume keys, like,
 * reblog, double tap and the popup menu. Network actions run on background tasks. The tests
 * therefore use waitFor, which idles the main looper and polls, until the test server's records or
 * the latest toast show the result. Saving is checked on external storage and in the media store
 * rows kept by the StandIn base class.
 */
package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PostActionsTest extends StandIn {

    @Test
    public void pagesWithButtonsAndVolumeKeysAndCountsInTheMenu() throws Exception {
        signIn();
        // Volume paging is off unless this key is true, and it is set before the dashboard opens.
        prefs().edit().putBoolean("prefkey_volkey", true).commit();
        MainActivity activity = openDashboard();
        activity.findViewById(R.id.button_next).performClick();
        activity.findViewById(R.id.button_next).performClick();
        activity.findViewById(R.id.button_back).performClick();
        // Next, next, back moves pages 0 to 1 to 2 to 1.
        assertEquals(1, pager(activity).getCurrentItem());
        // Both the down and up events are consumed, and one press advances one page, from 1 to 2.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(2, pager(activity).getCurrentItem());
        activity.findViewById(R.id.button_menu).performClick();
        // The counter is 1-based: index 2 of 20 pages reads "3 / 20".
        assertEquals("3 / 20", ((TextView) activity.findViewById(R.id.current_page)).getText().toString());
    }

    @Test
    public void volumeKeysAreLeftToTheSystemWhenTheSettingIsOff() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        // With the setting off the key does not page, so the pager stays on 0.
        assertEquals(0, pager(activity).getCurrentItem());
    }

    @Test
    public void likeButtonLikesThenUnlikes() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        activity.findViewById(R.id.button_like).performClick();
        waitFor(() -> server.liked.contains("1000000001"));
        waitFor(() -> activity.getString(R.string.task_like_ok).equals(toast()));
        // A second click on the same page sends an unlike.
        activity.findViewById(R.id.button_like).performClick();
        waitFor(() -> server.liked.isEmpty());
    }

    @Test
    public void doubleTapLikesWhenSetToLike() throws Exception {
        signIn();
        // Value "2" selects like as the double-tap action.
        prefs().edit().putString("prefkey_doubletap", "2").commit();
        MainActivity activity = openDashboard();
        doubleTap();
        waitFor(() -> server.liked.contains("1000000001"));
        doubleTap();
        waitFor(() -> server.liked.isEmpty());
    }

    @Test
    public void reblogButtonReblogsOnce() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        activity.findViewById(R.id.button_reblog).performClick();
        waitFor(() -> activity.getString(R.string.task_reblog_ok).equals(toast()));
        // The second click on an already reblogged page must not send a request.
        activity.findViewById(R.id.button_reblog).performClick();
        // A second request would have answered well within this time.
        Thread.sleep(500);
        waitFor(() -> true);
        assertEquals(1, server.reblogs.size());
        assertEquals("rk01", server.reblogs.get(0).getString("reblog_key"));
    }

    @Test
    public void menuSaveDownloadsThePostsImages() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        menu(activity, R.string.menu_save);
        // A progress dialog is shown while saving and is gone once the success toast appears.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        waitFor(() -> activity.getString(R.string.task_save_ok).equals(toast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        File folder = new File(Environment.getExternalStorageDirectory(), "TmbReader");
        assertTrue(new File(folder, "p1_500x375.png").length() > 0);
        // Exactly one file is saved, named after the image URL.
        assertEquals(1, folder.list().length);
        // The saved path is written to the media store's _data column.
        assertEquals(new File(folder, "p1_500x375.png").toString(), media.rows.get(0).getAsString("_data"));
    }

    @Test
    public void saveFailsWhenTheImageIsMissing() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        // Page 9 holds a post whose image download fails.
        pager(activity).setCurrentItem(9);
        menu(activity, R.string.menu_save);
        waitFor(() -> activity.getString(R.string.task_save_ng).equals(toast()));
    }

    @Test
    public void anyRefusedImageCountsAsNotSaved() throws Exception {
        // The stand-in refuses this unsigned call with 401.
        int result = new ImageDownloadTask(RuntimeEnvironment.getApplication())
                .saveImg("http://api.tumblr.com/v2/user/info", "1");
        // Calls saveImg directly and expects 201 for the refused request.
        assertEquals(201, result);
    }

    @Test
    public void menuShareSendsThePostText() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        pager(activity).setCurrentItem(1);
        menu(activity, R.string.menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the post's type and text followed by its URL.
        assertEquals("Quote: Leonardo da Vinci http://quiet-reader.tumblr.com/post/1000000002",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void menuRefreshLoadsAnew() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        menu(activity, R.string.menu_refresh);
        Intent refresh = shadowOf(activity).getNextStartedActivity();
        // Refresh starts MainActivity again by intent instead of reloading in place.
        assertEquals(MainActivity.class.getName(), refresh.getComponent().getClassName());
        MainActivity again = Robolectric.buildActivity(MainActivity.class, refresh).setup().get();
        waitFor(() -> pages(again) == 20);
        // One dashboard fetch for the first open and one for the refreshed one.
        assertEquals(2, server.dashboardOffsets.size());
    }
}
