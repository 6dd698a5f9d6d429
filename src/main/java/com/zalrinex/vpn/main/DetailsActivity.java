/*
 * Shows the stats of a VPN session passed in as a TrafficInfo extra, then fills one shared ad
 * container with a native or banner ad. Ads already loaded are shown straight from onCreate. Ads
 * that load later arrive through the AdListener registered on the AdChannelConfig service, which
 * calls the same show methods. Both methods clear adContainer first, so whichever ad is shown last
 * is the one that stays. Leaving the screen removes the listener and tries to show the disconnect
 * interstitial.
 */
package com.zalrinex.vpn.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.zalrinex.shadowsocks.core.TrafficInfo;
import com.zalrinex.vpn.ads.AdHelper;
import com.zalrinex.vpn.ads.CountryFlags;
import com.zalrinex.vpn.ads.NativeAdInflater;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.api.AdListener;
import obnerel.li.util.EventLogger;
import obnerel.li.util.SizeFormatter;
import obnerel.li.util.TimeUtils;

public class DetailsActivity extends AdActivity {

    private Toolbar toolbar = null;
    private TextView titleView = null;
    private ImageView iconView = null;
    private TextView countryView = null;
    private TextView durationView = null;
    private TextView downloadView = null;
    private TextView uploadView = null;
    private FrameLayout contentContainer = null;
    private ImageView logoView = null;
    private FrameLayout adContainer = null;

    /**
     * These stay null when onCreate finishes early, and onDestroy checks for that.
     */
    private VpnController vpnManager = null;
    private AdChannelConfig adManager = null;
    private AdListener adListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details);
        EventLogger.logEvent("details", "create", null);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.details_toolbar_title);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        countryView = (TextView) findViewById(R.id.tv_country);
        durationView = (TextView) findViewById(R.id.tv_duration);
        downloadView = (TextView) findViewById(R.id.tv_download);
        uploadView = (TextView) findViewById(R.id.tv_upload);
        contentContainer = (FrameLayout) findViewById(R.id.fl_content);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        adContainer = (FrameLayout) findViewById(R.id.fl_ad);

        Intent intent = getIntent();
        // Without an intent or its traffic_result extra, the screen closes before any service
        // lookup or listener registration.
        if (null == intent) {
            finish();
            return;
        }
        TrafficInfo result = intent.getParcelableExtra("traffic_result");
        if (null == result) {
            finish();
            return;
        }
        iconView.setImageResource(CountryFlags.getFlagResource(result.countryCode));
        countryView.setText(result.serverName);
        // Duration is measured from the session start to the moment this screen is created, so it
        // does not update while the screen stays open.
        durationView.setText(TimeUtils.formatDuration(System.currentTimeMillis() - result.startTime));
        String download = SizeFormatter.format(result.downloadBytes, false);
        downloadView.setText(download);
        String upload = SizeFormatter.format(result.uploadBytes, false);
        uploadView.setText(upload);

        contentContainer = (FrameLayout) findViewById(R.id.fl_content);
        logoView = (ImageView) findViewById(R.id.iv_logo);
        adContainer = (FrameLayout) findViewById(R.id.fl_ad);

        vpnManager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        // Matches loads by placement id, then fetches the contract again from the controller
        // instead of using the one passed in.
        adListener = new AdListener() {

            @Override
            public void onAdLoaded(AdConfigContract contract) {
                if (null == contract) return;
                // These ids must match the ids passed to getAdConfig below, or ads that load later
                // are ignored.
                if ("android_mango_native_details".equals(contract.getPlacementId())) {
                    showNativeAd(vpnManager.getAdConfig("android_mango_native_details"));
                } else if ("android_mango_banner_details".equals(contract.getPlacementId())) {
                    showBannerAd(vpnManager.getAdConfig("android_mango_banner_details"));
                }
            }

            @Override
            public void onAdFailed(AdConfigContract contract, int errorCode) {
                // Load failures change nothing on screen.
                if (null == contract) return;
            }
        };
        // Registered before the direct show calls, so a load that completes after them is still
        // delivered to onAdLoaded.
        adManager.addListener(adListener);
        showNativeAd(vpnManager.getAdConfig("android_mango_native_details"));
        showBannerAd(vpnManager.getAdConfig("android_mango_banner_details"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != adManager) {
            // Removed so that ad loads after destruction no longer touch this activity's views.
            adManager.removeListener(adListener);
        }
        // onCreate may have finished early without setting up the controller
        if (null != vpnManager) {
            // The interstitial shows only if one is cached at this moment. The scene name
            // details_destroy is checked against the contract's show scenes.
            AdHelper.showInterstitial(vpnManager.getAdConfig("android_mango_interstitial_disconnect"),
                    "details_destroy");
        }
    }

    /**
     * Shows the contract's native ad through the alternate NativeAdInflater slot. Leaves the
     * screen untouched when the show gate fails or no ad is available.
     */
    private void showNativeAd(AdConfigContract contract) {
        // A null scene skips the contract's scene list, so only the ad-enabled flag decides here.
        if (!AdHelper.isShowAllowed(contract, null)) return;
        if (null == contract) return;
        AdChannelConfig adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        // Returns quietly when nothing is loaded yet; onAdLoaded calls this again once the ad
        // arrives.
        if (!adManager.isNativeAdLoaded(contract)) {
            return;
        }
        Object nativeAd = adManager.getNativeAd(contract);
        if (null == nativeAd) return;
        // Uses the alternate slot, so it replaces only the ad previously inflated through
        // inflateAltNativeAd.
        View adView = NativeAdInflater.inflateAltNativeAd((NativeAd) nativeAd);
        if (null == adView) return ;
        // The logo is hidden as soon as an ad is added, and this activity never shows it again.
        logoView.setVisibility(View.INVISIBLE);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        // Slides the container in from the right. With a width of 1080 px it starts 1080 px to the
        // right and eases to 0 over 300 ms. A container not yet laid out has width 0, so the ad
        // just appears without sliding.
        ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, "translationX",
                adContainer.getWidth(), 0f);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Visibility is switched on here rather than before start(), so the container
                // first appears at its off-screen starting offset.
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

    /**
     * Same flow as showNativeAd, but the view comes ready-made from the channel's getBannerView
     * and no NativeAdInflater slot is involved.
     */
    private void showBannerAd(AdConfigContract contract) {
        if (!AdHelper.isShowAllowed(contract, null)) return;
        if (null == contract) return;
        AdChannelConfig adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        if (!adManager.isBannerAdLoaded(contract)) {
            return;
        }
        View adView = adManager.getBannerView(contract);
        if (null == adView) return;
        logoView.setVisibility(View.INVISIBLE);
        adContainer.removeAllViews();
        adContainer.addView(adView);
        ObjectAnimator animator = ObjectAnimator.ofFloat(adContainer, "translationX",
                adContainer.getWidth(), 0f);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                adContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {

            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300);
        animator.start();
    }

}
