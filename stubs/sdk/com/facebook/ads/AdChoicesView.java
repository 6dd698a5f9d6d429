// Stand-in for the Facebook Audience Network SDK's AdChoices label of a native ad.
package com.facebook.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdChoicesView extends TextView {

    /**
     * The ad and expandable are ignored; the SDK's view shows a clickable AdChoices icon.
     */
    public AdChoicesView(Context context, NativeAd ad, boolean expandable) {
        super(context);
        setText("Ad");
    }

    public AdChoicesView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
