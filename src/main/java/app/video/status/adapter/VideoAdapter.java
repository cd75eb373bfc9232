/*
 * Binds each Video to a row: its name in the adapter's typeface, a thumbnail fetched by a Volley
 * ImageRequest, and a click that hands the video to the context cast to OnVideoClickListener. All
 * adapters share one static request queue, which is rebuilt only when a constructor sees a
 * different application context. Each bind clears the image and tags the ImageView with the URL it
 * expects, and the response checks that tag, so a late bitmap never lands on a recycled row.
 */
package app.video.status.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.video.status.model.OnVideoClickListener;
import app.video.status.model.Video;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.Volley;
import com.privalia.videostatus.R;

import java.util.ArrayList;

/**
 * Rows of videos: the name in the given typeface and the thumbnail. A tapped row's video goes to
 * the context, which implements OnVideoClickListener. Compact rows serve the list under the
 * player.
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.ViewHolder> {

    /** One queue for all thumbnails of the app, as the screens make a new adapter per search. */
    private static RequestQueue imageQueue;
    private static Context imageQueueContext;

    private final Context context;
    /**
     * Kept as passed, not copied, so getItemCount and each bind read whatever the caller's list
     * holds at that moment.
     */
    private final ArrayList<Video> videos;
    private final Typeface typeface;
    private final boolean compact;

    public VideoAdapter(Context context, ArrayList<Video> videos, Typeface typeface, boolean compact) {
        this.context = context;
        this.videos = videos;
        this.typeface = typeface;
        this.compact = compact;
        // Compared by identity; the first adapter finds null here and builds the queue, and using
        // the application context lets the static queue outlive any activity.
        if (imageQueueContext != context.getApplicationContext()) {
            imageQueueContext = context.getApplicationContext();
            imageQueue = Volley.newRequestQueue(imageQueueContext);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        View view = LayoutInflater.from(context).inflate(compact ? R.layout.item_video_small : R.layout.item_video, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Video video = videos.get(position);
        holder.nameText.setText(video.getName());
        holder.nameText.setTypeface(typeface);

        final String thumb = video.getThumb();
        // Cleared first so a recycled row does not keep the previous video's thumbnail while this
        // one loads.
        holder.thumbImage.setImageDrawable(null);
        holder.thumbImage.setTag(thumb);
        // A maximum width and height of 0 make Volley decode the image unscaled, and RGB_565 takes
        // two bytes a pixel instead of four.
        imageQueue.add(new ImageRequest(thumb, new Response.Listener<Bitmap>() {
            @Override
            public void onResponse(Bitmap bitmap) {
                // A recycled row may show another video by now.
                if (thumb.equals(holder.thumbImage.getTag())) {
                    holder.thumbImage.setImageBitmap(bitmap);
                }
            }
        }, 0, 0, ImageView.ScaleType.CENTER_CROP, Bitmap.Config.RGB_565, new Response.ErrorListener() {
            // On failure the row keeps the empty image set above.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }));

        // Set on every bind, so the listener captures the video this row shows now; the cast
        // throws ClassCastException if the context does not implement the interface.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((OnVideoClickListener) context).onVideoClick(video);
            }
        });
    }

    @Override
    public int getItemCount() {
        return videos.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        final TextView nameText;
        final ImageView thumbImage;

        ViewHolder(View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.txt_name);
            thumbImage = itemView.findViewById(R.id.img_thumb);
        }
    }
}
