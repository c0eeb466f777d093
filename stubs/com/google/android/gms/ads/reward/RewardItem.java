/*
 * Ad stand-in: the ad service is not rebuilt. The reward of a rewarded video, written from its
 * caller (PrefFragment); the stand-in video never hands one out.
 */
package com.google.android.gms.ads.reward;

/**
 * A reward for watching a video.
 */
public interface RewardItem {
}
