package app.video.status.model;

/**
 * Implemented by the activities that show a VideoAdapter: the adapter hands a tapped row's video
 * to its context.
 */
public interface OnVideoClickListener {

    void onVideoClick(Video video);
}
