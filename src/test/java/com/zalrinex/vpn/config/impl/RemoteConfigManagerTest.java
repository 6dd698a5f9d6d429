/*
 * Tests of the config manager behind VpnController. They cover its defaults before any config, how
 * the switch, value and ad sections are chosen by the default locale's country, and how a fetched
 * config is cached and reused. manager() clears ServiceRegistry's static instance by reflection,
 * so each call gets a new manager as at app start. It also adds a listener whose callbacks write
 * into the shared result and answered fields. fetch calls loadConfig, polls answered and returns
 * the success flag from onConfigLoaded. Tests change Locale.getDefault, and restoreLocale puts it
 * back after each test.
 */
package com.zalrinex.vpn.config.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.api.NodeMetrics;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.api.VpnStateListener;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Locale;

import obnerel.li.util.UrlUtils;

import org.junit.After;
import org.junit.Test;
import webapi.WebApiServer;

public class RemoteConfigManagerTest extends AppTestBase {
    /**
     * Single-quoted JSON, which org.json's parser accepts. The switch list has a default entry, a
     * US/GB entry and a second default entry. The value list has an IN entry and a default entry
     * whose stop_wait_time is a string and so cannot be read as a number. The native placement
     * lists one channel for default and one for IN.
     */
    private static final String CONFIG = "{'switch': {'switch_country': ["
            + "{'country': ['default'], 'switch': {'vpn_enable': false, 'rate_enable': true}},"
            + "{'country': ['US', 'GB'], 'switch': {'ad_enable': true}},"
            + "{'country': ['default'], 'switch': {'guide_rate_enable': true}}]},"
            + "'value': {'value_country': ["
            + "{'country': ['IN'], 'value': {'connect_wait_time': 7000, 'connect_ping_time_weight': 2}},"
            + "{'country': ['default'], 'value': {'stop_wait_time': 'soon', 'booster_duration_time': 9000}}]},"
            + "'ad': {'admob_app_id': 'app', 'android_mango_native_main': {'type': 'native', 'channel_country': ["
            + "{'country': ['default'], 'channel': ['facebook']}, {'country': ['IN'], 'channel': ['admob']}]}}}";
    /**
     * Captured when the test instance is created, before any test changes the default locale.
     */
    private final Locale locale = Locale.getDefault();
    /**
     * Index 0 is set by onStarted; index 1 holds the success flag of the latest onConfigLoaded.
     */
    private final boolean[] result = new boolean[2];
    /**
     * Set by onConfigLoaded. fetch clears it before each request, so the wait reacts only to the
     * new answer.
     */
    private boolean answered;

    @After
    public void restoreLocale() {
        Locale.setDefault(this.locale);
    }

    /** The manager of a fresh start, listened to. */
    private VpnController manager() throws Exception {
        Field instance = ServiceRegistry.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the singleton makes getInstance build a new registry, and with it a manager that
        // has loaded nothing yet.
        instance.set(null, null);
        // Only the started flag is reset here; fetch takes care of the answer flag.
        this.result[0] = false;
        VpnController manager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        manager.addListener(new VpnStateListener() {
            @Override
            public void onStarted() {
                result[0] = true;
            }

            @Override
            public void onConfigLoaded(boolean success) {
                answered = true;
                result[1] = success;
            }
        });
        return manager;
    }

    private boolean fetch(VpnController manager) throws Exception {
        this.answered = false;
        manager.loadConfig();
        // Fails the test if no answer arrives within waitFor's limit, instead of returning a stale
        // flag.
        assertTrue(waitFor(() -> this.answered));
        return this.result[1];
    }

    @Test
    public void defaultsBeforeAnyConfig() throws Exception {
        VpnController manager = manager();
        NodeState state = manager.getState();
        NodeMetrics metrics = manager.getMetrics();
        // The state is the very object the registry hands out for NodeState, so other services see
        // the same switches.
        assertSame(ServiceRegistry.getInstance().getService(NodeState.class), state);
        assertTrue(state.isVpnEnabled());
        assertFalse(state.isRateEnabled() || state.isGuideRateEnabled() || state.isAdEnabled() || state.isVpnRequestAdEnabled());
        // These defaults come back in the later tests whenever a config leaves a key out or holds
        // an unreadable value. For example, the connect ad timeout stays 15000.
        assertArrayEquals(new long[]{15000, 5000, 0, 0, 300000, 15000}, new long[]{metrics.getConnectAdTimeout(), metrics.getDisconnectAdTimeout(),
                metrics.getAutoDisconnectInterval(), metrics.getAutoDisconnectFactor(), metrics.getBoosterInterval(), metrics.getBoosterCircleDuration()});
        assertTrue(metrics.getLatencyWeight() == 1.0f && metrics.getConnectCountWeight() == 1.0f);
        // Without a config no placement exists, so the lookup gives null.
        assertNull(manager.getAdConfig("android_mango_native_main"));
    }

