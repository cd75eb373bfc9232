package app.video.status.ads;

import android.app.Activity;
import android.content.Intent;

import app.video.status.model.ApiConfig;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Shows an interstitial between steps of the app. After each call that shows one, the given
 * number of calls pass without an ad; with no ad loaded, what follows runs at once.
 */
public class InterstitialAdManager {

    private final Activity activity;
    private final int callsBetweenAds;
    private final InterstitialAd interstitialAd;
    private int callsWithoutAd;
    private Runnable afterAd;

    public InterstitialAdManager(Activity activity, int callsBetweenAds) {
        this.activity = activity;
        this.callsBetweenAds = callsBetweenAds;
        this.callsWithoutAd = callsBetweenAds;
        interstitialAd = new InterstitialAd(activity);
        interstitialAd.setAdUnitId(ApiConfig.INTERSTITIAL_AD_UNIT_ID);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                interstitialAd.loadAd(new AdRequest.Builder().build());
                Runnable next = afterAd;
                afterAd = null;
                if (next != null) {
                    next.run();
                }
            }
        });
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /** Runs next, which may be null, after the ad when one is shown, else at once. */
    public void showAd(Runnable next) {
        if (callsWithoutAd >= callsBetweenAds && interstitialAd.isLoaded()) {
            callsWithoutAd = 0;
            afterAd = next;
            interstitialAd.show();
        } else {
            callsWithoutAd++;
            if (next != null) {
                next.run();
            }
        }
    }

    public void showAdThenStart(final Intent intent) {
        showAd(intent == null ? null : new Runnable() {
            @Override
            public void run() {
                activity.startActivity(intent);
            }
        });
    }
}
