/*
 * Robolectric tests of how the remote config's ad section and switches drive the main screen's
 * native ad and the interstitial that holds back Connect. Each test reads the shared config.json,
 * edits one part of the JSON, and hands the result to the test server through openMain. openMain
 * then waits for the connect hint before any check runs. tapConnect picks a node and taps the
 * action button. connectStarted takes the next entry from the application's queue of started
 * activities and tells whether it launched SSActivity. The connect tests empty that queue before
 * tapping, so only launches caused by the tap are seen.
 */
package com.zalrinex.vpn.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.SSActivity;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.MainActivity;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import obnerel.ads.AdRegistrySecondary;
import obnerel.li.ad.api.AdChannelConfig;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class AdsTest extends AppTestBase {

    /** The web API's config.json, which turns ads on for the main native ad and the connect interstitial. */
    private static JSONObject config() throws Exception {
        // Read anew on every call, so each test can change its copy without touching the others.
        // The relative path resolves against the directory the tests run in.
        return new JSONObject(new String(Files.readAllBytes(new File("stubs/host/webapi/data/config.json").toPath()), "UTF-8"));
    }

    /**
     * The config is set before the activity is built, so the activity's loading sees it. The
     * connect hint appears once loading is done, and the assertTrue fails the test if it never
     * appears.
     */
    private MainActivity openMain(JSONObject config) throws Exception {
        server.setData("config.json", config.toString());
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView hint = main.findViewById(R.id.tv_hint);
        assertTrue(waitFor(() -> main.getString(R.string.connect_hint).contentEquals(hint.getText())));
        return main;
    }

    /** Picks a real node, so that connect starts the profile at once (no ping round), and taps Connect. */
    private static void tapConnect(MainActivity main) {
        ConnectionManager nodes = (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
        // getNodes() must hold at least two entries here, or get(1) throws.
        nodes.setCurrentNode(nodes.getNodes().get(1));
        main.findViewById(R.id.ll_action).performClick();
    }

    /**
     * Consumes one entry of the started-activity queue, so two calls look at two different
     * launches. Null means nothing was launched since the queue was last emptied.
     */
    private static boolean connectStarted(ShadowApplication app) {
        Intent intent = app.getNextStartedActivity();
        // Only a launch of SSActivity counts; any other activity at the head of the queue makes
        // this false.
        return intent != null && SSActivity.class.getName().equals(intent.getComponent().getClassName());
    }

    @Test
    public void mainScreenShowsNativeAdInPlaceOfLogo() throws Exception {
        JSONObject config = config();
        // The main banner shares the frame and would take the native ad's place.
        config.getJSONObject("ad").remove("android_mango_banner_main");
        MainActivity main = openMain(config);
        FrameLayout frame = main.findViewById(R.id.fl_ad);
        // Exactly one child means the native ad view was put into the frame. The logo is made
        // INVISIBLE rather than GONE, so it still takes up its space in the layout.
        assertTrue(waitFor(() -> frame.getChildCount() == 1));
        assertEquals(View.INVISIBLE, main.findViewById(R.id.iv_logo).getVisibility());
        String title = ((TextView) frame.findViewById(R.id.native_ad_title)).getText().toString();
        // The title is passed as the failure message, so a mismatch prints it. It must end with
        // the placement's facebook_id, which ties the shown ad to the android_mango_native_main
        // placement.
        assertTrue(title, title.endsWith(config.getJSONObject("ad").getJSONObject("android_mango_native_main").getString("facebook_id")));
    }

    @Test
    public void connectWaitsForInterstitialWithinConnectWaitTime() throws Exception {
        JSONObject config = config();
        // The connect interstitial is limited to the connect scene. The first value entry's
        // connect_wait_time becomes 9000 ms, the delay the scheduled timer is checked against
        // below.
        config.getJSONObject("ad").getJSONObject("android_mango_interstitial_connect").getJSONArray("request_scene_country")
                .getJSONObject(0).put("request_scene", new JSONArray().put("connect"));
        config.getJSONObject("value").getJSONArray("value_country").getJSONObject(0).getJSONObject("value").put("connect_wait_time", 9000);
        MainActivity main = openMain(config);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Empties the queue of activities started while loading.
        while (app.getNextStartedActivity() != null) { }

        tapConnect(main);
        // Right after the tap nothing is launched, because connecting waits for the interstitial.
        assertNull(app.getNextStartedActivity());
        // The timer that connects without the ad is the last task, due after connect_wait_time.
        assertEquals(SystemClock.uptimeMillis() + 9000, shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis());
        // The ad answers now: it connects and stops the timer, so nothing connects a second time.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(connectStarted(app));
        // Ten seconds of tasks pass the 9000 ms mark, so the timer would have fired by now had it
        // still been pending. The null below shows that no second SSActivity launch happened.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(app.getNextStartedActivity());
    }

    @Test
    public void adEnableOffRequestsAndShowsNoAd() throws Exception {
        JSONObject config = config();
        // Turning ad_enable off in the first switch entry is the only change from the shared
        // config.
        config.getJSONObject("switch").getJSONArray("switch_country").getJSONObject(0).getJSONObject("switch").put("ad_enable", false);
        MainActivity main = openMain(config);
        // Runs pending main-thread tasks, so any ad load would already have taken place before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        VpnController remote = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        AdChannelConfig ads = (AdChannelConfig) AdRegistrySecondary.getInstance().getService(AdChannelConfig.class);
        assertEquals(0, ((FrameLayout) main.findViewById(R.id.fl_ad)).getChildCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_logo).getVisibility());
        // The count for the connect placement is read through the registry's AdChannelConfig and
        // must be zero.
        assertEquals(0, ads.interstitialCount(remote.getAdConfig("android_mango_interstitial_connect")));

        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedActivity() != null) { }
        tapConnect(main);
        // With ads off, the tap launches SSActivity at once instead of waiting for an
        // interstitial.
        assertTrue(connectStarted(app));
    }
}
