/*
 * Checks the web view's full-screen video path under Robolectric: a container holding a VideoView
 * goes to the chrome client as a custom view, which must hide the pager and add the container to
 * the activity's content frame, and the client's completion handler must undo both and run the
 * hide callback.
 */
package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoTest extends StandIn {

    @Test
    public void fullScreenVideoPlaysOverThePagesAndLeavesWhenItEnds() throws Exception {
        signIn();
        MainActivity main = openDashboard();
        // Robolectric's shadow returns the client the app set on the static web view; the cast in
        // the completion step needs it to be a MyChromeClient.
        WebChromeClient client = shadowOf(CustomPagerAdapter.webView).getWebChromeClient();
        assertTrue(client instanceof MyChromeClient);
        FrameLayout container = new FrameLayout(main);
        VideoView video = new VideoView(main);
        container.addView(video);
        video.requestFocus();
        // A one-element array, because the lambda can capture only effectively final locals; it
        // records whether the hide callback ran.
        boolean[] hidden = new boolean[1];
        client.onShowCustomView(container, () -> hidden[0] = true);
        assertEquals(View.GONE, pager(main).getVisibility());
        assertSame(main.findViewById(android.R.id.content), container.getParent());
        ((MyChromeClient) client).onCompletion(null);
        assertEquals(View.VISIBLE, pager(main).getVisibility());
        assertNull(container.getParent());
        assertTrue(hidden[0]);
        // The video was never prepared, yet its loading dialog is gone.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
