/*
 * Runs VideoListActivity under Robolectric against the list server that TestHost keeps on port
 * 8080, and checks what a category screen shows and does. Each test builds the activity from an
 * intent with a category id and the name "Love". loaded() then pumps the main looper until the
 * list has an adapter, so the list response has been handled. names() lays the list out on a tall
 * screen through TestHost.rows and reads each row's name text. The expected rows are the three
 * that the server lists for category 1.
 */
package com.privalia.videostatus.activity;

import static com.privalia.videostatus.TestHost.rows;
import static com.privalia.videostatus.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.video.status.model.ApiConfig;

import com.google.android.gms.ads.AdView;
import com.privalia.videostatus.R;
import com.privalia.videostatus.TestHost;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoListActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.ensureServer();
    }

    private static ActivityController<VideoListActivity> build(String id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoListActivity.class)
                .putExtra("id", id).putExtra("name", "Love");
        return Robolectric.buildActivity(VideoListActivity.class, intent);
    }

    private static VideoListActivity loaded(String id) throws Exception {
        VideoListActivity activity = build(id).setup().get();
        // waitFor idles the main looper up to 200 times 50 ms apart, so a response that is posted
        // to it later still gets delivered.
        waitFor(() -> activity.videoList.getAdapter() != null);
        return activity;
    }

    private static List<String> names(VideoListActivity activity) {
        List<String> names = new ArrayList<>();
        // rows() measures the list 20000 px tall, so every row exists as a child view, not only
        // those a phone screen would fit.
        for (View row : rows(activity.videoList)) {
            names.add(((TextView) row.findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void loadsCategoryIntoRows() throws Exception {
        VideoListActivity activity = loaded("1");

        TextView title = activity.findViewById(R.id.title);
        // The name extra "Love" is expected followed by " Status".
        assertEquals("Love Status", title.getText().toString());
        assertEquals(Typeface.createFromAsset(activity.getAssets(), "Lato-Regular.ttf"), title.getTypeface());
        assertEquals(Arrays.asList("Happy Birthday", "happy new year", "Best Friends"), names(activity));
        ImageView thumb = rows(activity.videoList).get(0).findViewById(R.id.img_thumb);
        // The thumbnail comes by its own request after the row is bound, so it needs a second
        // wait.
        waitFor(() -> thumb.getDrawable() != null);
        // Once the list is loaded, the progress layout is expected to be hidden and the video
        // layout shown.
        assertEquals(View.GONE, activity.findViewById(R.id.prclay).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vidlay).getVisibility());
    }

    @Test
    public void withoutNetworkToastsAndSendsNoRequest() throws Exception {
        ActivityController<VideoListActivity> controller = build("1");
        Context context = controller.get();
        // Set before setup(), which runs onCreate, so the activity finds no active network from
        // its first check.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        VideoListActivity activity = controller.setup().get();

        assertEquals("Internet Connection Problem.", ShadowToast.getTextOfLatestToast());
        // The sleep and idle give a request, had one been sent, time to bind an adapter; a null
        // adapter then shows that none was sent.
        Thread.sleep(500);
        shadowOf(activity.getMainLooper()).idle();
        assertNull(activity.videoList.getAdapter());
    }

    @Test
    public void failedRequestToastsAndStopsSpinner() throws Exception {
        // Stops the shared server so the list request fails; the finally block starts it again, as
        // later tests use the same server on port 8080.
        TestHost.stopServer();
        try {
            VideoListActivity activity = build("1").setup().get();
            waitFor(() -> "Could not load videos.".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.GONE, activity.findViewById(R.id.prclay).getVisibility());
        } finally {
            TestHost.ensureServer();
        }
    }

    @Test
    public void searchNarrowsRowsIgnoringCase() throws Exception {
        VideoListActivity activity = loaded("1");
        waitFor(() -> activity.searchView != null);

        // A query that is not submitted still filters, and "HAPPY" matches "Happy Birthday" and
        // "happy new year" regardless of case.
        activity.searchView.setQuery("HAPPY", false);
        assertEquals(Arrays.asList("Happy Birthday", "happy new year"), names(activity));
        // A submitted query with no match leaves zero rows.
        activity.searchView.setQuery("zzz", true);
        assertEquals(0, names(activity).size());
    }

    @Test
    public void tappingRowOpensPlayerWithExtras() throws Exception {
        VideoListActivity activity = loaded("1");
        // Row 1 is "happy new year", the second row of category 1.
        rows(activity.videoList).get(1).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayActivity.class.getName(), started.getComponent().getClassName());
        // The player is expected to get the tapped video's id, name and file URL.
        assertEquals("102", started.getStringExtra("id"));
        assertEquals("happy new year", started.getStringExtra("name"));
        assertEquals(ApiConfig.BASE_URL + "video.mp4", started.getStringExtra("slink"));
        // responseData carries the raw list body, as it holds another row's name.
        assertTrue(started.getStringExtra("responseData").contains("Best Friends"));
    }

    @Test
    public void homeArrowClosesScreen() {
        VideoListActivity activity = build("2").setup().get();
        // The toolbar's up arrow arrives as android.R.id.home, and handling it must finish the
        // activity.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadsTopAndBottomBanners() {
        VideoListActivity activity = build("2").setup().get();
        AdView top = activity.findViewById(R.id.adView);
        AdView bottom = activity.findViewById(R.id.adView1);
        // Both banners should be requesting ads right after setup, the top one with the primary
        // unit and the bottom one with the secondary unit.
        assertTrue(top.isLoading() && bottom.isLoading());
        assertEquals(ApiConfig.BANNER_AD_UNIT_ID, top.getAdUnitId());
        assertEquals(ApiConfig.SECONDARY_BANNER_AD_UNIT_ID, bottom.getAdUnitId());
    }
}
