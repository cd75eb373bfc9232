/*
 * Stand-in for the mobile ads SDK's InterstitialAd (the SDK is not served here). It serves no
 * ads: an interstitial never loads, unless a test's own call to setFillForTest says otherwise.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private static boolean fillForTest;
    private static InterstitialAd onScreen;

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        loaded = fillForTest;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (loaded) {
            loaded = false;
            onScreen = this;
        }
    }

    /** For tests only: whether the loads that follow fill. */
    public static void setFillForTest(boolean fill) {
        fillForTest = fill;
    }

    /** For tests only: the user closes the interstitial on screen. False when none is shown. */
    public static boolean closeForTest() {
        InterstitialAd ad = onScreen;
        onScreen = null;
        if (ad != null && ad.adListener != null) {
            ad.adListener.onAdClosed();
        }
        return ad != null;
    }
}
