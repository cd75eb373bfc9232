/*
 * Plays one video streamed through a local caching proxy, lists the other videos of the same
 * category, and downloads or shares the current clip. onCreate reads the extras sent by the list
 * screen, rebuilds the list from the passed JSON text and starts playback; onVideoClick swaps the
 * current video in place. Downloads run in DownloadTask, which writes to the VideoStatus folder in
 * external storage and reports progress to a bar and a percentage label. The static
 * isManualDownload flag, set by the download or share action, decides on completion whether to
 * mark the file as downloaded or open the share chooser. Every file name is built as videoName +
 * "_" + videoId + ".mp4", so download, share and the existence checks must agree on that pattern.
 */
package com.privalia.videostatus.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.status.adapter.VideoAdapter;
import app.video.status.ads.AdBannerLoader;
import app.video.status.ads.InterstitialAdManager;
import app.video.status.model.OnVideoClickListener;
import app.video.status.model.Video;

import com.privalia.videostatus.R;
import com.danikula.videocache.HttpProxyCacheServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * videoId, videoName and slinkUrl describe the video now playing and are overwritten by
 * onVideoClick; all file actions read them at click time.
 */
public class VideoPlayActivity extends AppCompatActivity implements OnVideoClickListener {

    ContentLoadingProgressBar loadingBar;
    VideoView videoView;
    ImageView downloadButton, homeButton, shareButton;
    TextView titleText, percentageText;
    String videoId, videoName, slinkUrl, responseData;

    ArrayList<Video> videos;
    RecyclerView videoList;
    FrameLayout videoLayout, progressLayout;

    /**
     * True means the download button started the download, false means sharing did; onPostExecute
     * reads it when the download ends.
     */
    static boolean isManualDownload;
    /**
     * One proxy serves every video shown here; it is created lazily by getProxy and shut down in
     * onDestroy.
     */
    HttpProxyCacheServer proxyServer;

    ProgressBar downloadProgress;

    private InterstitialAdManager adManager;

    /**
     * Sends the stored copy when it exists; otherwise it starts a download with isManualDownload
     * false so the finished download calls this method again and reaches the chooser.
     */
    private void shareVideo(String fileName, String filePath) {

        String myPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStatus/" + fileName;
        File shareFile = new File(myPath);

        if (shareFile.exists()) {

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("video/*");
            // Files under external storage are shared as a content URI through FileProvider, with
            // read permission granted to the receiving app.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(this, "com.privalia.videostatus.fileprovider", shareFile));

            final String shareMessage = "https://play.google.com/store/apps/details?id=" + getPackageName();

            shareIntent.putExtra(Intent.EXTRA_TEXT, "By Video Status app download more video.  " + shareMessage);
            startActivity(Intent.createChooser(shareIntent, "Share Video"));

        } else {

            Toast.makeText(this, "Wait, video is downloading...", Toast.LENGTH_SHORT).show();
            isManualDownload = false;
            new DownloadTask().execute(slinkUrl, videoName + "_" + videoId + ".mp4");

        }

    }

    private HttpProxyCacheServer createProxy() {
        return new HttpProxyCacheServer(this);
    }

    /**
     * Reuses this screen for a tapped list entry: title, stream, download icon and progress are
     * reset to the new video.
     */
    @Override
    public void onVideoClick(Video video) {

        videoId = video.getId();
        videoName = video.getName();
        slinkUrl = video.getSong();

        titleText.setText(videoName);
        loadingBar.setVisibility(View.VISIBLE);

        proxyServer = getProxy();
        // The video URL is passed through the proxy, so playback reads from the local cache server
        // rather than straight from the remote host.
        videoView.setVideoURI(Uri.parse(proxyServer.getProxyUrl(slinkUrl)));
        videoView.requestFocus();
        videoView.start();

        downloadButton.setImageResource(R.drawable.download_icon);

        // Progress from an earlier download is cleared so the bar starts at 0 for the new video.
        downloadProgress.setProgress(0);
        percentageText.setText("0 %");

        adManager.showAd(null);

    }

    public HttpProxyCacheServer getProxy() {
        // Creates the proxy on first use and returns the same instance afterwards.
        return proxyServer == null ? (proxyServer = createProxy()) : proxyServer;
    }

    @Override
    public void onBackPressed() {
        // The superclass call runs first, then the ad manager is given null as the intent, then
        // the activity finishes.
        super.onBackPressed();
        adManager.showAdThenStart(null);
        this.finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_play);

        downloadProgress = findViewById(R.id.downloadprogress);

        videoView = findViewById(R.id.videoView);
        loadingBar = findViewById(R.id.progressbar);
        homeButton = findViewById(R.id.img_home);
        downloadButton = findViewById(R.id.btn_download);
        shareButton = findViewById(R.id.btn_share);

