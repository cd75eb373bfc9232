package app.video.status.model;

/**
 * One video of a category, as vidlist.php lists it: "thum" is kept as thumb and "song" as song,
 * the URL of the video file.
 */
public class Video {

    private String id, name, thumb, song;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getThumb() {
        return thumb;
    }

    public void setThumb(String thumb) {
        this.thumb = thumb;
    }

    public String getSong() {
        return song;
    }

    public void setSong(String song) {
        this.song = song;
    }
}
