/*
 * Ad stand-in: the ad service is not rebuilt. A rewarded video, written from its caller
 * (PrefFragment), that loads, shows and closes at once and never rewards.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Rewarded video whose steps are posted to the main thread.
 */
public class RewardedVideoAd {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    /**
     * Reports the video as loaded.
     */
    public void loadAd(String adUnitId, AdRequest adRequest) {
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdLoaded();
            }
        });
    }

    /**
     * Opens, starts and closes the video, without a reward.
     */
    public void show() {
        handler.post(() -> {
            if (listener != null) {
                listener.onRewardedVideoAdOpened();
                listener.onRewardedVideoStarted();
                listener.onRewardedVideoAdClosed();
            }
        });
    }

    /**
     * Drops the listener and every step not yet delivered.
     */
    public void destroy(Context context) {
        handler.removeCallbacksAndMessages(null);
        listener = null;
    }
}
