// Stand-in for the Facebook Audience Network SDK's banner view: a blank strip titled with its placement id.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout implements Ad {
    private final String placementId;
    private final AdSize adSize;
    private AdListener listener;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        // Nothing is fetched: AdRequest answers on the main looper, where the SDK loads the banner
        // over the network.
        AdRequest.send(this, placementId, listener, new Runnable() {
            @Override
            public void run() {
                TextView title = new TextView(getContext());
                title.setText(placementId);
                title.setTextColor(Color.DKGRAY);
                title.setGravity(Gravity.CENTER);
                title.setBackgroundColor(Color.LTGRAY);
                int height = (int) (adSize.getHeight() * getResources().getDisplayMetrics().density);
                removeAllViews();
                addView(title, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
            }
        });
    }
}
