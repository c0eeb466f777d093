/*
 * Ad stand-in: the ad service is not rebuilt. An ad request, written from its callers
 * (MainFragment, PrefFragment); it carries nothing.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad, made by its {@link Builder}.
 */
public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
