package com.ixvalio.tmbreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import tumblrstub.TumblrServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest extends StandIn {

    private static String page(MainActivity activity, int post) throws Exception {
        // Cached pages are named by post ID. The stub's post n has ID 1000000000 + n, so post 1 is
        // 1000000001.html.
        return new String(Files.readAllBytes(new File(activity.getCacheDir(), (1000000000 + post) + ".html").toPath()), "UTF-8");
    }

    @Test
    public void signInStoresTheAccountAndLoadsPosts() throws Exception {
        MainActivity activity = signInAsNewUser();
        assertEquals(TumblrServer.USER, prefs().getString("TUMBLR_BLOG_NAME", null));
        assertTrue(prefs().getString("TUMBLR_OAUTH_TOKEN", "").length() > 0);
        assertTrue(prefs().getString("TUMBLR_OAUTH_TOKEN_SECRET", "").length() > 0);
        // 20 pages, one batch from the stub.
        assertEquals(20, pages(activity));
    }

    @Test
    public void firstBatchRendersEachPostType() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        assertEquals(20, pages(activity));
        String photo = page(activity, 1);
        assertTrue(photo.contains("Morning light on the river"));
        assertTrue(photo.contains("<img src=\"http://64.media.tumblr.com/p1_500x375.png\">"));
        assertTrue(photo.contains("7 notes"));
        assertTrue(photo.contains("<li>#tag1</li>"));
        assertTrue(page(activity, 2).contains("Leonardo da Vinci"));
        assertTrue(page(activity, 3).contains("<b>Notes on reading</b>"));
        assertTrue(page(activity, 4).contains("<a href=\"http://books.example.com/list\">Ten quiet books</a>"));
        assertTrue(page(activity, 4).contains("reblog_name\">night-owl"));
        assertTrue(page(activity, 5).contains("<b>Aki:</b> Is this the last train?"));
        // Chat lines are plain text: markup in them shows as written.
        assertEquals("Aki: Wrap a word in <b> and </b> to make it bold.",
                Jsoup.parse(page(activity, 5)).select(".chat_line").last().text());
        assertTrue(page(activity, 6).contains("<a href=\"http://audio.example.com/rain\">Rain sounds</a>"));
        assertTrue(page(activity, 7).contains("<iframe src=\"http://player.example.com/embed/waves\" width=\"100%\""));
        assertTrue(page(activity, 8).contains("What are you reading?"));
    }

    @Test
    public void pagingTenFromTheEndLoadsTheNextBatch() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        pager(activity).setCurrentItem(10);
        // Page 10 of 20 is ten from the end, which sends the second request at offset 20. The stub
        // has 25 posts, so 5 more pages arrive.
        waitFor(() -> pages(activity) == 25);
        assertEquals(Arrays.asList(0, 20), server.dashboardOffsets);
    }

    @Test
    public void getpostSettingChainsBatches() throws Exception {
        signIn();
        prefs().edit().putString("prefkey_getpost", "1").commit();
        MainActivity activity = openDashboard();
        // prefkey_getpost "1" chains four requests on the first load. 0 is View.VISIBLE, so this
        // waits until the progress bar is gone.
        waitFor(() -> server.dashboardOffsets.size() == 4 && activity.findViewById(R.id.progressbar).getVisibility() != 0);
        assertEquals(Arrays.asList(0, 20, 40, 60), server.dashboardOffsets);
        // Offsets 40 and 60 find no more posts, so the count stays at the stub's 25.
        assertEquals(25, pages(activity));
    }

    @Test
    public void emptyDashboardStillChainsBatches() throws Exception {
        signIn();
        while (server.posts.length() > 0) {
            server.posts.remove(0);
        }
        prefs().edit().putString("prefkey_getpost", "1").commit();
        MainActivity activity = openDashboard();
        waitFor(() -> server.dashboardOffsets.size() == 4 && activity.findViewById(R.id.progressbar).getVisibility() != 0);
        // Empty batches must not stop the chain: all four offsets are still requested.
        assertEquals(Arrays.asList(0, 20, 40, 60), server.dashboardOffsets);
        assertEquals(0, pages(activity));
    }

    @Test
    public void posttypeSettingLoadsOnlyThatType() throws Exception {
        signIn();
        prefs().edit().putString("prefkey_posttype", "quote").commit();
        MainActivity activity = openDashboard();
        // The stub holds three quote posts, post 11 among them.
        assertEquals(3, pages(activity));
        assertTrue(page(activity, 11).contains("Dieter Rams"));
    }

    @Test
    public void failedLoadShowsToastAndRepeatsNoPage() throws Exception {
        signIn();
        MainActivity activity = openDashboard();
        // The stub refuses this token, so the next batch fails. The failure toast must show, and
        // no page may be added twice.
        prefs().edit().putString("TUMBLR_OAUTH_TOKEN", "refused").commit();
        pager(activity).setCurrentItem(10);
        waitFor(() -> activity.getString(R.string.loading_false).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(20, pages(activity));
    }
}
