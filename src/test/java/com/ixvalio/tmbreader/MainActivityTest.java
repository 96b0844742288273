package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity openSignedIn() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("TUMBLR_OAUTH_TOKEN", "t").putString("TUMBLR_OAUTH_TOKEN_SECRET", "s").commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.button_next).hasOnClickListeners());
        assertTrue(activity.findViewById(R.id.button_menu).hasOnClickListeners());
        return activity;
    }

    @Test
    public void opensWithBannerInDefaultLocale() {
        MainActivity activity = openSignedIn();
        assertNotNull(activity.findViewById(R.id.nend));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void opensWithNativeAdInJapan() {
        MainActivity activity = openSignedIn();
        assertNotNull(activity.findViewById(R.id.include_view));
    }

    @Test
    public void withoutTokenStartsOauth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Oauth.class.getName(), next.getComponent().getClassName());
        assertEquals(false, next.getBooleanExtra("loggedin", true));
    }
}
