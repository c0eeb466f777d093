/*
 * Ad stand-in: the ad service is not rebuilt. Entry point written from its callers (MainFragment,
 * PrefFragment): initializing does nothing, the rewarded video is the stand-in one.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Entry point of the ad stand-in.
 */
public class MobileAds {

    private MobileAds() {
    }

    /**
     * There is no ad service to set up.
     */
    public static void initialize(Context context, String applicationId) {
    }

    /**
     * @return a new rewarded video that never rewards
     */
    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
