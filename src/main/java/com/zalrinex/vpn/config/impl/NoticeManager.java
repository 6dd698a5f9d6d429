/*
 * Talks to the web API about the notice and feedback. The constructor looks up the executor, the
 * HTTP client and the initial settings in the registries. Each public call queues a ThreadTask on
 * the executor and returns true at once. runInBackground makes the request through readData, and
 * onFinished tells every ConfigListener the outcome, carried in a one-element array that both
 * halves of the task share. A successful notice fetch swaps in a new NoticeConfig as the settings
 * that getSettings reports.
 */
package com.zalrinex.vpn.config.impl;

import android.os.Message;

import com.zalrinex.vpn.config.api.ConfigListener;
import com.zalrinex.vpn.config.api.ConnectionSettings;
import com.zalrinex.vpn.config.api.VpnConfigSource;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.core.api.ThreadTask;
import obnerel.li.core.impl.BaseObservable;
import obnerel.li.core.intf.FacebookBannerProvider;
import obnerel.li.util.EventLogger;
import obnerel.li.util.JsonUtils;
import obnerel.li.util.UrlUtils;

/**
 * Fetches the notice and sends feedback on the shared executor; the public calls return at once
 * and report through listeners when the background step ends.
 */
public class NoticeManager extends BaseObservable<ConfigListener> implements VpnConfigSource {
    private FacebookBannerProvider executor = null;
    private AdMobBannerProvider httpClient = null;
    /**
     * Starts as whatever ConnectionSettings the ServiceRegistry gives, and is replaced by each
     * notice fetched successfully.
     */
    private ConnectionSettings settings = null;

    public NoticeManager() {
        this.executor = (FacebookBannerProvider) AdRegistryPrimary.getInstance().getService(FacebookBannerProvider.class);
        this.httpClient = (AdMobBannerProvider) AdRegistryPrimary.getInstance().getService(AdMobBannerProvider.class);
        this.settings = (ConnectionSettings) ServiceRegistry.getInstance().getService(ConnectionSettings.class);
    }

    /**
     * Fetches the notice; listeners get onNoticeLoaded(true) when a notice came back with code 1.
     */
    @Override
    public boolean loadNotice(String version) {
        // A one-element array because the anonymous task can capture only effectively final
        // locals, yet must pass a result from runInBackground to onFinished.
        final boolean[] success = new boolean[]{false};
        this.executor.execute(new ThreadTask() {
            @Override
            public void runInBackground() {
                JSONObject data = NoticeManager.this.readData(NoticeManager.this.httpClient.request(UrlUtils.buildUrl("/api/v3/notice/mango_android"), null, null), "request_notice");
                // A failed fetch keeps the last notice.
                if (data != null) {
                    NoticeConfig notice = new NoticeConfig();
                    notice.parse(data);
                    // A whole new NoticeConfig is swapped in, so keys missing from this answer
                    // take the defaults, not the old notice's values.
                    NoticeManager.this.settings = notice;
                    success[0] = true;
                }
            }

            @Override
            public void onFinished() {
                for (ConfigListener listener : NoticeManager.this.getListeners()) {
                    listener.onNoticeLoaded(success[0]);
                }
            }

            @Override
            public void onMessage(Message message) {
            }
        });
        return true;
    }

    /**
     * Posts the five problem flags and the text; listeners get onFeedbackSent with the outcome.
     */
    @Override
    public boolean sendFeedback(String name, boolean connectionFailed, boolean cannotAccess, boolean slowSpeed, boolean autoDisconnected, boolean crash, String content) {
        // The body is built on the caller's thread before the task is queued. Per JSONObject.put,
        // a null content removes the key, leaving only the five flags.
        final JSONObject feedback = new JSONObject();
        try {
            feedback.put("connection_failed", connectionFailed);
            feedback.put("cannot_access", cannotAccess);
            feedback.put("slow_speed", slowSpeed);
            feedback.put("auto_disconnected", autoDisconnected);
            feedback.put("crash", crash);
            feedback.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        final boolean[] success = new boolean[]{false};
        this.executor.execute(new ThreadTask() {
            @Override
            public void runInBackground() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/json; charset=utf-8");
                // Success means only that readData found code 1 and a data object; the data itself
                // is not read.
                success[0] = null != NoticeManager.this.readData(NoticeManager.this.httpClient.request(UrlUtils.buildUrl("/api/v3/feedback/mango_android"), headers, feedback.toString()), "send_feedback");
            }

            @Override
            public void onFinished() {
                for (ConfigListener listener : NoticeManager.this.getListeners()) {
                    listener.onFeedbackSent(success[0]);
                }
            }

            @Override
            public void onMessage(Message message) {
            }
        });
        return true;
    }

    @Override
    public ConnectionSettings getSettings() {
        return this.settings;
    }

    // Returns the "data" object of an answer with code 1, or null, and logs the request.
    private JSONObject readData(AdMobInterstitialProvider response, String event) {
        JSONObject data = null;
        // A failed request, or one with no body, skips parsing and leaves data null.
        if (response.isSuccess() && response.getBody() != null) {
            try {
                JSONObject body = new JSONObject(new String(response.getBody()));
                // A missing code reads as -1 and fails; e.g. {"code":1,"data":{...}} gives the
                // data object, while {"code":0} or a body that is not JSON gives null.
                if (1 == JsonUtils.getValue(body, "code", -1).intValue()) {
                    // getJSONObject throws when data is absent or not an object; the catch then
                    // leaves data null.
                    data = body.getJSONObject("data");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every request is logged under the event name given, whether it succeeded or failed.
        JSONObject stats = new JSONObject();
        try {
            stats.put("success", data != null);
            stats.put("response_code", response.getResponseCode());
            stats.put("exception", response.getException());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.log("debug", event, stats);
        return data;
    }
}
