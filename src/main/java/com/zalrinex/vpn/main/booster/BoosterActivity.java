/*
 * Runs a timed boost screen: a looping rocket animation plays while a progress circle in TickView
 * sweeps, then the rocket flies up, a tick is drawn and an interstitial ad is shown. The circle is
 * told to finish only once the interstitial, native and banner requests counted in loadAds have
 * reported back, which is tracked by pendingRequests and the finished flag. Loaded native or
 * banner ads slide into a shared container. The time of the last completed boost is stored in
 * default shared preferences, and a visit within the configured interval shows the finished state
 * without running the sequence.
 */
package com.zalrinex.vpn.main.booster;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.zalrinex.vpn.ads.AdHelper;
import com.zalrinex.vpn.ads.NativeAdInflater;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;
import com.zalrinex.vpn.main.dialog.MessageDialog;
import com.zalrinex.vpn.main.view.TickView;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.api.VpnController;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.core.AdLoadListener;
import obnerel.li.util.EventLogger;

public class BoosterActivity extends AdActivity {

    private TickView tickView;
    private Toolbar toolbar;
    private SharedPreferences prefs;

    private ImageView rocketView;
    private TextView statusView;
    /**
     * VpnController looked up in initViews; it supplies the booster timing metrics and every ad
     * placement config used here.
     */
    private VpnController config;

    private FrameLayout adContainer;

    /**
     * True from the start of a boost until the launch animation ends; while it is set, both back
     * routes ask for confirmation instead of closing.
     */
    private boolean boosting;
    /**
     * Set once the circle has been told to finish, or when the boost is skipped, so
     * finishCircleWhenDone acts at most once.
     */
    private boolean finished;

    private AdChannelConfig adLoader;
    private AdLoadListener adListener;
    /**
     * Ad requests started in loadAds that have not yet reported a load. It can drop below zero,
     * because any load callback whose placement matches decrements it, whether or not this screen
     * counted that request.
     */
    private int pendingRequests;


    public static void start(Context context){
        Intent intent = new Intent(context, BoosterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_booster);

        // initViews must run first, since it fetches config and the views that checkBoostTime and
        // the animations use.
        initViews();

        startRocketAnimation();

        checkBoostTime();
    }

    private void initViews() {
        config = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);

        TextView tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(getResources().getString(R.string.booster));

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setupToolbar(toolbar);

        tickView = (TickView) findViewById(R.id.view_tick);
        rocketView = (ImageView) findViewById(R.id.iv_rocket);
        statusView = (TextView) findViewById(R.id.tv_status);

        adContainer = (FrameLayout) findViewById(R.id.fl_ad_container);

