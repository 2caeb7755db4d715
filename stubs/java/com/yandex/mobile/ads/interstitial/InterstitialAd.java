/*
 * Stand-in for the Yandex Mobile Ads SDK, which no registry serves: the called members only.
 * Initialisation completes, a load reports back to its listener, nothing is ever shown.
 */
package com.yandex.mobile.ads.interstitial;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.yandex.mobile.ads.common.AdRequest;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    public InterstitialAd(Context context) {
    }

    public void setBlockId(String blockId) {
    }

    public void setInterstitialAdEventListener(InterstitialAdEventListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(listener::onAdLoaded);
        }
    }

    /** Nothing is shown here. */
    public void show() {
    }
}
