/*
 * Builds a view for a loaded NativeAd from the native_main_ad_view layout and registers that view
 * for interaction. The two public methods are identical, except that each keeps its own static
 * last-ad slot, so an ad shown through one slot never unregisters the other slot's ad. Callers
 * must add the returned view to a container themselves.
 */
package com.zalrinex.vpn.ads;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdIconView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.zalrinex.vpn.free.R;

import java.util.Arrays;

import obnerel.ads.AdRegistrySecondary;

public class NativeAdInflater {

    /**
     * Each slot holds the ad most recently bound to a view. The slots are typed Object, so the
     * instanceof check guards the cast.
     */
    private static Object lastNativeAd = null;
    private static Object lastAltNativeAd = null;

    public static View inflateNativeAd(NativeAd ad) {
        if (null == ad) return null;
        // The previous ad of this slot gets unregisterView() before it is replaced, and the new ad
        // becomes the slot's last ad.
        if (null != lastNativeAd && lastNativeAd instanceof NativeAd) {
            ((NativeAd) lastNativeAd).unregisterView();
        }
        lastNativeAd = ad;
        ad.downloadMedia();
        // Inflated with a null parent, so the layout root's own layout params are dropped and the
        // container the caller adds it to decides its size.
        View adView = LayoutInflater.from(AdRegistrySecondary.getContext()).inflate(R.layout.native_main_ad_view, null);
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        adChoicesContainer.addView(new AdChoicesView(AdRegistrySecondary.getContext(), ad, true));
        AdIconView icon = adView.findViewById(R.id.native_ad_icon);
        TextView title = adView.findViewById(R.id.native_ad_title);
        MediaView media = adView.findViewById(R.id.native_ad_media);
        TextView body = adView.findViewById(R.id.native_ad_body);
        Button callToAction = adView.findViewById(R.id.native_ad_call_to_action);
        title.setText(ad.getAdvertiserName());
        body.setText(ad.getAdBodyText());
        // INVISIBLE rather than GONE keeps the button's space in the layout when the ad has no
        // call to action.
        callToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToAction.setText(ad.getAdCallToAction());
        // Only the title and the call-to-action button are passed as clickable views, alongside
        // the media and icon views.
        ad.registerViewForInteraction(adView, media, icon, Arrays.asList(title, callToAction));
        return adView;
    }

    public static View inflateAltNativeAd(NativeAd ad) {
        if (null == ad) return null;
        // Passing the ad that already fills this slot unregisters it and then registers it again
        // on the newly inflated view.
        if (null != lastAltNativeAd && lastAltNativeAd instanceof NativeAd) {
            ((NativeAd) lastAltNativeAd).unregisterView();
        }
        lastAltNativeAd = ad;
        ad.downloadMedia();
        View adView = LayoutInflater.from(AdRegistrySecondary.getContext()).inflate(R.layout.native_main_ad_view, null);
        LinearLayout adChoicesContainer = adView.findViewById(R.id.ad_choices_container);
        adChoicesContainer.addView(new AdChoicesView(AdRegistrySecondary.getContext(), ad, true));
        AdIconView icon = adView.findViewById(R.id.native_ad_icon);
        TextView title = adView.findViewById(R.id.native_ad_title);
        MediaView media = adView.findViewById(R.id.native_ad_media);
        TextView body = adView.findViewById(R.id.native_ad_body);
        Button callToAction = adView.findViewById(R.id.native_ad_call_to_action);
        title.setText(ad.getAdvertiserName());
        body.setText(ad.getAdBodyText());
        callToAction.setVisibility(ad.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        callToAction.setText(ad.getAdCallToAction());
        ad.registerViewForInteraction(adView, media, icon, Arrays.asList(title, callToAction));
        return adView;
    }
}
