/*
 * Runs the home screen: a drawer of links, a node picker, and one action button that first loads
 * the node list and remote config, then connects or disconnects through ConnectionManager. Setup
 * is tracked by pendingLoads, raised once for the intro animation and once per loader that starts;
 * onLoadFinished lowers it and, at zero, picks the retry, ready or connected state and requests
 * ads. Every state change goes through updateStateUi, which stores the state that the click
 * handler and refreshNodeView read. A connect or disconnect may first wait, under a timer, for an
 * interstitial, and a flag decides which path goes ahead.
 */
package com.zalrinex.vpn.main;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.ads.NativeAd;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.api.VpnStateListener;
import com.zalrinex.vpn.node2.ConnectionListener;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.node2.ServerNode;
import com.zalrinex.vpn.config.api.ConfigListener;
import com.zalrinex.vpn.config.api.ConnectionSettings;
import com.zalrinex.vpn.config.api.VpnConfigSource;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;
import com.zalrinex.vpn.main.booster.BoosterActivity;
import com.zalrinex.vpn.main.dialog.BoosterDialog;
import com.zalrinex.vpn.main.dialog.MessageDialog;
import com.zalrinex.vpn.main.dialog.NoticeDialog;
import com.zalrinex.vpn.main.dialog.RateDialog;
import com.zalrinex.vpn.main.faq.FaqActivity;
import com.zalrinex.vpn.main.node.NodeActivity;
import com.zalrinex.vpn.main.view.ColorTextView;
import com.zalrinex.vpn.ads.AdHelper;
import com.zalrinex.vpn.ads.CountryFlags;
import com.zalrinex.vpn.ads.NativeAdInflater;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import obnerel.ads.AdRegistryPrimary;
import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.li.ad.api.AdListener;
import obnerel.li.core.intf.FacebookNativeProvider;
import obnerel.li.helper.intf.ProviderListener;
import obnerel.li.utils.AppInfoUtil;
import obnerel.li.util.EventLogger;
import obnerel.li.utils.NetworkUtil;

/**
 * Registers four listeners with shared services in onCreate and removes them in onDestroy, so
 * those services stop calling into this screen once it is destroyed.
 */
public class MainActivity extends AdActivity {
    private DrawerLayout drawerLayout = null;
    private Toolbar toolbar = null;
    private LinearLayout nodeLayout = null;
    private TextView nodeNameText = null;
    private ImageView nodeIcon = null;
    private ImageView rocketIcon = null;
    private TextView versionText = null;
    private LinearLayout feedbackLayout = null;
    private LinearLayout shareLayout = null;
    private LinearLayout rateLayout = null;
    private LinearLayout serviceLayout = null;
    private LinearLayout privacyLayout = null;
    private FrameLayout contentFrame = null;
    private ImageView logoIcon = null;
    private FrameLayout adFrame = null;

    private LinearLayout actionLayout = null;
    private TextView hintText = null;
    private ColorTextView stateText = null;

    /**
     * Looked up once in onCreate; the click handler, refreshNodeView and the ad callbacks all call
     * into it.
     */
    private ConnectionManager vpnManager = null;
    private ConnectionListener vpnListener = null;
    private VpnController configManager = null;
    private VpnStateListener configListener = null;
    private VpnConfigSource noticeManager = null;
    private ConfigListener noticeListener = null;
    private AdChannelConfig adManager = null;
    private AdListener adListener = null;

    /**
     * Timers that limit how long a connect or disconnect waits for its interstitial; each is
     * cancelled before it is restarted and when its ad callback arrives first.
     */
    private FacebookNativeProvider connectAd = null;
    private FacebookNativeProvider disconnectAd = null;

    // 16384 loading, 16385 retry, 16386 connecting, 16387 disconnecting, 4097 connected, 4099 ready to connect
    private int state = 16384;
    /**
     * Setup tasks still running. onCreate adds one for the button animation, and
     * checkNetworkAndLoad adds one per loader that starts; each completion calls onLoadFinished,
     * which acts only when the count is back to zero. Native and banner ads that load while it is
     * above zero are left for onLoadFinished to show.
     */
    private int pendingLoads = 0;

