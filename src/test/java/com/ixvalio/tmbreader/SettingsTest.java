/*
 * Opens settings through the dashboard menu and works the PreferenceFragment that MyPreference_v11
 * hosts. Changes are applied to the fragment's preferences. The dashboard is then brought back to
 * check their effect. The settings controller is kept in a static field so a test can drive its
 * lifecycle after the helper returns. Logout and help are reached by clicking list rows at fixed
 * positions: logout at 0 and help at 10.
 */
package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import tumblrstub.TumblrServer;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends StandIn {

    /**
     * Set by openSettings. Static so a test can pause, stop and destroy the same settings screen
     * later.
     */
    private static ActivityController<MyPreference_v11> settings;

    /** Opens settings from the dashboard's menu, the dashboard going to the background. */
    private static PreferenceFragment openSettings(MainActivity main) {
        menu(main, R.string.menu_setting);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(MyPreference_v11.class.getName(), intent.getComponent().getClassName());
        dashboard.pause().stop();
        settings = Robolectric.buildActivity(MyPreference_v11.class, intent).setup();
        // The fragment is found by the container it was put into, android.R.id.content.
        return (PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Clicks the settings row at the given position. */
    private static void clickRow(PreferenceFragment fragment, int position) {
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Clicks by list position; no row view is passed.
        list.performItemClick(null, position, 0);
    }

    @Test
    public void summariesFollowChangesAndChangesTakeEffect() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        PreferenceFragment fragment = openSettings(main);
        ListPreference imgsize = (ListPreference) fragment.findPreference("prefkey_imgsize");
        assertEquals("Large (500px)", imgsize.getSummary());
        imgsize.setValue("1");
        // The summary follows the chosen value: "1" shows the small size.
        assertEquals("Small (250px)", imgsize.getSummary());
        ((CheckBoxPreference) fragment.findPreference("prefkey_volkey")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("prefkey_javascript")).setChecked(true);
        ((CheckBoxPreference) fragment.findPreference("prefkey_zoom")).setChecked(true);
        // Closes settings and brings the dashboard back, so it runs its restart and resume with
        // the new values.
        settings.pause().stop().destroy();
        dashboard.restart().resume();
        assertTrue(main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertEquals(1, pager(main).getCurrentItem());
        // Reads the settings of the WebView on the last page built: JavaScript off, built-in zoom
        // on, on-screen zoom controls hidden.
        assertFalse(CustomPagerAdapter.webView.getSettings().getJavaScriptEnabled());
        assertTrue(CustomPagerAdapter.webView.getSettings().getBuiltInZoomControls());
        assertFalse(CustomPagerAdapter.webView.getSettings().getDisplayZoomControls());
    }

    @Test
    public void oldPlatformScreenHasTheSameItems() {
        MyPreference old = Robolectric.buildActivity(MyPreference.class).setup().get();
        // The older settings screen shows the same defaults.
        assertEquals("20 posts", old.findPreference("prefkey_getpost").getSummary());
        assertEquals("All", old.findPreference("prefkey_posttype").getSummary());
    }

    @Test
    public void logOutClearsTheSignInAndOpensOauth() throws Exception {
        signIn();
        PreferenceFragment fragment = openSettings(openDashboard());
        // The logout row's summary is the blog name stored at sign-in.
        assertEquals(TumblrServer.USER, fragment.findPreference("prefkey_logout").getSummary());
        clickRow(fragment, 0);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent login = nextStarted(settings.get());
        assertEquals(Oauth.class.getName(), login.getComponent().getClassName());
        // The default true makes the check fail if the extra is missing.
        assertFalse(login.getBooleanExtra("loggedin", true));
        // The keys are removed on a background thread, so the test polls.
        waitFor(() -> !prefs().contains("TUMBLR_OAUTH_TOKEN"));
        assertFalse(prefs().contains("TUMBLR_BLOG_NAME"));
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A new dashboard without a stored token sends the user to Oauth.
        assertEquals(Oauth.class.getName(), nextStarted(again).getComponent().getClassName());
    }

    private void assertHelpPage(String page) throws Exception {
        signIn();
        PreferenceFragment fragment = openSettings(openDashboard());
        clickRow(fragment, 10);
        Intent intent = nextStarted(settings.get());
        Activity help = Robolectric.buildActivity(Explanation.class, intent).setup().get();
        WebView web = (WebView) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric records the URL that the help page's WebView last loaded.
        assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
        // read returns -1 at end of file, so a positive first byte shows the asset exists and is
        // not empty.
        assertTrue(help.getAssets().open(page).read() > 0);
        shadowOf(help).clickMenuItem(android.R.id.home);
        assertTrue(help.isFinishing());
    }

    @Test
    public void helpShowsTheEnglishPage() throws Exception {
        assertHelpPage("index_en.html");
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void helpShowsTheJapanesePageInJapan() throws Exception {
        assertHelpPage("index.html");
    }
}
