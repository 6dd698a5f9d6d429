/*
 * Exercises shared helpers. It covers how JsonUtils.getValue coerces values to the default's type,
 * how parseList appends strings and models, and how both service registries return one instance
 * per class. It also tests the HTTP client registered in AdRegistryPrimary under
 * AdMobBannerProvider. That client test covers a 200 from the test server, a posted body recorded
 * as feedback, a 404, a refused connection, and a read timeout whose callback runs on the main
 * looper.
 */
package obnerel.li;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.api.NodeState;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.node.VpnNode;
import com.zalrinex.vpn.node2.ServerNode;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.core.impl.AdMobAdapter;
import obnerel.li.core.intf.FacebookNativeProvider;
import obnerel.li.util.JsonUtils;
import obnerel.li.util.UrlUtils;

import org.json.JSONObject;
import org.junit.Test;

import webapi.WebApiServer;

public class FrameworkTest extends AppTestBase {

    @Test
    public void getValueTakesTheDefaultsType() throws Exception {
        JSONObject json = new JSONObject("{'i': '12', 'l': 5000000000, 'f': 2, 'b': 'true', 's': 7, 'n': null, 'x': 'abc'}");
        // The string '12' becomes an Integer because the default is an int.
        assertEquals(Integer.valueOf(12), JsonUtils.getValue(json, "i", 0));
        // 5000000000 is beyond the int range; the long default makes it a Long.
        assertEquals(Long.valueOf(5000000000L), JsonUtils.getValue(json, "l", 0L));
        assertEquals(Float.valueOf(2f), JsonUtils.getValue(json, "f", 1f));
        assertEquals(Boolean.TRUE, JsonUtils.getValue(json, "b", false));
        // The number 7 becomes "7" because the default is a String.
        assertEquals("7", JsonUtils.getValue(json, "s", ""));
        // 'abc' cannot become an int, so the default 3 comes back.
        assertEquals(Integer.valueOf(3), JsonUtils.getValue(json, "x", 3));
        // A JSON null gives back the default, 4L.
        assertEquals(Long.valueOf(4L), JsonUtils.getValue(json, "n", 4L));
        assertEquals("d", JsonUtils.getValue(json, "missing", "d"));
        // A null object also gives back the default.
        assertEquals(Boolean.TRUE, JsonUtils.getValue(null, "b", true));
    }

    @Test
    public void parseListAppendsStringsAndModels() throws Exception {
        JSONObject json = new JSONObject("{'s': ['a', 'b'], 'm': [{'id': 7, 'name': 'Seven'}, {'id': 8}]}");
        List<String> strings = new ArrayList<>(Arrays.asList("first"));
        JsonUtils.parseList(json, "s", strings, String.class, null, null);
        // A missing key leaves the list unchanged. New items are appended after the existing
        // 'first'.
        JsonUtils.parseList(json, "missing", strings, String.class, null, null);
        assertEquals(Arrays.asList("first", "a", "b"), strings);

        List<ServerNode> nodes = new ArrayList<>();
        JsonUtils.parseList(json, "m", nodes, ServerNode.class, ServerNode.class, VpnNode.class);
        assertEquals(2, nodes.size());
        assertEquals(7, nodes.get(0).getId());
        assertEquals("Seven", nodes.get(0).getName());
        assertEquals(8, nodes.get(1).getId());
        // The second element has no name, and the model reports an empty string rather than null.
        assertEquals("", nodes.get(1).getName());
    }

    @Test
    public void registryGivesOneInstanceToEveryCaller() {
        VpnController manager = (VpnController) ServiceRegistry.getInstance().getService(VpnController.class);
        // A second lookup returns the very same object.
        assertSame(manager, ServiceRegistry.getInstance().getService(VpnController.class));
        // The manager took its switch config from the registry: the same instance.
        assertSame(ServiceRegistry.getInstance().getService(NodeState.class), manager.getState());
        // An entry of two classes gives the instance of the first.
        Object timer = AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class);
        // The object registered for FacebookNativeProvider is an AdMobAdapter.
        assertSame(AdMobAdapter.class, timer.getClass());
        assertSame(timer, AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class));
    }

    @Test
    public void httpClientResults() throws Exception {
        AdMobBannerProvider http = (AdMobBannerProvider) AdRegistryPrimary.getInstance().getService(AdMobBannerProvider.class);
        // Sends no headers and no body. The reply is a 200 whose JSON body has code 1.
        AdMobInterstitialProvider ok = http.request(UrlUtils.buildUrl("/api/v3/config/mango_android"), null, null);
        assertTrue(ok.isSuccess());
        assertEquals(200, ok.getResponseCode());
        assertEquals(1, new JSONObject(new String(ok.getBody(), "UTF-8")).getInt("code"));
        // The third argument is sent as the body, and the server records it in feedbacks.
        assertTrue(http.request(UrlUtils.buildUrl("/api/v3/feedback/mango_android"), null, "hello").isSuccess());
        assertEquals(Arrays.asList("hello"), server.feedbacks());

        AdMobInterstitialProvider missing = http.request(UrlUtils.buildUrl("/nothing"), null, null);
        assertFalse(missing.isSuccess());
        assertEquals(404, missing.getResponseCode());
        // A non-2xx reply still yields a result carrying its status code, with isSuccess false and
        // an exception message set.
        assertNotNull(missing.getException());

        AdMobInterstitialProvider refused = http.request("http://127.0.0.1:" + WebApiServer.findClosedPort() + "/", null, null);
        assertFalse(refused.isSuccess());
        // When no connection is made, the response code is -1 and the body is null.
        assertEquals(-1, refused.getResponseCode());
        assertNull(refused.getBody());
        assertTrue(refused.getException(), refused.getException().contains("ConnectException"));

        // A server that accepts and never answers: the read timeout ends it, the callback on the main thread.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            AdMobInterstitialProvider[] late = new AdMobInterstitialProvider[1];
            http.request("http://127.0.0.1:" + silent.getLocalPort() + "/", null, null, "tag", (url, headers, body, result) -> {
                // The callback asserts that it runs on the main looper rather than on the
                // request's thread.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                late[0] = result;
            }, 1000, 300, false);
            // waitFor must outlast the timeouts passed in the request, so that the late result has
            // been set.
            assertTrue(waitFor(() -> late[0] != null));
            assertFalse(late[0].isSuccess());
            assertTrue(late[0].getException(), late[0].getException().contains("SocketTimeoutException"));
        }
    }
}