        titleText = findViewById(R.id.txt_titile);
        percentageText = findViewById(R.id.txt_percentage);

        titleText.setVisibility(View.VISIBLE);
        // The bar and percentage replace the title only while DownloadTask runs; onPreExecute and
        // onPostExecute swap them.
        downloadProgress.setVisibility(View.GONE);
        percentageText.setVisibility(View.GONE);

        videoList = findViewById(R.id.vidlist);

        progressLayout = findViewById(R.id.prclay);
        videoLayout = findViewById(R.id.vidlay);

        // As on the list screen, only a non-empty parsed list hides the spinner.
        progressLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);

        adManager = new InterstitialAdManager(this, 2);

        View adView = findViewById(R.id.adView);
        AdBannerLoader adBannerLoader = new AdBannerLoader(this, adView);
        adBannerLoader.loadBanner();

        Intent intent = getIntent();
        videoId = intent.getStringExtra("id");
        videoName = intent.getStringExtra("name");
        slinkUrl = intent.getStringExtra("slink");
        // The raw reply text from the list screen; parsing it again here avoids a second network
        // request.
        responseData = intent.getStringExtra("responseData");

        titleText.setText(videoName);
        Typeface typeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        titleText.setTypeface(typeface);

        loadingBar.setVisibility(View.VISIBLE);

        LinearLayoutManager layoutManager = new LinearLayoutManager(VideoPlayActivity.this, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(layoutManager);
        videos = new ArrayList<>();

        // The same keys as on the list screen. Here a missing key aborts the loop and leaves the
        // progress layout visible.
        try {

            JSONObject jsonObj = new JSONObject(responseData);
            JSONArray jsonArray = jsonObj.getJSONArray("message");

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject videoObj = jsonArray.getJSONObject(i);
                Video video = new Video();

                video.setId(videoObj.getString("id"));
                video.setName(videoObj.getString("name"));
                video.setThumb(videoObj.getString("thum"));
                video.setSong(videoObj.getString("song"));

                videos.add(video);
            }

            VideoAdapter videoAdapter = new VideoAdapter(VideoPlayActivity.this, videos, typeface, true);
            videoList.setAdapter(videoAdapter);

            if (videos.size() > 0) {
                progressLayout.setVisibility(View.GONE);
                videoLayout.setVisibility(View.VISIBLE);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The controller is anchored to the video view so its play and seek controls appear over
        // it.
        MediaController mediaController = new MediaController(this);
        mediaController.setEnabled(true);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);

        // Playback starts right after the list is built; the spinner stays until onPrepared or
        // onError hides it.
        proxyServer = getProxy();
        videoView.setVideoURI(Uri.parse(proxyServer.getProxyUrl(slinkUrl)));
        videoView.requestFocus();
        videoView.start();

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                loadingBar.setVisibility(View.GONE);
                // Returning false leaves the error unhandled here, so VideoView falls back to its
                // default error handling.
                return false;
            }
        });

        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                loadingBar.setVisibility(View.GONE);
                mp.start();
                // Shows the playback controls for 500 milliseconds once the stream is ready.
                mediaController.show(500);
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the existence check, so a later share-triggered download sees false
                // only because shareVideo resets it.
                isManualDownload = true;

                // The same path DownloadTask writes, e.g. name "Happy" and id "7" give
                // VideoStatus/Happy_7.mp4.
                String downPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStatus/" + videoName + "_" + videoId + ".mp4";

                File file = new File(downPath);

                // Only existence is checked: a failed download leaves no file, but one cut off by
                // the app being killed still counts as downloaded.
                if (file.exists()) {
                    Toast.makeText(VideoPlayActivity.this, "This video is already downloded.", Toast.LENGTH_SHORT).show();
                } else {
                    new DownloadTask().execute(slinkUrl, videoName + "_" + videoId + ".mp4");
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The second argument is not read by shareVideo; only the file name decides which
                // file is shared.
                shareVideo(videoName + "_" + videoId + ".mp4", "null");
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The home icon behaves like the back key, including the ad call.
                onBackPressed();
            }
        });

    }

    @Override
    public void onPause() {
        super.onPause();
        if (videoView != null) {
            // Pausing here and resuming in onResume keeps the video from playing while the screen
            // is hidden.
            videoView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (videoView != null) {
            videoView.resume();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // proxyServer is set in onCreate before this can run, so the shutdown has an instance to
        // stop.
        proxyServer.shutdown();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Takes two strings, the remote URL and the target file name, and returns the file name on
     * success or null on failure.
     */
    private class DownloadTask extends AsyncTask<String, String, String> {

        /**
         * Copied from the arguments so onPostExecute can build the path for the media scan.
         */
        String fileName, url;

        @Override
        protected String doInBackground(String... f_urls) {
            url = f_urls[0];
            fileName = f_urls[1];
            // Stays null until the output file is opened, so the cleanup after the try only
            // deletes a file this run created.
            File startedFile = null;
            FileOutputStream fileOutputStream = null;
            HttpURLConnection urlConnection = null;

            try {

                String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/VideoStatus";
                File file = new File(filePath);

                // Creates the folder on first use; mkdirs also makes any missing parent folders.
                if (!file.exists()) {
                    file.mkdirs();
                    Log.v("", "inside mkdir");
                }

                File outputFile = new File(file, fileName);
                // Canonical paths resolve any "..", so a name like "../x.mp4" that would land
                // outside the folder throws and nothing is written.
                if (!outputFile.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid file name: " + fileName);
                }
                URL videoUrl = new URL(url);
                urlConnection = (HttpURLConnection) videoUrl.openConnection();

                urlConnection.setRequestMethod("GET");
                // Nothing is sent: with output enabled, Android sends the request as a POST.
                urlConnection.setDoOutput(false);
                urlConnection.connect();

                // Any status other than 200 fails the download before a file is created.
                if (urlConnection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + urlConnection.getResponseCode());
                }
                InputStream inputStream = urlConnection.getInputStream();

                fileOutputStream = new FileOutputStream(outputFile);
                startedFile = outputFile;
                // getContentLength returns -1 when the server sends no length, which selects the
                // chunk-count estimate below.
                int totalSize = urlConnection.getContentLength();

                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                int downloadedSize = 0;
                int chunkCount = 0;

                // read returns -1 at end of stream, which ends the loop; each pass writes exactly
                // the bytes read.
                while ((bufferLength = inputStream.read(buffer)) > 0) {
                    fileOutputStream.write(buffer, 0, bufferLength);
                    downloadedSize += bufferLength;

                    chunkCount = chunkCount + 1;

                    if (totalSize != -1 && totalSize != 0) {
                        // The long cast keeps downloadedSize * 100 from overflowing int on files
                        // over about 21 MB; e.g. 512000 of 2048000 bytes gives 25.
                        int progress = (int) ((long) downloadedSize * 100 / totalSize);
                        onProgressUpdate(String.valueOf(progress));
                    } else {
                        // Without a known length, progress is estimated from the number of chunks read.
                        if (chunkCount / 75 < 99) {
                            onProgressUpdate(String.valueOf(chunkCount / 75));
                        } else {
                            onProgressUpdate("99");
                        }
                    }
                    Log.i("Progress:", "downloadedSize:" + downloadedSize + "totalSize:" + totalSize);
                }

                // On success both streams are closed here and the name is returned before the
                // cleanup below can run.
                fileOutputStream.close();
                inputStream.close();
                Log.d("test", "Video Saved..");
                return fileName;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs on every path, success or failure, so the connection is always released.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // A failed download leaves no part of the file behind.
            if (startedFile != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                startedFile.delete();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String savedName) {
            super.onPostExecute(savedName);
            // The download views are hidden before the result is checked, so a failure also
            // restores the title.
            downloadProgress.setVisibility(View.GONE);
            titleText.setVisibility(View.VISIBLE);
            percentageText.setVisibility(View.GONE);

            // Runs on the UI thread after doInBackground. A failed download (no saved name) ends
            // here; else the static flag picks the branch.
            if (savedName == null) {
                return;
            }
            if (VideoPlayActivity.isManualDownload) {

                File directory = Environment.getExternalStorageDirectory();
                // Asks the media scanner to index the new file so it appears in gallery apps.
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(directory.getAbsolutePath() + "/VideoStatus/" + fileName))));
                Toast.makeText(VideoPlayActivity.this, "This video is downloded scucessfully.", Toast.LENGTH_SHORT).show();
                downloadButton.setImageResource(R.drawable.download_finish);

            } else {

                // The icon goes back to the plain download image because this download was started
                // for sharing.
                downloadButton.setImageResource(R.drawable.download_icon);
                // The file now exists, so shareVideo opens the chooser.
                shareVideo(videoName + "_" + videoId + ".mp4", "null");
                File directory = Environment.getExternalStorageDirectory();
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(directory.getAbsolutePath() + "/VideoStatus/" + fileName))));

            }

        }

        @Override
        protected void onProgressUpdate(final String... values) {
            super.onProgressUpdate(values);
            runOnUiThread(new Runnable() {
                public void run() {
                    // Values below 100 update bar and label; 100 resets the bar to 0 and leaves
                    // the label at its last value.
                    if (Integer.parseInt(values[0]) < 100) {
                        downloadProgress.setProgress(Integer.parseInt(values[0]));
                        percentageText.setText(Integer.parseInt(values[0]) + " %");
                    } else {
                        downloadProgress.setProgress(0);
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showDialog(0);
            titleText.setVisibility(View.GONE);
            downloadProgress.setVisibility(View.VISIBLE);
            percentageText.setVisibility(View.VISIBLE);
        }

    }
}
