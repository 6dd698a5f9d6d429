/*
 * Loads, caches and serves the app's remote configuration: switch flags, numeric values and ad
 * placements. start runs device checks in a background task, reads the cached config file when no
 * ad placement is known yet, then tells listeners onStarted. loadConfig requests the config
 * endpoint, applies and caches a response whose code is 1, and reports onConfigLoaded. Both paths
 * go through applyConfig, which replaces the shared switchConfig and valueConfig objects and adds
 * entries to adConfigs. Getters return whatever the last apply left, starting from the objects the
 * service registry supplied.
 */
package com.zalrinex.vpn.config.impl;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.api.NodeMetrics;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.api.VpnStateListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.ad.api.AdConfigContract;
import obnerel.ads.config.AdConfig;
import obnerel.li.core.intf.FacebookBannerProvider;
import obnerel.li.core.api.ThreadTask;
import obnerel.li.core.impl.BaseObservable;
import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.util.AppUtils;
import obnerel.li.util.EventLogger;
import obnerel.li.util.JsonUtils;
import obnerel.li.util.PackageUtils;
import obnerel.li.util.UrlUtils;

/**
 * Listeners registered through BaseObservable receive onStarted and onConfigLoaded, both sent from
 * the onFinished step of a ThreadTask.
 */
public class RemoteConfigManager extends BaseObservable<VpnStateListener> implements VpnController {
    private Context context = null;
    /**
     * Used here only to run the ThreadTask jobs of start and loadConfig through execute.
     */
    private FacebookBannerProvider executor = null;
    /**
     * Used only for the config request in loadConfig, whose response object may come back null.
     */
    private AdMobBannerProvider httpClient = null;
    /**
     * Set by each loadConfig that gets a usable response, true only when the body equals the fixed
     * refusal text checked there.
     */
    private boolean unsupportedCountry = false;
    private boolean chineseLocale = false;
    private boolean hasPlayStore = false;
    private boolean hasGoogleAccount = false;
    private boolean hasFacebook = false;
    /**
     * Holds the name of the first account of type com.google found by start; stays null when there
     * is none.
     */
    private String googleAccountName = null;
    /**
     * Both start as the registry's instances and are replaced by applyConfig when a matching
     * country or default entry exists.
     */
    private NodeState switchConfig = null;
    private NodeMetrics valueConfig = null;
    /**
     * Keyed by placement id; applyConfig only adds or replaces entries and never clears them, and
     * start treats an empty map as the sign that nothing has been applied yet.
     */
    private Map<String, AdConfigContract> adConfigs = null;
    /**
     * Shared by start, which reads it, and loadConfig, which writes each accepted response's data
     * object to it.
     */
    private String configFileName = "config.dat";

    public RemoteConfigManager() {
        // The registry must already hold a context, since start and loadConfig use it for locale,
        // package, account and file access.
        this.context = ServiceRegistry.getContext();
        initDependencies();
    }

    private void initDependencies() {
        this.executor = (FacebookBannerProvider) AdRegistryPrimary.getInstance().getService(FacebookBannerProvider.class);
        this.httpClient = (AdMobBannerProvider) AdRegistryPrimary.getInstance().getService(AdMobBannerProvider.class);
        this.switchConfig = (NodeState) ServiceRegistry.getInstance().getService(NodeState.class);
        this.valueConfig = (NodeMetrics) ServiceRegistry.getInstance().getService(NodeMetrics.class);
        this.adConfigs = new HashMap<>();
    }

