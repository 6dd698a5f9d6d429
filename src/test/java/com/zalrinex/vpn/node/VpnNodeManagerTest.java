/*
 * Tests how ConnectionManager loads, pings and ranks nodes against the test web server, and
 * supplies helpers that the screen tests import. NODES builds five nodes, three of which answer
 * pings. openMain opens the main screen, started pulls the next started intent of one activity
 * type, and awaitPings waits on the server's ping log. The tests cover ranking after a round, a
 * list holding only the auto entry, connecting with the auto node mid-round, and keeping the
 * picked country across a reload.
 */
package com.zalrinex.vpn.node;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.SSActivity;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.MainActivity;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.node2.ServerNode;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import webapi.WebApiServer;

public class VpnNodeManagerTest extends AppTestBase {
    /**
     * Unsorted nodes. Ping latency is the real clock's (see awaitPings), so the scores (latency +
     * 2.0 x node_connect_count from config.json, +500 for a negative weight) lie far apart:
     * GB ~200 < DE ~500 < US ~800. Without the +500 DE would be first, without the metrics'
     * weights US (400) would come before DE. FR and SG don't answer; SG has the higher weight.
     */
    public static final String NODES = "{\"node\":{\"vip\":[" + node(1, "US", "United States", 5, 400, true) + ","
            + node(2, "GB", "United Kingdom", 1, 100, true) + "," + node(3, "DE", "Germany", -1, 0, true) + ","
            + node(4, "FR", "France", 2, 0, false) + "," + node(5, "SG", "Singapore", 9, 0, false) + "]}}";

    private static String node(int id, String country, String name, int weight, int count, boolean ping) {
        // String.format fills the fields in order, and %b renders the ping flag as JSON true or
        // false.
        return String.format("{\"id\":%d,\"country\":\"%s\",\"name\":\"%s\",\"ip\":\"\",\"weight\":%d,\"node_connect_count\":%d,"
                + "\"ssr_remote_port\":8388,\"ssr_password\":\"pass-%s\",\"ping_port\":0,\"ping\":%b}", id, country, name, weight, count, country, ping);
    }

    /** Opens the main screen as the app starts it and waits until it offers Connect. */
    public static ActivityController<MainActivity> openMain() throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TextView state = main.get().findViewById(R.id.tv_state);
        String connect = main.get().getString(R.string.connect);
        // The check fails with a message rather than return a controller whose screen is not
        // ready.
        assertTrue("main screen ready", waitFor(() -> connect.contentEquals(state.getText())));
        return main;
    }

    public static ConnectionManager manager() {
        return (ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class);
    }

    /** The next activity of that type the app asked the host to start, or null. */
    public static Intent started(Class<?> type) {
        // Intents are drained in order, and those of other types are consumed along the way, so a
        // later call cannot see them.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (intent.getComponent() != null && type.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * Waits, without running the main looper, until the stand-in has answered the given total of
     * pings: the round's callbacks then run together and their real-clock latencies differ by a
     * few ms, not by the hundreds that delivery spread over several idles can give.
     */
    public static void awaitPings(WebApiServer server, int total) throws InterruptedException {
        // Counts every request ending in /ping that the server has logged so far, so total is
        // cumulative across rounds. The loop gives up after 200 × 20 ms, about 4 s, without
        // failing.
        for (int i = 0; i < 200 && server.requests().stream().filter(r -> r.endsWith("/ping")).count() < total; i++) {
            Thread.sleep(20);
        }
        // A fixed 300 ms after the count is reached gives the answered pings time to return before
        // the caller lets the looper run.
        Thread.sleep(300);
    }

    private static List<Integer> ids(List<ServerNode> nodes) {
        List<Integer> ids = new ArrayList<>();
        for (ServerNode node : nodes) {
            ids.add(node.getId());
        }
        return ids;
    }

    @Test
    public void pingRoundRanksByScoreThenUnpingedByWeight() throws Exception {
        server.setData("nodes.json", NODES);
        openMain();
        ConnectionManager manager = manager();
        // Before any round, the auto node 4096 comes first and then ids 1 to 5 in file order.
        assertEquals(Arrays.asList(4096, 1, 2, 3, 4, 5), ids(manager.getNodes()));

        assertTrue(manager.pingNodes());
        awaitPings(server, 3);
        // Worked ranking: GB scores about 0 + 2.0 × 100 = 200, DE about 0 + 500 = 500 for its
        // weight of -1, and US about 2.0 × 400 = 800. Of the nodes that do not answer, SG with
        // weight 9 comes before FR with weight 2.
        List<Integer> ranked = Arrays.asList(4096, 2, 3, 1, 5, 4);
        waitFor(() -> ranked.equals(ids(manager.getNodes())));
        assertEquals(ranked, ids(manager.getNodes()));
    }

    @Test
    public void listOfOnlyTheAutoNodeEndsItsRoundAtOnce() throws Exception {
        server.setData("nodes.json", "{\"node\":{\"vip\":[]}}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectionManager manager = manager();
        assertTrue(waitFor(() -> manager.getNodes().size() == 1));
        // With only the auto entry to ping, no round starts and pingNodes returns false.
        assertFalse(manager.pingNodes());

        server.setData("nodes.json", NODES);
        assertTrue(manager.loadNodes(main));
        // Six entries means the auto entry plus the five nodes in NODES.
        assertTrue(waitFor(() -> manager.getNodes().size() == 6));
        assertTrue(manager.pingNodes());
    }

    @Test
    public void autoNodeDuringRoundTakesIndexOneAndRefreshKeepsPickedCountry() throws Exception {
        server.setData("nodes.json", NODES);
        MainActivity main = openMain().get();
        ConnectionManager manager = manager();
        ServerNode auto = manager.getCurrentNode();
        assertEquals(4096, auto.getId());

        // A round is running, so connecting with the auto node can't start one: index 1 at once.
        assertTrue(manager.pingNodes());
        // A second call while a round is running starts nothing and returns false.
        assertFalse(manager.pingNodes());
        assertTrue(manager.connect(auto));
        Intent intent = started(SSActivity.class);
        // serverId 1 is the first node in file order, US, because the round has not reordered the
        // list yet.
        assertEquals(1, ((ServerConfig) intent.getSerializableExtra("profile")).serverId);
        awaitPings(server, 3);
        // Waits for the round to end, which puts FR, id 4, last at index 5.
        waitFor(() -> manager.getNodes().get(5).getId() == 4);

        ServerNode gb = manager.getNodes().stream().filter(n -> "GB".equals(n.getCountryCode())).findFirst().get();
        manager.setCurrentNode(gb);
        assertTrue(manager.loadNodes(main));
        assertTrue(waitFor(() -> manager.getNodes().size() == 6));
        ServerNode current = manager.getCurrentNode();
        // The reload replaces the node objects. The current node is a new instance, yet it keeps
        // the country GB and is part of the new list.
        assertNotSame(gb, current);
        assertEquals("GB", current.getCountryCode());
        assertTrue(manager.getNodes().contains(current));
    }
}
