// Stand-in for Google's Mobile Ads SDK, which no registry here serves: the banner's place, which
// turns plain grey when an ad is requested. No ad is fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        setBackgroundColor(Color.LTGRAY);
    }
}