    @Override
    public boolean start() {
        this.executor.execute(new ThreadTask() {
            @Override
            public void runInBackground() {
                // Detects a Chinese locale or country unless the check is skipped
                if (!AppUtils.isLocaleCheckSkipped(RemoteConfigManager.this.context)) {
                    // Language zh alone sets the flag; the country code is consulted only when the
                    // language did not match and the code is non-empty, e.g. language en with
                    // country CN gives true, language en with an empty country stays false.
                    RemoteConfigManager.this.chineseLocale = RemoteConfigManager.this.context.getResources().getConfiguration().locale.getLanguage().equals("zh");
                    if (!RemoteConfigManager.this.chineseLocale && !TextUtils.isEmpty(AppUtils.getCountryCode())) {
                        RemoteConfigManager.this.chineseLocale = AppUtils.getCountryCode().equals("CN");
                    }
                }
                RemoteConfigManager.this.hasPlayStore = PackageUtils.isInstalled(RemoteConfigManager.this.context, "com.android.vending");
                // Reset before scanning so a later start reflects accounts removed since the
                // previous one.
                RemoteConfigManager.this.hasGoogleAccount = false;
                Account[] accounts = AccountManager.get(RemoteConfigManager.this.context).getAccounts();
                // Null entries are skipped and the scan stops at the first account whose type
                // equals com.google ignoring case.
                for (Account account : accounts) {
                    if (account != null && "com.google".equalsIgnoreCase(account.type)) {
                        RemoteConfigManager.this.hasGoogleAccount = true;
                        RemoteConfigManager.this.googleAccountName = account.name;
                        break;
                    }
                }
                RemoteConfigManager.this.hasFacebook = PackageUtils.isInstalled(RemoteConfigManager.this.context, "com.facebook.katana");
                // Reads the cached copy only when no ad placement is stored, so a start after a
                // successful apply does not overwrite it with the file's data.
                if (RemoteConfigManager.this.adConfigs.isEmpty()) {
                    RemoteConfigManager.this.applyConfig(JsonUtils.readFromFile(RemoteConfigManager.this.context, RemoteConfigManager.this.configFileName));
                }
            }

            @Override
            public void onFinished() {
                // Every registered listener is told onStarted whatever the checks found.
                for (VpnStateListener listener : RemoteConfigManager.this.getListeners()) {
                    listener.onStarted();
                }
            }

            @Override
            public void onMessage(Message message) {
            }
        });
        return true;
    }

    @Override
    public boolean isUnsupportedCountry() {
        return this.unsupportedCountry;
    }

    @Override
    public boolean isChineseLocale() {
        // False until the background step of start has run.
        return this.chineseLocale;
    }

