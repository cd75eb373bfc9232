package app.video.status.model;

/**
 * Where the app's data and ads come from.
 */
public final class ApiConfig {

    /** The list server, ending in "/". The list stand-in (stubs/server.py) answers here. */
    public static final String BASE_URL = "http://localhost:8080/";

    public static final String BANNER_AD_UNIT_ID = "video-status-banner";

    public static final String SECONDARY_BANNER_AD_UNIT_ID = "video-status-banner-secondary";

    public static final String INTERSTITIAL_AD_UNIT_ID = "video-status-interstitial";

    private ApiConfig() {
    }
}