    @Test
    public void sectionsFollowTheCountry() throws Exception {
        server.setData("config.json", CONFIG);
        // GB matches the US/GB switch entry but none of the value entries.
        Locale.setDefault(new Locale("en", "GB"));
        VpnController manager = manager();
        assertTrue(fetch(manager));
        // A country entry stops the scan; the default entry before it counts no more.
        NodeState state = manager.getState();
        assertTrue(state.isAdEnabled() && state.isVpnEnabled());
        // rate_enable true came from the first default entry, so its absence confirms that entry
        // was not applied.
        assertFalse(state.isRateEnabled() || state.isGuideRateEnabled());
        // No country entry matches: the last default entry, unreadable values keeping their defaults.
        NodeMetrics metrics = manager.getMetrics();
        // The 7000 in the IN entry does not apply to GB, so the timeout stays 15000. The last
        // default entry supplies the booster circle duration of 9000.
        assertEquals(15000, metrics.getConnectAdTimeout());
        assertEquals(5000, metrics.getDisconnectAdTimeout());
        assertEquals(9000, metrics.getBoosterCircleDuration());
        assertEquals(Arrays.asList("facebook"), manager.getAdConfig("android_mango_native_main").getChannels());

        // For IN no switch entry matches, so the last default entry applies, giving guide rate on
        // and rate off. The IN value entry matches and stops the scan, so it sets the timeout to
        // 7000 and the latency weight to 2, while the booster duration keeps its default of 15000.
        Locale.setDefault(new Locale("hi", "IN"));
        manager = manager();
        assertTrue(fetch(manager));
        state = manager.getState();
        assertTrue(state.isGuideRateEnabled() && !state.isRateEnabled() && state.isVpnEnabled());
        metrics = manager.getMetrics();
        assertEquals(7000, metrics.getConnectAdTimeout());
        assertEquals(2.0f, metrics.getLatencyWeight(), 0);
        assertEquals(15000, metrics.getBoosterCircleDuration());
        // Channel lists do not stop at the first match: the default channel comes first, then the
        // IN one is added.
        assertEquals(Arrays.asList("facebook", "admob"), manager.getAdConfig("android_mango_native_main").getChannels());
    }

    @Test
    public void cachedConfigAppliedAtNextStartAndKeptOnFailedFetch() throws Exception {
        Locale.setDefault(new Locale("hi", "IN"));
        server.setData("config.json", CONFIG);
        // A successful fetch for IN is what leaves a cached copy for the next manager.
        assertTrue(fetch(manager()));

        // The next start reads config.dat while no placement is loaded.
        VpnController manager = manager();
        // Before start() the new manager still reports the default of 15000.
        assertEquals(15000, manager.getMetrics().getConnectAdTimeout());
        manager.start();
        assertTrue(waitFor(() -> this.result[0]));
        // Once onStarted has fired, the cached IN value of 7000 is in force.
        assertEquals(7000, manager.getMetrics().getConnectAdTimeout());
        assertNotNull(manager.getAdConfig("android_mango_native_main"));

        // An answer without code 1, then a refused connection: nothing changes, and the cache stays.
        server.setAnswer("/api/v3/config/mango_android", "{'code': 0, 'data': {'value': {'value_country': "
                + "[{'country': ['default'], 'value': {'connect_wait_time': 1}}]}}}");
        // A code of 0 makes the fetch report failure, and its connect_wait_time of 1 is never
        // applied.
        assertFalse(fetch(manager));
        // Points the base URL at the port findClosedPort returns, so the next fetch fails when
        // connecting.
        UrlUtils.setBaseUrl("http://127.0.0.1:" + WebApiServer.findClosedPort());
        assertFalse(fetch(manager));
        assertEquals(7000, manager.getMetrics().getConnectAdTimeout());
        // A newly started manager still reads 7000, so neither failed fetch replaced the cached
        // config.
        VpnController next = manager();
        next.start();
        assertTrue(waitFor(() -> this.result[0]));
        assertEquals(7000, next.getMetrics().getConnectAdTimeout());
    }
}