    @Override
    public boolean loadConfig() {
        // Carries the response code from the background step to the completion step
        final int[] resultCode = new int[]{-1};
        this.executor.execute(new ThreadTask() {
            @Override
            public void runInBackground() {
                JSONObject json = null;
                // Requests the config path built by UrlUtils, passing null for both remaining
                // arguments.
                AdMobInterstitialProvider response = RemoteConfigManager.this.httpClient.request(UrlUtils.buildUrl("/api/v3/config/mango_android"), null, null);
                // A null response, a failure or a missing body logs a debug event with the
                // response code (-1 when there is no response) and returns early, leaving
                // resultCode at -1 so listeners get false.
                if (response == null || !response.isSuccess() || response.getBody() == null) {
                    json = new JSONObject();
                    try {
                        json.put("success", false);
                        json.put("response_code", response == null ? -1 : response.getResponseCode());
                        json.put("exception", response == null ? null : response.getException());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    EventLogger.log("debug", "request_config", json);
                    return;
                }
                try {
                    JSONObject body = new JSONObject(new String(response.getBody()));
                    // The code field falls back to -1 when absent, and only a value of 1 counts as
                    // success below.
                    resultCode[0] = JsonUtils.getValue(body, "code", resultCode[0]).intValue();
                    json = body.getJSONObject("data");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // On code 1 the data object is applied in memory and then written to the cache
                // file that start reads when no ad placement is known.
                if (1 == resultCode[0]) {
                    RemoteConfigManager.this.applyConfig(json);
                    JsonUtils.saveToFile(RemoteConfigManager.this.context, RemoteConfigManager.this.configFileName, json);
                }
                // Checked on every response that reaches this point, including ones whose code is
                // not 1; any other body clears the flag.
                RemoteConfigManager.this.unsupportedCountry = "Do not support China".equals(new String(response.getBody()));
                json = new JSONObject();
                try {
                    json.put("success", response.isSuccess());
                    json.put("response_code", response.getResponseCode());
                    // The logged exception becomes the refusal text when the flag is set.
                    json.put("exception", RemoteConfigManager.this.unsupportedCountry ? "Do not support China" : response.getException());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                EventLogger.log("debug", "request_config", json);
            }

            @Override
            public void onFinished() {
                for (VpnStateListener listener : RemoteConfigManager.this.getListeners()) {
                    // Listeners get true only when the body's code was 1; a failed request, or a
                    // parse error before the code was read, leaves -1.
                    listener.onConfigLoaded(1 == resultCode[0]);
                }
            }

            @Override
            public void onMessage(Message message) {
            }
        });
        return true;
    }

    @Override
    public NodeState getState() {
        return this.switchConfig;
    }

    @Override
    public NodeMetrics getMetrics() {
        return this.valueConfig;
    }

    @Override
    public AdConfigContract getAdConfig(String key) {
        // A null or empty key and a placement not yet applied both give null.
        if (TextUtils.isEmpty(key) || !this.adConfigs.containsKey(key)) {
            return null;
        }
        return this.adConfigs.get(key);
    }

    // Applies the switch, value and ad sections; an entry for the current country wins over "default"
    private boolean applyConfig(JSONObject json) {
        // A null object changes nothing and returns false.
        if (json == null) {
            return false;
        }
        JSONObject section;
        // One country code selects entries in both the switch and the value sections.
        String country = AppUtils.getCountryCode();
        try {
            String adAppId;
            JSONArray entries;
            int i;
            List countries;
            if (json.has("switch")) {
                section = json.getJSONObject("switch");
                if (section.has("switch_country")) {
                    entries = section.getJSONArray("switch_country");
                    // A default entry is taken but the scan goes on, while the first entry listing
                    // the country is taken and ends it. With country US, default then US yields
                    // US, and US then default also yields US because the scan stops. An entry
                    // listing both default and US counts as default. If nothing matches, the
                    // previous object stays.
                    for (i = 0; i < entries.length(); i++) {
                        JSONObject entry = entries.getJSONObject(i);
                        countries = new ArrayList();
                        JsonUtils.parseList(entry, "country", countries, String.class, null, null);
                        if (countries.contains("default")) {
                            this.switchConfig = (NodeState) JsonUtils.getObject(entry, "switch", NodeState.class, SwitchConfig.class);
                        } else if (countries.contains(country)) {
                            this.switchConfig = (NodeState) JsonUtils.getObject(entry, "switch", NodeState.class, SwitchConfig.class);
                            break;
                        }
                    }
                }
            }
            if (json.has("value")) {
                section = json.getJSONObject("value");
                if (section.has("value_country")) {
                    entries = section.getJSONArray("value_country");
                    // Same selection rule as the switch section; section is reassigned to each
                    // entry, as the value section itself is no longer needed once its array is
                    // taken.
                    for (i = 0; i < entries.length(); i++) {
                        section = entries.getJSONObject(i);
                        countries = new ArrayList();
                        JsonUtils.parseList(section, "country", countries, String.class, null, null);
                        if (countries.contains("default")) {
                            this.valueConfig = (NodeMetrics) JsonUtils.getObject(section, "value", NodeMetrics.class, ValueConfig.class);
                        } else if (countries.contains(country)) {
                            this.valueConfig = (NodeMetrics) JsonUtils.getObject(section, "value", NodeMetrics.class, ValueConfig.class);
                            break;
                        }
                    }
                }
            }
            // Without an ad section this returns false even though the switch and value objects
            // may already have been replaced.
            if (!json.has("ad")) {
                return false;
            }
            json = json.getJSONObject("ad");
            // A missing app id passes null to each initAds call below.
            if (json.has("admob_app_id")) {
                adAppId = json.getString("admob_app_id");
            } else {
                adAppId = null;
            }
            // Each of the nine placement keys is handled alike: if present it is initialised with
            // the app id, tagged with its key as placement id and stored under that key; an absent
            // key leaves any earlier entry for it untouched.
            AdConfig adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_interstitial_connect", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_interstitial_connect");
                this.adConfigs.put("android_mango_interstitial_connect", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_interstitial_disconnect", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_interstitial_disconnect");
                this.adConfigs.put("android_mango_interstitial_disconnect", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_native_main", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_native_main");
                this.adConfigs.put("android_mango_native_main", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_banner_main", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_banner_main");
                this.adConfigs.put("android_mango_banner_main", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_native_details", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_native_details");
                this.adConfigs.put("android_mango_native_details", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_banner_details", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_banner_details");
                this.adConfigs.put("android_mango_banner_details", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_interstitial_booster", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_interstitial_booster");
                this.adConfigs.put("android_mango_interstitial_booster", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_native_booster", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_native_booster");
                this.adConfigs.put("android_mango_native_booster", adConfig);
            }
            adConfig = (AdConfig) JsonUtils.getObject(json, "android_mango_banner_booster", AdConfigContract.class, AdConfig.class);
            if (adConfig != null) {
                adConfig.initAds(adAppId);
                adConfig.setPlacementId("android_mango_banner_booster");
                this.adConfigs.put("android_mango_banner_booster", adConfig);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
