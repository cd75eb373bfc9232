/*
 * Exercises VideoPlayActivity under Robolectric against the port-8080 server and the caching
 * proxy: playback, the list of other videos under the player, downloads, sharing and pause or
 * resume. Each test opens the player with an intent holding id 101, a name, the video URL and the
 * list body fetched once before the class, as the list screen passes them. Downloads are judged by
 * the file left under VideoStatus, named from the name and id, and by the download button's icon.
 * waitForDownload takes the progress bar hiding as the end of a download, whether it succeeded or
 * failed.
 */
package com.privalia.videostatus.activity;

import static com.privalia.videostatus.TestHost.rows;
import static com.privalia.videostatus.TestHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.MediaController;

import app.video.status.model.ApiConfig;

import com.google.android.gms.ads.InterstitialAd;
import com.privalia.videostatus.R;
import com.privalia.videostatus.TestHost;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayActivityTest {

    /**
     * The server's sample video; its bytes must equal stubs/video.mp4 whether read through the
     * proxy or saved to disk.
     */
    private static final String VIDEO = ApiConfig.BASE_URL + "video.mp4";
    private static String listBody;

    @BeforeClass
    public static void startServer() throws Exception {
        TestHost.ensureServer();
        // Fetched once, so every test passes the same body that the list screen forwards as
        // responseData.
        try (InputStream in = new URL(ApiConfig.BASE_URL + "vidlist.php?id=1").openStream()) {
            listBody = new String(in.readAllBytes(), "UTF-8");
        }
    }

    @After
    public void noAds() {
        InterstitialAd.setFillForTest(false);
    }

    private static ActivityController<VideoPlayActivity> build(String name, String slink, String body) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoPlayActivity.class)
                .putExtra("id", "101").putExtra("name", name).putExtra("slink", slink).putExtra("responseData", body);
        return Robolectric.buildActivity(VideoPlayActivity.class, intent);
    }

    private static VideoPlayActivity open(String name, String slink) {
        return build(name, slink, listBody).setup().get();
    }

    private static File saved(String name) {
        // The expected save path is name + "_101.mp4" under VideoStatus on external storage, since
        // every test uses id 101.
        return new File(Environment.getExternalStorageDirectory(), "VideoStatus/" + name + "_101.mp4");
    }

    private static int iconOf(VideoPlayActivity activity) {
        // Reads the drawable resource the button's current image was made from, which tells the
        // idle icon from the finished one.
        return shadowOf(activity.downloadButton.getDrawable()).getCreatedFromResId();
    }

    private static void waitForDownload(VideoPlayActivity activity) throws Exception {
        waitFor(() -> activity.downloadProgress.getVisibility() == View.GONE);
    }

    @Test
    public void playsThroughCachingProxyAndHidesLoadingBar() throws Exception {
        VideoPlayActivity activity = open("Happy Birthday", VIDEO);
        ShadowVideoView video = shadowOf(activity.videoView);

        assertEquals("Happy Birthday", activity.titleText.getText().toString());
        // The video view must play the proxy's URL, not the server's, and that URL must yield the
        // file's exact bytes.
        assertEquals(activity.getProxy().getProxyUrl(VIDEO), video.getVideoURIString());
        try (InputStream in = new URL(video.getVideoURIString()).openStream()) {
            assertArrayEquals(Files.readAllBytes(Paths.get("stubs/video.mp4")), in.readAllBytes());
        }
        assertEquals(View.VISIBLE, activity.loadingBar.getVisibility());
        // Registers media info for VIDEO so ShadowMediaPlayer lets this player prepare; the player
        // serves only as the argument the listeners receive.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VIDEO), new ShadowMediaPlayer.MediaInfo());
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(VIDEO);
        player.prepare();
        // On a device the VideoView joins its controller to the player as it opens the video.
        ReflectionHelpers.<MediaController>getField(activity.videoView, "mMediaController").setMediaPlayer(activity.videoView);
        // Calls the activity's own prepared listener by hand and expects it to hide the loading
        // bar.
        video.getOnPreparedListener().onPrepared(player);
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
        // Shown again so the check below proves that the error listener hides it too.
        activity.loadingBar.setVisibility(View.VISIBLE);
        video.getOnErrorListener().onError(player, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.GONE, activity.loadingBar.getVisibility());
    }

    @Test
    public void tappingMoreVideosPlaysItInPlaceAndAsksForAd() throws Exception {
        InterstitialAd.setFillForTest(true);
        VideoPlayActivity activity = open("Happy Birthday", VIDEO);
        // Sets the finished icon first, so the test can see that switching videos resets it.
        activity.downloadButton.setImageResource(R.drawable.download_finish);

        // Row 2 is "Best Friends"; tapping it must retitle this player and play the new video
        // through the proxy without opening another screen.
        rows(activity.videoList).get(2).performClick();
        assertEquals("Best Friends", activity.titleText.getText().toString());
        assertEquals(activity.getProxy().getProxyUrl(VIDEO), shadowOf(activity.videoView).getVideoURIString());
        // The new video starts as not downloaded: the default icon and zero progress.
        assertEquals(R.drawable.download_icon, iconOf(activity));
        assertEquals(0, activity.downloadProgress.getProgress());
        // With fill on, the tap must have shown an ad for closeForTest to close.
        assertTrue(InterstitialAd.closeForTest());
    }

    @Test
    public void listBodyWithMissingKeyKeepsProgressLayout() {
        // The entry lacks the "thum" and "song" keys a Video needs, so the progress layout must
        // stay and the video layout stay hidden.
        VideoPlayActivity activity = build("x", VIDEO, "{\"message\":[{\"id\":\"1\",\"name\":\"x\"}]}").setup().get();
        assertEquals(View.VISIBLE, activity.progressLayout.getVisibility());
        assertEquals(View.GONE, activity.videoLayout.getVisibility());
    }

    @Test
    public void downloadSavesVideoOnce() throws Exception {
        VideoPlayActivity activity = open("Happy Birthday", VIDEO);
        activity.downloadButton.performClick();
        assertEquals(View.VISIBLE, activity.downloadProgress.getVisibility());
        waitForDownload(activity);

        // The exact success text is expected.
        assertEquals("This video is downloded scucessfully.", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/video.mp4")), Files.readAllBytes(saved("Happy Birthday").toPath()));
        assertEquals(R.drawable.download_finish, iconOf(activity));
        // The first broadcast asks the media scanner to index the saved file.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        // A second tap finds the file and reports it instead of downloading again.
        activity.downloadButton.performClick();
        assertEquals("This video is already downloded.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadsLeaveNoFileAndNoSuccess() throws Exception {
        // A name with "../" would resolve outside the VideoStatus folder; no file may appear at
        // that path.
        VideoPlayActivity escaping = open("../escape", VIDEO);
        escaping.downloadButton.performClick();
        waitForDownload(escaping);
        assertFalse(saved("../escape").exists());

        // The server has no missing.mp4, so this download fails: no file, the idle icon kept, and
        // no toast for either failed download.
        VideoPlayActivity gone = open("Gone", ApiConfig.BASE_URL + "missing.mp4");
        gone.downloadButton.performClick();
        waitForDownload(gone);
        assertFalse(saved("Gone").exists());
        assertEquals(R.drawable.download_icon, iconOf(gone));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void shareDownloadsThenOpensOneChooser() throws Exception {
        VideoPlayActivity activity = open("Happy Birthday", VIDEO);
        // Sharing first downloads the video, announcing it with a toast, and only then starts a
        // chooser.
        activity.shareButton.performClick();
        assertEquals("Wait, video is downloading...", ShadowToast.getTextOfLatestToast());
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("video/*", share.getType());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared stream is a content URI from the app's FileProvider authority, not a file
        // path.
        assertEquals("com.privalia.videostatus.fileprovider", stream.getAuthority());
        // The text must end with the query of the app's store page.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.privalia.videostatus"));
        assertTrue(saved("Happy Birthday").exists());
        // Null after taking the chooser shows that only one activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareOfMissingVideoTriesOnceAndStops() throws Exception {
        VideoPlayActivity activity = open("Gone", ApiConfig.BASE_URL + "missing.mp4");
        activity.shareButton.performClick();
        waitForDownload(activity);
        // The extra sleep and idle leave time for a retry to show; one toast, the wait notice,
        // since a failed download shows none, and no chooser mean that sharing stopped.
        Thread.sleep(300);
        shadowOf(activity.getMainLooper()).idle();

        assertEquals(View.GONE, activity.downloadProgress.getVisibility());
        assertEquals(1, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void homeButtonClosesPlayer() {
        VideoPlayActivity activity = open("Happy Birthday", VIDEO);
        activity.homeButton.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void videoPausesAndResumesWithScreen() {
        ActivityController<VideoPlayActivity> controller = build("Happy Birthday", VIDEO, listBody).setup();
        ShadowVideoView video = shadowOf(controller.get().videoView);
        // ShadowVideoView records the last state call, so pausing the screen must pause the video
        // and resuming must resume it.
        controller.pause();
        assertEquals(ShadowVideoView.PAUSE, video.getCurrentVideoState());
        controller.resume();
        assertEquals(ShadowVideoView.RESUME, video.getCurrentVideoState());
    }
}
