/*
 * Drives MainActivity and PinActivity under Robolectric with the StandIn helpers and checks the
 * banner and the reward dialog. Whether the banner shows is read from the pager's top margin: 50
 * dp while ads are on, 0 once HIDE_AD is set. The floating button opens the dialog. Its positive
 * button sets HIDE_AD and HIDE_FAB, and its negative button sets HIDE_FAB.
 */
package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdsTest extends StandIn {

    /**
     * Top margin in pixels. The cast requires layout params that carry margins.
     */
    private static int topMargin(Activity activity, int id) {
        return ((ViewGroup.MarginLayoutParams) activity.findViewById(id).getLayoutParams()).topMargin;
    }

    /**
     * 50 dp in pixels, truncated. At density 1.5 this is 75, at 2 it is 100.
     */
    private static int dp50(Activity activity) {
        return (int) (50 * activity.getResources().getDisplayMetrics().density);
    }

    @Test
    public void bannerPushesThePagerDownOnceAnAdArrives() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        assertEquals(View.VISIBLE, main.findViewById(R.id.nend).getVisibility());
        assertEquals(dp50(main), topMargin(main, R.id.view_pager));
    }

    @Test
    public void pinsKeepNoBannerMarginWhenAdsAreHidden() throws Exception {
        signIn();
        PinActivity withAds = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertEquals(dp50(withAds), topMargin(withAds, R.id.view_pager));
        // The setting is checked on a newly built PinActivity, not on the one already shown.
        prefs().edit().putBoolean("HIDE_AD", true).commit();
        PinActivity hidden = Robolectric.buildActivity(PinActivity.class).setup().get();
        assertEquals(0, topMargin(hidden, R.id.view_pager));
    }

    private static AlertDialog openRewardDialog(MainActivity main) {
        // The button shows only on the first page: it goes invisible on page 1 and returns on page
        // 0.
        View fab = main.findViewById(R.id.fab);
        main.findViewById(R.id.button_next).performClick();
        assertEquals(View.INVISIBLE, fab.getVisibility());
        main.findViewById(R.id.button_back).performClick();
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void rewardedVideoHidesTheAds() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        TextView title = (TextView) main.findViewById(R.id.ad_title);
        assertEquals("Ad", title.getText().toString());
        openRewardDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-thread work queued by the click before the margins are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, topMargin(main, R.id.view_pager));
        assertEquals(0, topMargin(main, R.id.progressLayout));
        assertTrue(prefs().getBoolean("HIDE_AD", false) && prefs().getBoolean("HIDE_FAB", false));
        // Empties the title, then runs 31 s of looper time to check that nothing fills the ad area
        // again.
        title.setText("");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("", title.getText().toString());
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void cancellingTheRewardDialogHidesTheButton() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        openRewardDialog(main).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(prefs().getBoolean("HIDE_FAB", false));
        // Back on the first page, where the button would show, HIDE_FAB keeps it invisible.
        main.findViewById(R.id.button_back).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.fab).getVisibility());
    }
}
