package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import tumblrstub.TumblrServer;

/** Starts the Tumblr stand-in for each test and plays the user's and the host's part. */
public abstract class StandIn {
    protected TumblrServer server;
    protected final HostMediaStore media = new HostMediaStore();

    /**
     * The host's media store as an app that targets SDK 25 sees it: it takes each new row, file
     * path included (Robolectric's own refuses the path, as only newer targets must).
     */
    public static class HostMediaStore extends ContentProvider {
        /**
         * Inserted values in arrival order. They are public so that a test can check what the app
         * saved, file path included.
         */
        public final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // The new row's id is its 1-based position, so the first insert gives the given uri
            // with /1 appended.
            rows.add(values);
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only inserts are kept. A query finds nothing (null), and delete and update change no
         * row.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void startServer() throws Exception {
        server = new TumblrServer();
        // This must come before the app makes any request, or that request goes out without the
        // proxy.
        server.useAsProxy();
        // This registers under the media store's authority, so the app's media inserts land in
        // rows.
        ShadowContentResolver.registerProviderInternal("media", media);
        // A new process: neither screen is in the foreground yet.
        MainActivity.isForeground = false;
        PinActivity.isForeground = false;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Stores a sign-in the stand-in accepts, as Oauth would. */
    protected void signIn() {
        // Only a token that the server granted passes its API check. The server stores no secret,
        // so any secret would do there.
        String[] access = server.grantAccess();
        prefs().edit().putString("TUMBLR_OAUTH_TOKEN", access[0]).putString("TUMBLR_OAUTH_TOKEN_SECRET", access[1])
                .putString("TUMBLR_BLOG_NAME", TumblrServer.USER).commit();
    }

    /** Runs the main looper until the condition holds, for at most 30 s. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // This is wall-clock time, not the shadowed SystemClock, so the limit holds while the
        // looper is idled.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // This runs whatever background work has posted to the main thread. The sleep below
            // gives that work time to post.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws, which ends the loop.
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }

    protected static int pages(Activity activity) {
        return pager(activity).getAdapter().getCount();
    }

    protected static ViewPager pager(Activity activity) {
        return (ViewPager) activity.findViewById(R.id.view_pager);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the menu with its button and clicks the item with the given title. */
    protected static void menu(Activity activity, int title) {
        activity.findViewById(R.id.button_menu).performClick();
        // The menu must be the latest popup window, and each of its children a TextView.
        ViewGroup list = (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < list.getChildCount(); i++) {
            if (((TextView) list.getChildAt(i)).getText().equals(activity.getString(title))) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        fail("no menu item " + activity.getString(title));
    }

    /** Two quick taps on the page last built. */
    protected static void doubleTap() {
        // This is the view of whichever page the adapter built last, not necessarily the one on
        // screen.
        View page = CustomPagerAdapter.webView;
        long t = SystemClock.uptimeMillis();
        // The two taps land 100 ms apart at (10, 10), inside the platform's double-tap timeout.
        page.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 100, MotionEvent.ACTION_DOWN, 10, 10, 0));
        page.dispatchTouchEvent(MotionEvent.obtain(t + 100, t + 150, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /**
     * The last dashboard that openDashboard built. It is static, so it stays until the next call
     * replaces it.
     */
    protected static ActivityController<MainActivity> dashboard;

    /** Opens the dashboard and waits for its first batch. */
    protected static MainActivity openDashboard() throws Exception {
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity activity = dashboard.get();
        // The first batch counts as done once the progress bar stops being visible.
        waitFor(() -> activity.findViewById(R.id.progressbar).getVisibility() != View.VISIBLE);
        return activity;
    }

    /** Waits for the next activity that the given one starts. */
    protected static Intent nextStarted(final Activity activity) throws Exception {
        final Intent[] next = new Intent[1];
        // The one-element array lets the lambda hand back the intent. Each getNextStartedActivity
        // call takes that intent off the queue.
        waitFor(() -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return next[0];
    }

    /**
     * A new user's sign-in: MainActivity sends them to Oauth, they press its button, the browser
     * follows Tumblr's authorize page back to the callback, and Oauth opens MainActivity.
     */
    protected static MainActivity signInAsNewUser() throws Exception {
        MainActivity start = Robolectric.buildActivity(MainActivity.class).setup().get();
        Oauth login = Robolectric.buildActivity(Oauth.class, nextStarted(start)).setup().get();
        login.findViewById(R.id.button_login).performClick();
        Intent browser = nextStarted(login);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        HttpURLConnection authorize = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        // Redirects are not followed, because the callback in Location is for the app, not for
        // HTTP.
        authorize.setInstanceFollowRedirects(false);
        assertEquals(302, authorize.getResponseCode());
        Intent callback = new Intent(Intent.ACTION_VIEW, Uri.parse(authorize.getHeaderField("Location")));
        Oauth back = Robolectric.buildActivity(Oauth.class, callback).setup().get();
        Intent main = nextStarted(back);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        // This waits until the adapter holds at least one page.
        waitFor(() -> pages(activity) > 0);
        return activity;
    }
}
