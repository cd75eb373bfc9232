/*
 * Shows the videos of one category fetched from a server, lets the user filter them by name, and
 * opens the player for a tapped video. onCreate reads the "id" and "name" extras, sets up the
 * toolbar, layouts and ad loaders, then calls loadVideos. loadVideos sends a Volley GET, parses
 * the reply's "message" array into videos, and swaps the progress layout for the list. The search
 * view built in onCreateOptionsMenu rebuilds filteredVideos from videos on every query.
 * onVideoClick hands the chosen video's fields plus the raw reply text to VideoPlayActivity, so
 * that screen can build its own list without sending a request.
 */
package com.privalia.videostatus.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.video.status.adapter.VideoAdapter;
import app.video.status.ads.AdBannerLoader;
import app.video.status.ads.InterstitialAdManager;
import app.video.status.model.ApiConfig;
import app.video.status.model.OnVideoClickListener;
import app.video.status.model.Video;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.privalia.videostatus.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoListActivity extends AppCompatActivity implements OnVideoClickListener {

    /**
     * videoId and videoName come from the launching intent; responseData keeps the raw JSON text
     * of the last successful reply so it can be passed on to the player.
     */
    String videoId, videoName, responseData;
    TextView titleText;
    SearchView searchView;
    Typeface typeface;

    RecyclerView videoList;
    FrameLayout videoLayout, progressLayout;
    Toolbar toolbar;

    /**
     * Filled once by the network reply; the search filter reads it, so searching before the reply
     * arrives always shows an empty list.
     */
    private ArrayList<Video> videos;
    /**
     * Reused by every query: it is cleared and refilled, and the adapter is rebuilt around it each
     * time.
     */
    private ArrayList<Video> filteredVideos;

    private Intent playIntent;
    private InterstitialAdManager adManager;
    /**
     * Kept as a field so onDestroy can stop it; it stays null when there is no network, which is
     * why onDestroy checks for null.
     */
    private RequestQueue queue;

    /**
     * Without a connection it shows a toast and sends nothing, so the progress layout stays on
     * screen.
     */
    private void loadVideos() {
        if (isNetworkAvailable()) {
            queue = Volley.newRequestQueue(VideoListActivity.this);
            // The category id is appended without encoding, e.g. id "12" gives BASE_URL +
            // "vidlist.php?id=12".
            String url = ApiConfig.BASE_URL + "vidlist.php?id=" + videoId;

            StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("response=", response);
                            try {
                                // Stored before parsing, so a reply that later fails to parse is
                                // still what onVideoClick would forward.
                                responseData = response;
                                JSONObject jsonObj = new JSONObject(response);
                                // Each entry of "message" needs "id", "name", "thum" and "song". A
                                // missing key throws JSONException, and the whole list is dropped.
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

                                // The adapter is created only after the whole array parsed; the
                                // activity itself acts as the click listener through
                                // OnVideoClickListener.
                                VideoAdapter videoAdapter = new VideoAdapter(VideoListActivity.this, videos, typeface, false);
                                videoList.setAdapter(videoAdapter);

                                // With an empty list the progress layout stays on screen.
                                if (videos.size() > 0) {
                                    progressLayout.setVisibility(View.GONE);
                                    videoLayout.setVisibility(View.VISIBLE);
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // Anything added before the failing entry is dropped, so search
                                // finds nothing either.
                                videos.clear();
                                progressLayout.setVisibility(View.GONE);
                                Toast.makeText(VideoListActivity.this, "Could not load videos.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d("Error=", String.valueOf(error));
                    // A network or HTTP error hides the spinner but leaves the list layout hidden
                    // as well.
                    progressLayout.setVisibility(View.GONE);
                    Toast.makeText(VideoListActivity.this, "Could not load videos.", Toast.LENGTH_SHORT).show();
                }
            });
            queue.add(stringRequest);
        } else {
            Toast.makeText(this, "Internet Connection Problem.", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onVideoClick(Video video) {
        // The extras "id", "name", "slink" and "responseData" are the keys VideoPlayActivity reads
        // in its onCreate; renaming one side breaks playback.
        playIntent = new Intent(VideoListActivity.this, VideoPlayActivity.class);
        playIntent.putExtra("id", video.getId());
        playIntent.putExtra("name", video.getName());
        playIntent.putExtra("slink", video.getSong());
        playIntent.putExtra("responseData", responseData);
        // The start of the player is handed to the ad manager rather than called directly here.
        adManager.showAdThenStart(playIntent);
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // Counts a connection that is still being set up as available, so a request may still fail
        // and reach onErrorResponse.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Enables the toolbar's up arrow, which onOptionsItemSelected handles as
        // android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        videoList = findViewById(R.id.vidlist);

        Intent intent = getIntent();
        videoId = intent.getStringExtra("id");
        videoName = intent.getStringExtra("name");

        titleText = toolbar.findViewById(R.id.title);
        titleText.setText(videoName + " Status");

        // The font asset is loaded once here and shared with every adapter this screen creates.
        typeface = Typeface.createFromAsset(getAssets(), "Lato-Regular.ttf");
        titleText.setTypeface(typeface);

        progressLayout = findViewById(R.id.prclay);
        videoLayout = findViewById(R.id.vidlay);

        // The spinner shows first; only a non-empty parsed list swaps it for the video layout.
        progressLayout.setVisibility(View.VISIBLE);
        videoLayout.setVisibility(View.GONE);

        adManager = new InterstitialAdManager(this, 0);

        View adView = findViewById(R.id.adView);
        AdBannerLoader topAdBanner = new AdBannerLoader(this, adView);
        topAdBanner.loadBanner();

        View adView1 = findViewById(R.id.adView1);
        AdBannerLoader bottomAdBanner = new AdBannerLoader(this, adView1);
        bottomAdBanner.loadSecondaryBanner();

        // Both lists must exist before loadVideos, because the reply callback adds to videos.
        videos = new ArrayList<>();
        filteredVideos = new ArrayList<>();

        LinearLayoutManager layoutManager = new LinearLayoutManager(VideoListActivity.this, LinearLayoutManager.VERTICAL, false);
        videoList.setLayoutManager(layoutManager);

        loadVideos();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.stop();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.app_bar_search);
        // The search view comes from the menu's action view, so it only exists after the menu is
        // inflated.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {

                // Matching is case-insensitive substring search: query "love" keeps "True Love";
                // an empty query matches every name, which restores the full list.
                filteredVideos.clear();

                for (int i = 0; i < videos.size(); i++) {

                    if (videos.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                        filteredVideos.add(videos.get(i));
                    }
                }

                VideoAdapter videoAdapter = new VideoAdapter(VideoListActivity.this, filteredVideos, typeface, false);
                videoList.setAdapter(videoAdapter);
                // Returning false leaves the default SearchView behaviour in place; the filter has
                // already been applied.
                return false;


            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Submitting runs the same filter as typing, so pressing search after typing
                // changes nothing.
                filteredVideos.clear();

                for (int i = 0; i < videos.size(); i++) {

                    if (videos.get(i).getName().toLowerCase().contains(query.toLowerCase())) {
                        filteredVideos.add(videos.get(i));
                    }
                }

                VideoAdapter videoAdapter = new VideoAdapter(VideoListActivity.this, filteredVideos, typeface, false);
                videoList.setAdapter(videoAdapter);

                return false;
            }
        });

        // True makes the inflated menu visible.
        return true;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Only the up arrow is handled here; every other item goes to the superclass.
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

}
