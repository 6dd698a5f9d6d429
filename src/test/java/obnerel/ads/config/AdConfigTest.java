/*
 * Checks AdConfig parsing against country rules. parse sets the default Locale to the given
 * country before parsing, so each rule's entries are chosen by that locale's country. The After
 * method restores the locale captured when the test instance was made. One test covers request
 * scenes, show scenes, channels and cache count. The other covers per-channel ids, priorities,
 * retry counts, banner sizes and shown counts, and equality by placement id.
 */
package obnerel.ads.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zalrinex.vpn.AppTestBase;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

public class AdConfigTest extends AppTestBase {
    /** Default entries add and go on, the first entry naming the country adds and stops. */
    private static final String COUNTRIES = "{'type': 'banner', 'cache_count': 2, 'request_scene_country': ["
            + "{'country': ['default'], 'request_scene': ['a']}, {'country': ['US'], 'request_scene': ['b']},"
            + "{'country': ['US'], 'request_scene': ['x']}, {'country': ['default', 'IN'], 'request_scene': ['c']}],"
            + "'show_scene_country': [{'country': ['IN'], 'show_scene': ['d']}, {'country': ['default'], 'show_scene': ['e']}],"
            + "'channel_country': [{'country': ['US'], 'channel': ['facebook']}, {'country': ['default'], 'channel': ['admob']}],"
            + "'facebook_id': 'fb', 'facebook_retry_count': 3, 'facebook_banner_size': 'BANNER_90',"
            + "'admob_id': 'am', 'admob_banner_size': 'LEADERBOARD'}";
    /**
     * This is captured when the test instance is made, before any parse changes the default.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(this.locale);
    }

    private static AdConfig parse(String country, String json) throws Exception {
        // Only the country comes from the argument; the language is always en.
        Locale.setDefault(new Locale("en", country));
        AdConfig config = new AdConfig();
        config.parse(new JSONObject(json));
        return config;
    }

    @Test
    public void countryRulesDecideScenesAndChannels() throws Exception {
        AdConfig us = parse("US", COUNTRIES);
        // For US, the default entry adds 'a' and goes on, then the first US entry adds 'b' and
        // stops. The later US entry 'x' and the default/IN entry 'c' are therefore never reached,
        // and an empty scene name is false.
        assertTrue(us.isInRequestScene("a") && us.isInRequestScene("b"));
        assertFalse(us.isInRequestScene("x") || us.isInRequestScene("c") || us.isInRequestScene(""));
        // The IN entry does not match US, so the default entry's 'e' applies.
        assertTrue(us.isInShowScene("e") && !us.isInShowScene("d"));
        assertEquals(Arrays.asList("facebook"), us.getChannels());

        AdConfig in = parse("IN", COUNTRIES);
        // For IN, 'a' comes from the first default entry, both US entries are skipped, and 'c'
        // comes from the entry naming IN, which stops the walk.
        assertTrue(in.isInRequestScene("a") && in.isInRequestScene("c") && !in.isInRequestScene("b"));
        // The IN entry matches first and stops, so the default entry's 'e' is never added.
        assertTrue(in.isInShowScene("d") && !in.isInShowScene("e"));
        assertEquals(Arrays.asList("admob"), in.getChannels());

        AdConfig none = parse("FR", "{'type': 'native'}");
        assertFalse(none.isInRequestScene("a") || none.isInShowScene("e") || none.hasAnyAdId());
        // A config without cache_count reports 1, while the US config reads 2 from the JSON.
        assertEquals(1, none.getCacheCount());
        assertEquals(2, us.getCacheCount());
    }

    @Test
    public void channelRulesOnlyForListedChannels() throws Exception {
        // initAds runs once before parsing; the channel id checks below test only that the id ends
        // with the configured value.
        new AdConfig().initAds("app");
        AdConfig us = parse("US", COUNTRIES);
        assertTrue(us.hasAnyAdId() && us.isChannelReady("facebook"));
        assertFalse(us.isChannelReady("admob"));
        assertTrue(us.getChannelId("facebook").endsWith("fb"));
        assertNull(us.getChannelId("admob"));
        // Priorities exist only for the channels listed for the country, so facebook gets [1000]
        // for US and admob gets null.
        assertEquals(Arrays.asList(1000), us.getPriorities("facebook"));
        assertNull(us.getPriorities("admob"));
        assertEquals(3, us.getRetryCount("facebook"));
        // admob is not listed for US, so its retry count is 0, and setShownCount below leaves its
        // shown count at 0.
        assertEquals(0, us.getRetryCount("admob"));
        assertSame(com.facebook.ads.AdSize.BANNER_HEIGHT_90, us.getBannerSize("facebook"));
        us.setShownCount("facebook", 4);
        us.setShownCount("admob", 4);
        assertEquals(4, us.getShownCount("facebook"));
        assertEquals(0, us.getShownCount("admob"));

        AdConfig in = parse("IN", COUNTRIES);
        assertTrue(in.isChannelReady("admob") && !in.isChannelReady("facebook"));
        assertEquals(Arrays.asList(2), in.getPriorities("admob"));
        // The JSON holds no admob retry count, yet admob reports 1 for IN.
        assertEquals(1, in.getRetryCount("admob"));
        assertSame(com.google.android.gms.ads.AdSize.LEADERBOARD, in.getBannerSize("admob"));

        // Placements are one config when they share a non-empty placement id.
        assertNotEquals(us, in);
        us.setPlacementId("p");
        in.setPlacementId("p");
        assertEquals(us, in);
        assertEquals(us.hashCode(), in.hashCode());
    }
}
