package app.video.status.ads;

import android.content.Context;
import android.view.View;

import app.video.status.model.ApiConfig;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Loads a banner into a layout's AdView, of the primary or the secondary banner unit.
 */
public class AdBannerLoader {

    private final AdView adView;

    public AdBannerLoader(Context context, View adView) {
        this.adView = (AdView) adView;
    }

    public void loadBanner() {
        load(ApiConfig.BANNER_AD_UNIT_ID);
    }

    public void loadSecondaryBanner() {
        load(ApiConfig.SECONDARY_BANNER_AD_UNIT_ID);
    }

    private void load(String adUnitId) {
        adView.setAdUnitId(adUnitId);
        adView.loadAd(new AdRequest.Builder().build());
    }
}
