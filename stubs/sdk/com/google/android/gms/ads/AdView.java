// Stand-in for the Google Mobile Ads SDK's banner view: a blank strip titled with its ad unit id.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout {
    private final String adUnitId;
    private final AdSize adSize;
    private AdListener listener;

    /**
     * The SDK's AdView has no such constructor: its unit id and size are set with setAdUnitId and
     * setAdSize.
     */
    public AdView(Context context, String adUnitId, AdSize adSize) {
        super(context);
        this.adUnitId = adUnitId;
        this.adSize = adSize;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        AdRequest.send(adUnitId, listener, new Runnable() {
            @Override
            public void run() {
                TextView title = new TextView(getContext());
                title.setText(adUnitId);
                title.setTextColor(Color.DKGRAY);
                title.setGravity(Gravity.CENTER);
                title.setBackgroundColor(Color.LTGRAY);
                float density = getResources().getDisplayMetrics().density;
                int width = adSize.getWidth() < 0 ? ViewGroup.LayoutParams.MATCH_PARENT : (int) (adSize.getWidth() * density);
                removeAllViews();
                addView(title, new LayoutParams(width, (int) (adSize.getHeight() * density), Gravity.CENTER_HORIZONTAL));
            }
        });
    }
}
