/*
 * Ad stand-in: the ad service is not rebuilt. This banner, written from its callers (MainFragment
 * and its layout), is a grey bar that shows the word "Ad" once an ad is requested.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Banner placeholder, usable from code and from a layout.
 */
public class AdView extends TextView {

    public AdView(Context context) {
        this(context, null);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
        // The height of a standard banner, 50 dp.
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /**
     * Shows the placeholder ad.
     */
    public void loadAd(AdRequest adRequest) {
        setText("Ad");
    }
}
