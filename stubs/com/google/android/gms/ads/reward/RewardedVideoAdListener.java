/*
 * Ad stand-in: the ad service is not rebuilt. Listener of a rewarded video, written from its
 * caller (PrefFragment).
 */
package com.google.android.gms.ads.reward;

/**
 * Told about the steps of a {@link RewardedVideoAd}, on the main thread.
 */
public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewardedVideoAdOpened();

    void onRewardedVideoStarted();

    void onRewardedVideoAdClosed();

    void onRewarded(RewardItem rewardItem);

    void onRewardedVideoAdLeftApplication();

    void onRewardedVideoAdFailedToLoad(int errorCode);
}