        tickView.setCircleStrokeWidth(getResources().getDimension(R.dimen.booster_circle_stroke_width));
        tickView.setTickStrokeWidth(getResources().getDimension(R.dimen.booster_tick_stroke_width));
        tickView.setCircleAnimDuration(config.getMetrics().getBoosterCircleDuration());
        // The circle's end launches the rocket, and the tick's end shows the booster interstitial,
        // which completes the chain started in checkBoostTime.
        tickView.setOnAnimEndListener(new TickView.OnAnimEndListener() {
            @Override
            public void onCircleAnimEnd() {
                playLaunchAnimation();
            }

            @Override
            public void onTickAnimEnd() {
                AdHelper.showInterstitial(config.getAdConfig("android_mango_interstitial_booster"), "booster");
            }
        });
    }

    private void startRocketAnimation() {
        AnimationDrawable animationDrawable = new AnimationDrawable();
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.icon_rocket1), 50);
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.icon_rocket2), 50);
        animationDrawable.addFrame(getResources().getDrawable(R.drawable.icon_rocket3), 50);
        // Loops the three frames of 50 ms each, so one cycle lasts 150 ms.
        animationDrawable.setOneShot(false);

        rocketView.setBackground(animationDrawable);
        animationDrawable.start();
    }


    private void checkBoostTime(){
        // prefs is kept in a field because the launch animation later writes the boost time
        // through it, so this method must run before any launch.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        long now = System.currentTimeMillis();
        // With no stored time lastTime is 0, so the difference is the full current epoch time and
        // a first visit boosts for any shorter interval.
        long lastTime = prefs.getLong("booster_time_key", 0);

        // Boost again only once the configured interval since the last boost has passed
        if(now - lastTime > config.getMetrics().getBoosterInterval()){
            boosting = true;
            tickView.startCircleAnim();

            loadAds();
        }else {
            // Recent boost: jump straight to the ticked end state without the rocket; setting
            // finished keeps the circle from being finished again later.
            tickView.showTicked();
            rocketView.setVisibility(View.GONE);
            statusView.setText(getText(R.string.network_complete));
            finished = true;
        }
    }

    private void loadAds() {
        adLoader = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        // The callback parameter named config shadows the field, hence BoosterActivity.this.config
        // for placement lookups. Each load whose placement id matches one of the three booster
        // placements decrements pendingRequests, native and banner loads are also shown, and any
        // other id leaves the count untouched.
        adListener = new AdLoadListener() {
            @Override
            public void onAdLoaded(AdConfigContract config) {
                if(config == null){
                    return;
                }

                Log.i("jsmith", config.getPlacementId());

                String adId = config.getPlacementId();

                if(adId.equals(BoosterActivity.this.config.getAdConfig("android_mango_interstitial_booster").getPlacementId())){
                    pendingRequests --;
                }else if(adId.equals(BoosterActivity.this.config.getAdConfig("android_mango_native_booster").getPlacementId())){
                    pendingRequests --;
                    showNativeAd(config);
                }else if(adId.equals(BoosterActivity.this.config.getAdConfig("android_mango_banner_booster").getPlacementId())){
                    pendingRequests --;
                    showBannerAd(config);
                }

                finishCircleWhenDone();

            }
        };

        // Registered before any request is made so the callbacks for these requests reach it;
        // removed again in onDestroy.
        adLoader.addListener(adListener);

        // A request is counted only when the ad is not ready yet and requestAds reports that it
        // started. For example, with the interstitial already cached and the other two requested,
        // the count is 2.
        if(!AdHelper.isAdReady(config.getAdConfig("android_mango_interstitial_booster"))
                && AdHelper.requestAds(config.getAdConfig("android_mango_interstitial_booster"), "booster")) {

            pendingRequests ++;
        }

        if(!adLoader.isNativeAdLoaded(config.getAdConfig("android_mango_native_booster"))
                && AdHelper.requestAds(config.getAdConfig("android_mango_native_booster"), "booster")){
            pendingRequests ++;
        }

        if(!adLoader.isBannerAdLoaded(config.getAdConfig("android_mango_banner_booster"))
                && AdHelper.requestAds(config.getAdConfig("android_mango_banner_booster"), "booster")){
            pendingRequests++;
        }

        // Ads already loaded are shown at once. The native check runs second and showAdView clears
        // the container, so with both loaded the native ad replaces the banner.
        if(adLoader.isBannerAdLoaded(config.getAdConfig("android_mango_banner_booster"))){
            showBannerAd(config.getAdConfig("android_mango_banner_booster"));
        }

        if(adLoader.isNativeAdLoaded(config.getAdConfig("android_mango_native_booster"))){
            showNativeAd(config.getAdConfig("android_mango_native_booster"));
        }

        Log.i("jsmith", "requestCount:" + pendingRequests);

        // With no request pending no booster load callback may come, so the circle finishes now.
        finishCircleWhenDone();
    }

    private void finishCircleWhenDone() {
        // Once every pending request has returned, let the circle animation finish
        if(pendingRequests <= 0){
            if(!finished){
                // Passes 2000 when the sweep angle is under 180 and 1000 otherwise, so 90 gives
                // 2000 and 270 gives 1000.
                tickView.setFastCircleAnimDuration(tickView.getSweepAngle() < 180 ? 2000 : 1000);
                tickView.finishCircleAnim();
                finished = true;
            }
        }
    }

    private void playLaunchAnimation() {
        final float rocketTranslationY = getResources().getDimension(R.dimen.booster_rocket_translation_y);
        // Moves the rocket up by the dimension over 600 ms, speeding up as it goes.
        ObjectAnimator launchAnim = ObjectAnimator.ofFloat(rocketView, "translationY", 0, -rocketTranslationY);
        launchAnim.setDuration(600);
        launchAnim.setInterpolator(new AccelerateInterpolator());
        launchAnim.start();
        launchAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                statusView.setText(getText(R.string.network_complete));
                // Clearing boosting lets back navigation close the screen directly, and the stored
                // time is what checkBoostTime compares against the interval on the next visit.
                boosting = false;
                prefs.edit().putLong("booster_time_key", System.currentTimeMillis()).apply();
            }
        });

        launchAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            boolean trigger = false;
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float t = (float) animation.getAnimatedValue();
                // Start the tick once the rocket has flown half of its way
                if(!trigger && t < -rocketTranslationY/2){
                    // trigger keeps the tick from being started again on later frames; with a 400
                    // px rise it fires on the first frame below -200.
                    trigger = true;
                    tickView.startTickAnim();
                }
            }
        });
    }

    /**
     * Shows the native ad only if display is allowed, the ad is loaded and it inflates to a view;
     * any failed step returns silently. The cast requires getNativeAd to return a NativeAd,
     * otherwise a ClassCastException is thrown.
     */
    private void showNativeAd(AdConfigContract config) {
        if(!AdHelper.isShowAllowed(config, null)){
            return;
        }

        if(!adLoader.isNativeAdLoaded(config)){
            return;
        }

        Object ad = adLoader.getNativeAd(config);

        if(ad == null){
            return;
        }

        View adView = NativeAdInflater.inflateNativeAd((NativeAd) ad);
        if(adView == null){
            return;
        }

        showAdView(adView);
    }

    /**
     * Runs the same checks as showNativeAd, but takes the ready-made banner view from adLoader.
     */
    private void showBannerAd(AdConfigContract config) {
        if(!AdHelper.isShowAllowed(config, null)){
            return;
        }

        if(!adLoader.isBannerAdLoaded(config)){
            return;
        }

        View bannerAdView = adLoader.getBannerView(config);
        if(bannerAdView == null){
            return;
        }

        showAdView(bannerAdView);

    }

    /**
     * The container is emptied first, so only one ad is shown at a time. The view slides in from
     * the container's right edge over 300 ms; if the container has no width yet, it starts at 0
     * and does not move.
     */
    private void showAdView(View adView) {
        adContainer.removeAllViews();
        adContainer.addView(adView);

        ObjectAnimator adShowAnim = ObjectAnimator.ofFloat(adView, "translationX", adContainer.getWidth(), 0);
        adShowAnim.setInterpolator(new DecelerateInterpolator());
        adShowAnim.setDuration(300);
        adShowAnim.start();

    }

    @Override
    public void onBackPressed() {
        // The back key and goBack both go through the same boosting check.
        if(boosting){
            showExitDialog();
        }else {
            super.onBackPressed();
        }
    }

    @Override
    protected void goBack() {
        if(boosting){
            showExitDialog();
        }else {
            finish();
        }
    }

    private void showExitDialog(){
        EventLogger.logEvent("booster", "exit_dialog", null);

        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(getText(R.string.exit_confirm).toString());
        dialog.setButtonTexts(getText(R.string.cancel).toString(), getText(R.string.ok).toString());
        // Only onCancel closes the activity; onConfirm just logs and leaves the boost running.
        dialog.setListener(new MessageDialog.MessageListener() {
            @Override
            public void onConfirm() {
                EventLogger.logEvent("booster", "exit_cancel", null);
            }

            @Override
            public void onCancel() {
                EventLogger.logEvent("booster", "exit_ensure", null);
                finish();
            }
        });
        dialog.showDialog(true, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // adLoader stays null when a recent boost skipped loadAds, so there is no listener to
        // remove.
        if(adLoader != null){
            adLoader.removeListener(adListener);
        }
    }
}
