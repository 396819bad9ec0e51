package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

/**
 * Stand-in for the ad service's banner view, which can't be had here: it is inflated from
 * activity_main by this class name and shows a plain grey placeholder where the ad would be.
 */
public class AdView extends TextView {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.LTGRAY);
        setTextColor(Color.DKGRAY);
        setGravity(Gravity.CENTER);
    }

    /** No ad is fetched; the placeholder only says that a request was made. */
    public void loadAd(AdRequest request) {
        setText("AD");
    }
}
