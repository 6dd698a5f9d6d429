// Stand-in for the Facebook Audience Network SDK's native ad: title = its placement id, a blank image.
package com.facebook.ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;

import java.util.List;

public class NativeAd implements Ad {
    private final String placementId;
    private AdListener listener;
    private String title;
    private Bitmap image;
    private MediaView mediaView;
    private AdIconView iconView;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    @Override
    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadAd() {
        AdRequest.send(this, placementId, listener, new Runnable() {
            @Override
            public void run() {
                title = placementId;
            }
        });
    }

    /** Unregisters the ad from the views it was registered with. */
    public void unregisterView() {
        if (mediaView != null) mediaView.setImageDrawable(null);
        if (iconView != null) iconView.setImageDrawable(null);
        mediaView = null;
        iconView = null;
    }

    /** Readies the ad's image (a blank one) before it is bound to views. */
    public void downloadMedia() {
        if (image == null) {
            image = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
            image.eraseColor(Color.LTGRAY);
        }
    }

    /** Whether the ad has a call to action. */
    public boolean hasCallToAction() {
        return getAdCallToAction() != null && !getAdCallToAction().isEmpty();
    }

    /** Title. */
    public String getAdvertiserName() {
        return title;
    }

    /** Body text. */
    public String getAdBodyText() {
        return "";
    }

    /** Call-to-action text; a plain ad has none. */
    public String getAdCallToAction() {
        // Always null, so hasCallToAction is always false, where the SDK gives the ad's button
        // text.
        return null;
    }

    /**
     * view and clickableViews are ignored, so no click is handled, where the SDK makes the
     * registered views open the ad.
     */
    public void registerViewForInteraction(View view, MediaView mediaView, AdIconView iconView, List<View> clickableViews) {
        unregisterView();
        downloadMedia();
        this.mediaView = mediaView;
        this.iconView = iconView;
        if (mediaView != null) mediaView.setImageBitmap(image);
        if (iconView != null) iconView.setImageBitmap(image);
    }
}