    /**
     * Set while a connect is held back for its interstitial. The ad callbacks act only while it is
     * set, and they clear it and cancel the timer before connecting, so the timer and the ad do
     * not both start the connect.
     */
    private boolean waitingConnectAd = false;
    /**
     * Same role as waitingConnectAd, for a disconnect held back by the disconnect interstitial.
     */
    private boolean waitingDisconnectAd = false;

    /**
     * Plain explicit intent with no extras; callers start it themselves.
     */
    public static Intent createIntent(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);

        EventLogger.logEvent("main", "create", null);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The empty title leaves the toolbar with no text, and the drawer toggle below supplies
        // its navigation button.
        getSupportActionBar().setTitle("");

        drawerLayout = (DrawerLayout) findViewById(R.id.dl);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, 0, 0);
        drawerLayout.addDrawerListener(toggle);
        // syncState sets the toggle icon to match whether the drawer is open.
        toggle.syncState();

        nodeLayout = (LinearLayout) findViewById(R.id.ll_node);
        // Node picker; refreshNodeView makes it clickable only in the ready-to-connect state, so
        // the node cannot change while loading, connecting or connected.
        nodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = NodeActivity.createIntent(MainActivity.this);
                startActivity(intent);
            }
        });

        nodeIcon = (ImageView) findViewById(R.id.iv_node);
        nodeNameText = (TextView) findViewById(R.id.tv_node);
        // Stays hidden until refreshNodeView finds a current node.
        nodeNameText.setVisibility(View.GONE);

        rocketIcon = (ImageView) findViewById(R.id.iv_rocket);
        rocketIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_booster", null);

                BoosterActivity.start(MainActivity.this);
            }
        });

        versionText = (TextView) findViewById(R.id.tv_version);
        versionText.setText("Release " + AppInfoUtil.getVersionName(this));

        feedbackLayout = (LinearLayout) findViewById(R.id.ll_feedback);
        feedbackLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_feedback", null);

                Intent intent = FeedbackActivity.createIntent(MainActivity.this);
                startActivity(intent);
                // The drawer is closed after the next screen is started, so it is shut when the
                // user returns.
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        shareLayout = (LinearLayout) findViewById(R.id.ll_share);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_share", null);

                // A failure to start the share activity, such as no app accepting plain text, is
                // only logged, and the drawer still closes.
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_TEXT, getResources().getString(R.string.share_content));
                    intent.setType("text/plain");
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        rateLayout = (LinearLayout) findViewById(R.id.ll_rate);
        rateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_rate", null);

                // Opens this app's own listing; openStoreForPackage falls back to the web page if
                // the store app cannot be started.
                openStoreForPackage(AppInfoUtil.getPackageName(MainActivity.this));
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        serviceLayout = (LinearLayout) findViewById(R.id.ll_service);
        serviceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_service", null);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/terms.html"));
                startActivity(intent);
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        privacyLayout = (LinearLayout) findViewById(R.id.ll_privacy);
        privacyLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_privacy", null);

                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app-vendor.example/policy.html"));
                startActivity(intent);
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        findViewById(R.id.ll_faq).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventLogger.logEvent("main", "navigation_faq", null);

                Intent intent = FaqActivity.createIntent(MainActivity.this);
                startActivity(intent);
                MainActivity.this.drawerLayout.closeDrawer(GravityCompat.START);
            }
        });

        contentFrame = (FrameLayout) findViewById(R.id.fl_content);
        logoIcon = (ImageView) findViewById(R.id.iv_logo);
        adFrame = (FrameLayout) findViewById(R.id.fl_ad);
        // Counts the intro animation as a setup task. The button animation's end settles it
        // through onLoadFinished, so setup cannot complete before the button has slid in.
        pendingLoads++;
        contentFrame.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removed on the first layout, so the animations run only once and only after the
                // views have measured widths.
                contentFrame.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                contentFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The keyframes start one width to the right, overshoot left by a sixth,
                        // swing back a tenth, then rest at 0. The divisions are on ints, so a
                        // width of 100 gives 100, -16, 10, 0.
                        ObjectAnimator animator = ObjectAnimator.ofFloat(logoIcon, "translationX", new float[]{logoIcon.getWidth(), -logoIcon.getWidth() / 6, logoIcon.getWidth() / 10, 0});
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator animator){

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {

                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }

                            @Override
                            public void onAnimationStart(Animator animator) {
                                // The logo is made visible as the slide begins, not when the delay
                                // is scheduled.
                                logoIcon.setVisibility(View.VISIBLE);
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(1000L);
                        animator.start();
                    }
                }, 300L);
                // The button follows 200 ms after the logo with the same keyframes; the end of
                // this animation is what completes the setup task counted earlier.
                contentFrame.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ObjectAnimator animator = ObjectAnimator.ofFloat(actionLayout, "translationX", new float[]{actionLayout.getWidth(), -actionLayout.getWidth() / 6, actionLayout.getWidth() / 10, 0});
                        animator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator animator) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animator) {
                                // Settles the count that was added before the layout listener was
                                // registered.
                                onLoadFinished();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animator) {

                            }

                            @Override
                            public void onAnimationStart(Animator animator) {
                                actionLayout.setVisibility(View.VISIBLE);
                            }
                        });
                        animator.setInterpolator(new DecelerateInterpolator());
                        animator.setDuration(1000L);
                        animator.start();
                    }
                }, 500L);
            }
        });

        actionLayout = (LinearLayout) findViewById(R.id.ll_action);
        actionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps while loading are ignored here as well, though updateStateUi also makes the
                // button unclickable in that state.
                if (16384 == state) {
                    return;
                }

                if (16385 == state) {
                    // retry
                    EventLogger.logEvent("main", "retry", null);

                    checkNetworkAndLoad();
                } else if (4097 == vpnManager.getState()) {
                    // disconnect
                    EventLogger.logEvent("main", "disconnect", null);

                    startDisconnect();
                } else {
                    // connect
                    EventLogger.logEvent("main", "connect", null);

                    startConnect();
                }
            }
        });

        hintText = (TextView) findViewById(R.id.tv_hint);
        stateText = (ColorTextView) findViewById(R.id.tv_state);

        // Registry lookup; the cast expects the registry to return the requested type.
        vpnManager = (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
        vpnListener = new ConnectionListener() {
            @Override
            public void onNodesPinged() {
            }

            @Override
            public void onStateChanged(int tag, String message) {
                // Posts to the main thread, so views are touched only there, whichever thread
                // reports the change.
                MainActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the reported tag directly; a tag with no case in updateStateUi
                        // leaves the hint and label empty and the button clickable.
                        updateStateUi(tag);

                        if (4097 == tag) {
                            EventLogger.logEvent("main", "connected", null);
                            AdHelper.updateCountryCode();

                            // At most one dialog opens per connect: the rate guide wins, and the
                            // booster dialog is checked only when the guide is not due. Because
                            // shouldShowRateGuide also counts connections, it runs on every
                            // connect and must stay ahead of the booster check.
                            if (shouldShowRateGuide()) {
                                showRateGuide();
                            } else if (shouldShowBoosterDialog()) {
                                showBoosterDialog();
                            }

                            // The connect interstitial is asked for after any dialog has been
                            // opened.
                            AdHelper.showInterstitial(configManager.getAdConfig("android_mango_interstitial_connect"), "connected");
                        } else {
                            // An empty message is logged as a disconnect; a non-empty one is shown
                            // as a long toast and is not logged.
                            if (TextUtils.isEmpty(message)) {
                                EventLogger.logEvent("main", "disconnected", null);
                                AdHelper.updateCountryCode();
                            } else {
                                Toast.makeText(MainActivity.this, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }

            @Override
            public void onEvent(String name, String message) {

            }

            // Counts as one finished setup task, matching the increment made when loadNodes
            // returned true.
            @Override
            public void onNodesLoaded(boolean success) {
                onLoadFinished();
            }
        };
        // Registered before checkNetworkAndLoad runs, so onNodesLoaded cannot arrive before this
        // listener is in place.
        vpnManager.addListener(vpnListener);
        configManager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        configListener = new VpnStateListener() {
            @Override
            public void onConfigLoaded(boolean success) {
                // Counts as one finished setup task, matching the increment made when loadConfig
                // returned true.
                onLoadFinished();
            }

            @Override
            public void onStarted() {
            }
        };
        // Registered before loading starts for the same reason, so onConfigLoaded is not missed.
        configManager.addListener(configListener);

        noticeManager = (VpnConfigSource) ServiceRegistry.getInstance().getService(VpnConfigSource.class);
        noticeListener = new ConfigListener() {
            @Override
            public void onNoticeLoaded(boolean success) {
                // Settings are read from the source when the callback arrives, not passed in.
                ConnectionSettings settings = noticeManager.getSettings();
                // A notice is shown only after a successful update with settings whose
                // isShown flag is set.
                if (success && settings != null && settings.isShown()) {
                    showNotice(settings);
                }
            }

            @Override
            public void onFeedbackSent(boolean success) {

            }
        };
        noticeManager.addListener(noticeListener);
        // The request carries the numeric version code as text; its result arrives through
        // onNoticeLoaded.
        noticeManager.loadNotice(String.valueOf(AppInfoUtil.getVersionCode(this)));

        adManager = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        adListener = new AdListener() {
            @Override
            public void onAdLoaded(AdConfigContract config) {
                // A callback with no config is ignored.
                if (config == null) {
                    return;
                }

                // The placement id decides which waiting action, or which main-screen ad, this
                // load releases.
                if ("android_mango_interstitial_connect".equals(config.getPlacementId())) {
                    if (waitingConnectAd) {
                        waitingConnectAd = false;

                        // Cancels the wait timer, then connects as the timer's onFinish would have
                        // done.
                        connectAd.cancel();
                        // A refused connect puts the screen back in ready-to-connect.
                        if (!vpnManager.connect(vpnManager.getCurrentNode())) {
                            updateStateUi(4099);
                        }
                    }
                } else if ("android_mango_interstitial_disconnect".equals(config.getPlacementId())) {
                    if (waitingDisconnectAd) {
                        waitingDisconnectAd = false;
                        disconnectAd.cancel();
                        vpnManager.disconnect();
                    }
                } else if ("android_mango_native_main".equals(config.getPlacementId())) {
                    // Before setup finishes the ad is only kept loaded; onLoadFinished shows it
                    // once the count reaches zero.
                    if (pendingLoads == 0) {
                        showNativeAd(configManager.getAdConfig("android_mango_native_main"));
                    }
                } else if ("android_mango_banner_main".equals(config.getPlacementId())) {
                    if (pendingLoads == 0) {
                        showBannerAd(configManager.getAdConfig("android_mango_banner_main"));
                    }
                }
            }

            @Override
            public void onAdFailed(AdConfigContract config, int errorCode) {
                if (config == null) {
                    return;
                }

                // A failed interstitial releases the waiting action the same way a loaded one
                // does, so the action goes ahead at once instead of waiting out the timer.
                if ("android_mango_interstitial_connect".equals(config.getPlacementId())) {
                    if (waitingConnectAd) {
                        waitingConnectAd = false;

                        connectAd.cancel();
                        if (!vpnManager.connect(vpnManager.getCurrentNode())) {
                            updateStateUi(4099);
                        }
                    }
                } else if ("android_mango_interstitial_disconnect".equals(config.getPlacementId())) {
                    if (waitingDisconnectAd) {
                        waitingDisconnectAd = false;

                        disconnectAd.cancel();
                        vpnManager.disconnect();
                    }
                }
            }
        };
        adManager.addListener(adListener);

        // Both timers come from the same registry lookup of the same type.
        connectAd = (FacebookNativeProvider) AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class);
        disconnectAd = (FacebookNativeProvider) AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class);

        // Loading starts only now, after every listener above has been registered.
        checkNetworkAndLoad();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The null checks cover an onCreate that stopped before a manager was assigned.
        if (vpnManager != null) {
            vpnManager.removeListener(vpnListener);
        }
        if (configManager != null) {
            configManager.removeListener(configListener);
        }
        if (noticeManager != null) {
            noticeManager.removeListener(noticeListener);
        }
        if (adManager != null) {
            adManager.removeListener(adListener);
        }
        // A connect still waiting for its ad goes with the screen.
        if (waitingConnectAd) {
            connectAd.cancel();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs each time the screen becomes visible, so a current node that changed while this
        // screen was hidden is shown on return.
        refreshNodeView();
    }

    /**
     * A true return from a loader counts as a started task that will later report completion. For
     * example, on first launch the animation's 1 plus both loaders gives 3, so three completions
     * are needed. If nothing is pending, the screen goes straight to retry.
     */
    private void checkNetworkAndLoad() {
        if (NetworkUtil.isAvailable(this)) {
            if (vpnManager.loadNodes(this)) {
                pendingLoads++;
            }
            if (configManager.loadConfig()) {
                pendingLoads++;
            }

            if (pendingLoads > 0) {
                updateStateUi(16384);
            } else {
                updateStateUi(16385);
            }
        } else {
            // With no network nothing is loaded: the failure is logged, a one-button dialog is
            // shown, and the button offers retry.
            JSONObject parameter = new JSONObject();
            try {
                parameter.put("message", "network is not available");
            } catch (Exception e) {
                e.printStackTrace();
            }
            EventLogger.logEvent("loading", "fail", parameter);

            showMessageDialog(getResources().getString(R.string.hint_network_error), getResources().getString(R.string.ok), null, null);
            updateStateUi(16385);
        }
    }

    /**
     * Each completion lowers the count, and only a call that leaves it at zero or below goes on to
     * judge the result.
     */
    private void onLoadFinished() {
        pendingLoads--;
        if (pendingLoads > 0) {
            return;
        }

        List<ServerNode> nodes = vpnManager.getNodes();
        NodeState state = configManager.getState();
        // Setup fails when there are fewer than two nodes, when the config disables the VPN, or
        // when the country or locale check is true. For example, a list with one node gives retry
        // with no dialog, because neither dialog condition below holds unless the config also says
        // so.
        if (nodes == null || nodes.size() <= 1 || ((state != null && !state.isVpnEnabled()) || configManager.isUnsupportedCountry() || configManager.isChineseLocale())) {
            updateStateUi(16385);

            // The disabled-VPN dialog takes precedence; the country and locale dialog appears only
            // when the state is null or the VPN is enabled.
            if (state != null && !state.isVpnEnabled()) {
                JSONObject parameter = new JSONObject();
                try {
                    parameter.put("message", "vpn is not available");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventLogger.logEvent("loading", "fail", parameter);

                showMessageDialog(getResources().getString(R.string.hint_vpn_disable_error), getResources().getString(R.string.ok), null, null);
            } else if (configManager.isUnsupportedCountry() || configManager.isChineseLocale()) {
                JSONObject parameter = new JSONObject();
                try {
                    parameter.put("message", "do not support china");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                EventLogger.logEvent("loading", "fail", parameter);

                showMessageDialog(getResources().getString(R.string.hint_china_disable_error), getResources().getString(R.string.ok), null, null);
            }
        } else {
            if (state != null) {
                // The rate entry in the drawer follows isRateEnabled; with no state it keeps its
                // current visibility.
                rateLayout.setVisibility(state.isRateEnabled() ? View.VISIBLE : View.GONE);
            }

            // Uses the manager's state, so a connection still up when setup finishes is shown as
            // connected. The ads requested match the next action: the disconnect interstitial plus
            // the detail ads when connected, the connect interstitial otherwise.
            if (4097 == vpnManager.getState()) {
                updateStateUi(4097);

                AdHelper.requestAds(configManager.getAdConfig("android_mango_interstitial_disconnect"), "main_create");
                AdHelper.requestAds(configManager.getAdConfig("android_mango_native_details"), "main_create");
                AdHelper.requestAds(configManager.getAdConfig("android_mango_banner_details"), "main_create");
            } else {
                updateStateUi(4099);

                AdHelper.requestAds(configManager.getAdConfig("android_mango_interstitial_connect"), "main_create");
            }

            // Main placements are requested in both cases. Showing them right away works only if
            // they are already loaded; otherwise onAdLoaded shows them later, now that the count
            // is zero.
            AdHelper.requestAds(configManager.getAdConfig("android_mango_native_main"), "main_create");
            AdHelper.requestAds(configManager.getAdConfig("android_mango_banner_main"), "main_create");

            showNativeAd(configManager.getAdConfig("android_mango_native_main"));
            showBannerAd(configManager.getAdConfig("android_mango_banner_main"));
        }
    }

    /**
     * Moves to connecting first, which locks the button and the node picker. When requestAds
     * returns true and the interstitial is not ready, the connect waits at most the configured
     * timeout; in every other case it connects at once.
     */
    private void startConnect() {
        updateStateUi(16386);

        if (AdHelper.requestAds(configManager.getAdConfig("android_mango_interstitial_connect"), "connect")) {
            if (!AdHelper.isAdReady(configManager.getAdConfig("android_mango_interstitial_connect"))) {
                waitingConnectAd = true;
                connectAd.cancel();
                // The timer's onFinish clears the flag and connects without checking it, which is
                // why the ad callbacks cancel this timer before they connect.
                connectAd.start(configManager.getMetrics().getConnectAdTimeout(), new ProviderListener() {
                    @Override
                    public void onFinish() {
                        waitingConnectAd = false;
                        if (!vpnManager.connect(vpnManager.getCurrentNode())) {
                            updateStateUi(4099);
                        }
                    }

                    @Override
                    public void onTick() {

                    }
                });

                // Returns so that the connect is left to the timer or the ad callback.
                return;
            }
        }

        // Either no request was made or the ad is already ready. A false result from connect puts
        // the screen back in ready-to-connect.
        if (!vpnManager.connect(vpnManager.getCurrentNode())) {
            updateStateUi(4099);
        }
    }

    private void startDisconnect() {
        // As when connecting, the button is not clickable in the disconnecting state, so a second
        // tap cannot start a second disconnect.
        updateStateUi(16387);

        // Same hold-back rule as connecting, with its own timeout and both conditions in one test.
        // Disconnect is called without checking a result, so the screen leaves disconnecting only
        // when onStateChanged reports a new tag.
        if (AdHelper.requestAds(configManager.getAdConfig("android_mango_interstitial_disconnect"), "disconnect") && !AdHelper.isAdReady(configManager.getAdConfig("android_mango_interstitial_disconnect"))) {
            waitingDisconnectAd = true;
            disconnectAd.cancel();
            disconnectAd.start(configManager.getMetrics().getDisconnectAdTimeout(), new ProviderListener() {
                @Override
                public void onFinish() {
                    waitingDisconnectAd = false;
                    vpnManager.disconnect();
                }

                @Override
                public void onTick() {

                }
            });
        } else {
            vpnManager.disconnect();
        }
    }

    /**
     * Stores the state before refreshNodeView, which reads it to set up the node picker. Every
     * call first makes the button clickable and clears both texts, so each case sets only what
     * differs; loading, connecting and disconnecting then turn clickability off.
     */
    private void updateStateUi(int targetState) {
        state = targetState;

        refreshNodeView();

        actionLayout.setClickable(true);
        hintText.setText("");
        stateText.setText("");

        // Clears colors left by an earlier state before a case sets one color or two.
        stateText.resetColor();
        switch (targetState) {
            case 4099: {
                hintText.setText(R.string.connect_hint);
                stateText.setText(R.string.connect);
                stateText.setColor(getResources().getColor(R.color.green1));
                break;
            }

            case 16386: {
                actionLayout.setClickable(false);
                hintText.setText(R.string.connecting);
                stateText.setText(R.string.connect);
                stateText.setColors(getResources().getColor(R.color.yellow1), getResources().getColor(R.color.violet1));
                break;
            }

            case 16387: {
                actionLayout.setClickable(false);
                hintText.setText(R.string.stopping);
                // While disconnecting, the label still reads connected and uses the same two
                // colors as connecting.
                stateText.setText(R.string.connected);
                stateText.setColors(getResources().getColor(R.color.yellow1), getResources().getColor(R.color.violet1));
                break;
            }

            case 4097: {
                hintText.setText(R.string.connected_hint);
                stateText.setText(R.string.connected);
                stateText.setColor(getResources().getColor(R.color.violet2));
                break;
            }

            case 16384: {
                actionLayout.setClickable(false);
                hintText.setText(R.string.loading_hint);
                stateText.setText(R.string.loading);
                stateText.setColor(getResources().getColor(R.color.gray1));
                break;
            }

            case 16385: {
                hintText.setText(R.string.retry_hint);
                stateText.setText(R.string.retry);
                stateText.setColor(getResources().getColor(R.color.yellow1));
                break;
            }
        }
    }

    /**
     * A node with id 4096 is drawn the same as no node, with the auto icon and the fastest-server
     * text. The name is shown only when a node exists, so with no node the text is set but stays
     * hidden. The picker is clickable and fully opaque only in ready-to-connect; every other state
     * dims it to half alpha.
     */
    private void refreshNodeView() {
        ServerNode node = vpnManager.getCurrentNode();
        if (node != null && 4096 != node.getId()) {
            nodeIcon.setImageResource(CountryFlags.getFlagResource(node.getCountryCode()));
            nodeNameText.setText(node.getName());
        } else {
            nodeIcon.setImageResource(R.drawable.icon_node_auto);
            nodeNameText.setText(getText(R.string.node_fastest_server));
        }
        nodeNameText.setVisibility(node != null ? View.VISIBLE : View.GONE);

        nodeLayout.setClickable(4099 == state);
        nodeLayout.setAlpha(4099 == state ? 1.0f : 0.5f);
    }

    /**
     * Callers in this class pass only a negative button text, with a null positive text and a null
     * listener.
     */
    private void showMessageDialog(String content, String negativeText, String positiveText, MessageDialog.MessageListener listener) {
        MessageDialog messageDialog = new MessageDialog(this);
        messageDialog.setMessage(content);
        messageDialog.setButtonTexts(negativeText, positiveText);
        messageDialog.setListener(listener);
        messageDialog.showDialog(true, false);
    }

    /**
     * Counts each connection while isGuideRateEnabled holds and returns true only on the fifth. A
     * stored 4 becomes 5 and returns true; 5 becomes 6, and it never returns true again.
     */
    private boolean shouldShowRateGuide() {
        NodeState state = configManager.getState();
        if (state != null && state.isGuideRateEnabled()) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            int count = pref.getInt("connected_count", 0);
            pref.edit().putInt("connected_count", count + 1).apply();

            return 5 == (count + 1);
        }

        return false;
    }

    private void showRateGuide() {
        // Skipped when the activity is finishing, because the dialog would have no live window.
        if (isFinishing()) {
            return;
        }
        EventLogger.logEvent("main", "guide_rate", null);

        final RateDialog rateDialog = new RateDialog(this);
        rateDialog.setListener(new RateDialog.RateListener() {
            @Override
            public void onRate(int score) {
                JSONObject parameter = new JSONObject();
                try {
                    parameter.put("score", score);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventLogger.logEvent("main", "guide_rate_score", parameter);

                // A score of five or more shows a toast and opens the store listing; a lower score
                // opens feedback. The dialog is dismissed in both cases, after the score has been
                // logged.
                if (score >= 5) {
                    Toast.makeText(MainActivity.this, R.string.rate_gp, Toast.LENGTH_LONG).show();

                    openStoreForPackage(AppInfoUtil.getPackageName(MainActivity.this));
                } else {
                    Intent intent = FeedbackActivity.createIntent(MainActivity.this);
                    startActivity(intent);
                }

                rateDialog.dismiss();
            }
        });
        rateDialog.show();
    }

    /**
     * Due once more time than the configured interval has passed since the stored time; for
     * example, with an interval of 3600000, a stored T and now at T+3600001, it is due. With no
     * stored value the time is 0, so the whole current epoch time counts as elapsed. This class
     * reads the key but does not write it.
     */
    private boolean shouldShowBoosterDialog() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        long lastShownTime = pref.getLong("booster_time_key", 0L);

        return System.currentTimeMillis() - lastShownTime > configManager.getMetrics().getBoosterInterval();
    }

    private void showBoosterDialog() {
        EventLogger.logEvent("main", "booster_dialog", null);

        BoosterDialog dialog = new BoosterDialog(this);
        dialog.showDialog(true, false);
    }

    /**
     * Needs a title or content; it returns quietly when both are empty or the activity is
     * finishing. The notice version is logged on show, confirm and cancel.
     */
    private void showNotice(final ConnectionSettings settings) {
        if (settings == null) {
            return;
        }
        if (TextUtils.isEmpty(settings.getTitle()) && TextUtils.isEmpty(settings.getContent())) {
            return;
        }
        if (isFinishing()) {
            return;
        }

        final JSONObject extra = new JSONObject();
        try {
            extra.put("version", settings.getVersion());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.logEvent("main", "notice", extra);

        NoticeDialog dialog = new NoticeDialog(this);
        dialog.setTitle(settings.getTitle());
        dialog.setDescription(settings.getContent());
        dialog.setButtonType(settings.getButtonType());
        dialog.setListener(new NoticeDialog.NoticeListener() {
            @Override
            public void onConfirm() {
                EventLogger.logEvent("main", "notice_ok", extra);

                String link = settings.getLink();
                if (!TextUtils.isEmpty(link)) {
                    // A link starting with "package" names a package after its first colon:
                    // "package:com.example.app" opens the listing for com.example.app. Without a
                    // colon, indexOf gives -1 and the whole link is passed. The "http" prefix also
                    // covers https links.
                    if (link.startsWith("package")) {
                        String pkg = link.substring(link.indexOf(":") + 1, link.length());
                        openStoreForPackage(pkg);
                    } else if (link.startsWith("http")) {
                        // A link that no activity can open is dropped without a message.
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                            startActivity(intent);
                        } catch (Exception e) {

                        }
                    }
                }
                // Force exit closes this screen after the link is handled, whether or not a link
                // was opened.
                if (settings.isForceExit()) {
                    MainActivity.this.finish();
                }
            }

            @Override
            public void onCancel() {
                EventLogger.logEvent("main", "notice_cancel", extra);
            }
        });
        dialog.showDialog(true, false);
    }

    /**
     * Tries the store app first by setting its package. If starting it throws, for example when
     * that app is absent, the same listing opens as a web page, and that second start is not
     * guarded.
     */
    private void openStoreForPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
            intent.setPackage("com.android.vending");
            startActivity(intent);
        } catch (Exception e) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
            startActivity(intent);
        }
    }

    /**
     * Shows the ad only when it is allowed, loaded, fetched and inflated; any step that fails
     * leaves the logo in place. On success the logo is hidden and the ad replaces the frame's
     * contents, sliding in from one frame width to the right over 300 ms.
     */
    private void showNativeAd(AdConfigContract config) {
        if (!AdHelper.isShowAllowed(config, null)) {
            return;
        }
        if (!adManager.isNativeAdLoaded(config)) {
            return;
        }

        Object ad = adManager.getNativeAd(config);
        if (ad == null) {
            return;
        }
        // The loaded object is cast to the Facebook NativeAd that the inflater takes.
        View view = NativeAdInflater.inflateNativeAd((NativeAd) ad);
        if (view == null) {
            return;
        }

        logoIcon.setVisibility(View.INVISIBLE);
        adFrame.removeAllViews();
        adFrame.addView(view);

        ObjectAnimator animator = ObjectAnimator.ofFloat(adFrame, "translationX", new float[]{adFrame.getWidth(), 0});
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
                adFrame.setVisibility(View.VISIBLE);
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300L);
        animator.start();
    }

    /**
     * Same steps as showNativeAd, for a banner view built by the ad manager. Banner and native ads
     * share one frame, so whichever is shown later replaces the other.
     */
    private void showBannerAd(AdConfigContract config) {
        if (!AdHelper.isShowAllowed(config, null)) {
            return;
        }
        if (!adManager.isBannerAdLoaded(config)) {
            return;
        }

        View view = adManager.getBannerView(config);
        if (view == null) {
            return;
        }

        logoIcon.setVisibility(View.INVISIBLE);
        adFrame.removeAllViews();
        adFrame.addView(view);

        ObjectAnimator animator = ObjectAnimator.ofFloat(adFrame, "translationX", new float[]{adFrame.getWidth(), 0});
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }

            @Override
            public void onAnimationStart(Animator animator) {
                adFrame.setVisibility(View.VISIBLE);
            }
        });
        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(300L);
        animator.start();
    }
}
