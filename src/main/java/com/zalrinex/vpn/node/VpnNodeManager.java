/*
 * Keeps the VPN server nodes fetched from the server and the selected node, and hands a chosen
 * node to the proxy service to connect. loadNodes fills the list asynchronously and puts an
 * auto-selection entry with id 4096 at index 0. pingNodes times an HTTP ping to every real node;
 * when the last reply arrives, sortNodes reorders the list by latency and connect count.
 * Connecting to the auto entry defers the start until that round ends and then uses index 1, the
 * best real node. The flags fetching, pinging and pendingStart, together with pendingPingCount,
 * coordinate these async callbacks, and proxy-service events are forwarded to this manager's
 * ConnectionListeners.
 */
package com.zalrinex.vpn.node;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.shadowsocks.service.MessageListener;
import com.zalrinex.shadowsocks.service.ProxyController;
import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.node2.ConnectionListener;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.node2.ServerNode;
import com.zalrinex.vpn.api.NodeMetrics;
import com.zalrinex.vpn.api.VpnController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.admob.intf.AdMobBannerProvider;
import obnerel.li.admob.intf.AdMobInterstitialProvider;
import obnerel.li.core.impl.BaseObservable;
import obnerel.li.core.intf.FacebookBannerProvider;
import obnerel.li.network.api.RequestCallback;
import obnerel.li.util.EventLogger;
import obnerel.li.util.JsonUtils;
import obnerel.li.util.UrlUtils;

public class VpnNodeManager extends BaseObservable<ConnectionListener> implements ConnectionManager {
    private Context context = null;
    private boolean ready = false;
    private FacebookBannerProvider executor = null;
    /**
     * Both fields come from AdRegistryPrimary in initialize. httpClient's request method carries
     * both the node-list fetch and every ping.
     */
    private AdMobBannerProvider httpClient = null;
    /**
     * Created empty once and then reused. loadNodes clears it in place, so a caller holding the
     * getNodes reference sees both the reload and the later sort.
     */
    private List<ServerNode> nodes = null;
    private ProxyController shadowsocksService = null;
    private MessageListener shadowsocksListener = null;
    /**
     * getCurrentNode lazily sets this to index 0. After each successful load, syncSelectedNode
     * rebinds it to a node from the new list.
     */
    private ServerNode selectedNode = null;
    private boolean fetching = false;
    private boolean pinging = false;
    /**
     * Counts pings whose callback is still due. onPingFinished decrements it, and only the call
     * that brings it to 0 finishes the round.
     */
    private int pendingPingCount = 0;
    /**
     * Set when connect targets the auto entry and a ping round starts. onPingFinished then starts
     * the best node instead of sending onNodesPinged.
     */
    private boolean pendingStart = false;

    public VpnNodeManager() {
        this.context = ServiceRegistry.getContext();

        // initialize calls addListener on the proxy service right away, so that service must
        // already be registered when the manager is built.
        initialize();
    }

    private void initialize() {
        this.executor = (FacebookBannerProvider) AdRegistryPrimary.getInstance().getService(FacebookBannerProvider.class);
        this.httpClient = (AdMobBannerProvider) AdRegistryPrimary.getInstance().getService(AdMobBannerProvider.class);
        this.nodes = new ArrayList<>();
        this.shadowsocksService = (ProxyController) AppContext.getInstance().getService(ProxyController.class);
        // Relays every proxy state change and event to this manager's listeners, so they observe
        // the connection only through ConnectionManager.
        this.shadowsocksListener = new MessageListener() {
            @Override
            public void onStateChanged(int state, String message) {
                for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
                    listener.onStateChanged(state, message);
                }
            }

            @Override
            public void onEvent(String name, String message) {
                for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
                    listener.onEvent(name, message);
                }
            }
        };
        this.shadowsocksService.addListener(this.shadowsocksListener);
    }

    @Override
    public boolean loadNodes(Activity activity) {
        // A call during a fetch returns false without sending a request, and so does a null
        // activity. Otherwise the activity is not used.
        if (activity == null || this.fetching) {
            return false;
        }

        // The list is emptied before the request. Until the response arrives, getNodes returns an
        // empty list and pingNodes refuses to run.
        this.nodes.clear();

        this.fetching = true;
        this.httpClient.request(UrlUtils.buildUrl("/api/v3/vpn_node/mango_android"), null, null, null, new RequestCallback() {
            @Override
            public void onResponse(String requestUrl, Map<String, String> headers, Object body, AdMobInterstitialProvider response) {
                // Stays -1 unless the body parses and holds a "code". Only the value 1 counts as
                // success.
                int code = -1;
                // On failure the stats are logged and onNodesLoaded(false) is sent; the node list
                // stays empty.
                if (response == null || !response.isSuccess() || response.getBody() == null) {
                    JSONObject stats = new JSONObject();
                    try {
                        stats.put("success", false);
                        stats.put("response_code", response == null ? -1 : response.getResponseCode());
                        stats.put("exception", response == null ? null : response.getException());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EventLogger.log("debug", "request_vpn_node", stats);

                    VpnNodeManager.this.fetching = false;
                    for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
                        listener.onNodesLoaded(false);
                    }
                    return;
                }

                // A failure at any step sets json to null; code keeps any value already read.
                JSONObject json = null;
                try {
                    json = new JSONObject(new String(response.getBody()));
                    code = JsonUtils.getValue(json, "code", -1);
                    json = json.getJSONObject("data");
                } catch (Exception e) {
                    e.printStackTrace();
                    json = null;
                }

                if (1 == code) {
                    try {
                        // Real nodes come from the "vip" list under data.node.
                        JsonUtils.parseList(json.getJSONObject("node"), "vip", VpnNodeManager.this.nodes, ServerNode.class, ServerNode.class, VpnNode.class);

                        // placeholder entry for automatic node selection
                        VpnNode autoNode = (VpnNode) ServiceRegistry.getInstance().getService(ServerNode.class);
                        // The id 1 << 12 (4096) marks the auto node in syncSelectedNode,
                        // connect, pingNodes and the comparator, so real nodes must not
                        // use it.
                        autoNode.setNodeId(1 << 12);
                        autoNode.setName("vpn_auto_node");
                        autoNode.setIp("vpn_auto_node");

                        // With the auto entry at index 0, getCurrentNode's default and
                        // setCurrentNode(null) both pick auto selection, and index 1 holds the
                        // first real node.
                        VpnNodeManager.this.nodes.add(0, autoNode);

                        // Runs after the new list is complete, so the previous selection is
                        // matched against the new nodes.
                        VpnNodeManager.this.syncSelectedNode();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Reached whether or not parsing succeeded, so each successful HTTP response is
                // logged once.
                JSONObject stats = new JSONObject();
                try {
                    stats.put("success", response.isSuccess());
                    stats.put("response_code", response.getResponseCode());
                    stats.put("exception", response.getException());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EventLogger.log("debug", "request_vpn_node", stats);

                // fetching is cleared before the listeners run, so a listener can call loadNodes
                // again from onNodesLoaded.
                VpnNodeManager.this.fetching = false;
                for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
                    // Success is reported whenever code was 1, regardless of what the parse inside
                    // that branch produced.
                    listener.onNodesLoaded((1 == code));
                }
            }
        });
        return true;
    }

    @Override
    public ServerNode getCurrentNode() {
        // An existing selection wins even if it is not in the current list.
        if (null != this.selectedNode) {
            return this.selectedNode;
        }

        if (this.nodes.isEmpty()) {
            return null;
        }

        // Defaults to index 0, which is the auto entry after a successful load, and caches it.
        this.selectedNode = this.nodes.get(0);

        return this.selectedNode;
    }

    @Override
    public void setCurrentNode(ServerNode node) {
        // A null node resets the selection to index 0, or leaves it unchanged when the list is
        // empty.
        if (null == node) {
            if (!this.nodes.isEmpty()) {
                this.selectedNode = this.nodes.get(0);
            }
        }
        else {
            this.selectedNode = node;
        }
    }

    private void syncSelectedNode() {
        // There is nothing to rebind with no selection or with the auto entry, which keeps its
        // special id across loads.
        if (null == this.selectedNode || (1 << 12) == this.selectedNode.getId()) {
            return;
        }

        for (ServerNode node : this.nodes) {
            if (null == node) {
                continue;
            }

            // Matches by country code only, taking the first node in list order. For example, if
            // the old selection had "DE" and two new nodes share it, the earlier one wins. With no
            // match, the old object stays selected.
            if (!TextUtils.isEmpty(node.getCountryCode()) && node.getCountryCode().equals(this.selectedNode.getCountryCode())) {
                this.selectedNode = node;
                break;
            }
        }
    }

    @Override
    public List<ServerNode> getNodes() {
        return this.nodes;
    }

    @Override
    public int getState() {
        // Reports the proxy service's state rather than any flag kept here.
        return this.shadowsocksService.getState();
    }

    @Override
    public boolean connect(ServerNode node) {
        if (null == node) {
            return false;
        }

        // The auto entry is never started itself. If a ping round starts, pendingStart defers the
        // connection to onPingFinished, and true only means the round began. If pingNodes returns
        // false, for example because a round is already running, index 1 is started at once in
        // whatever order the list has then.
        if ((1 << 12) == node.getId()) {
            if (!this.pingNodes()) {
                return this.startVpn(this.getSecondNode());
            }

            this.pendingStart = true;
            return true;
        }

        return this.startVpn(node);
    }

    private boolean startVpn(ServerNode node) {
        if (null == node) {
            return false;
        }

        // Copies the node's address and credentials into a new ServerConfig. The auto-disconnect
        // settings are added only when the VpnController has metrics, and applyProfile's result is
        // returned.
        ServerConfig config = new ServerConfig();
        config.serverId = node.getId();
        config.countryCode = node.getCountryCode();
        config.serverName = node.getName();
        config.ip = node.getIp();
        config.remotePort = node.getRemotePort();
        config.password = node.getPassword();
        config.encryptMethod = node.getCipher();
        config.socksPort = node.getLocalPort();

        NodeMetrics metrics = ((VpnController) ServiceRegistry.getInstance().getService(VpnController.class)).getMetrics();
        if (null != metrics) {
            config.autoDisconnectInterval = metrics.getAutoDisconnectInterval();
            config.autoDisconnectFactor = metrics.getAutoDisconnectFactor();
        }

        return this.shadowsocksService.applyProfile(config);
    }

    @Override
    public boolean disconnect() {
        // Returns true whatever the proxy service's outcome.
        this.shadowsocksService.disconnect();
        return true;
    }

    private ServerNode getSecondNode() {
        // With only the auto entry, or an empty list, there is no real node to start.
        if (this.nodes.size() <= 1) {
            return null;
        }

        return this.nodes.get(1);
    }

    @Override
    public boolean pingNodes() {
        // Only one round runs at a time. An empty list, as during a fetch, is refused too.
        if (this.pinging || this.nodes.isEmpty()) {
            return false;
        }

        this.pinging = true;
        // The counter restarts at 0 for each round. Latencies are not reset, so a node whose ping
        // fails keeps its previous value.
        this.pendingPingCount = 0;
        for (ServerNode node: this.nodes) {
            if (null == node) {
                continue;
            }

            if ((1 << 12) == node.getId()) {
                continue;
            }

            // pingNode returns true for every non-null node, so the count equals the number of
            // real nodes pinged. For example, a list holding the auto entry plus 5 nodes gives 5.
            if (this.pingNode(node)) {
                this.pendingPingCount += 1;
            }
        }

        // With no real node to ping no callback will end the round, so it ends here.
        this.pinging = (this.pendingPingCount > 0);
        return this.pinging;
    }

    /**
     * Only the last outstanding ping continues. It sorts, then starts the deferred auto connection
     * on the best real node (index 1 after sorting), or else reports onNodesPinged.
     */
    private void onPingFinished() {
        // Each ping callback, on success or failure, calls this once, so the count reaches 0 when
        // every reply is in.
        this.pendingPingCount -= 1;
        if (this.pendingPingCount > 0) {
            return;
        }

        this.pinging = false;

        // Sorting puts the lowest-scoring pinged node at index 1, which the deferred start then
        // picks.
        sortNodes();

        if (pendingStart) {
            pendingStart = false;
            if (!this.startVpn(this.getSecondNode())) {
                for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
                    // Listeners learn of the failure through the same onStateChanged path used for
                    // proxy-service states.
                    listener.onStateChanged(4099, "Failed to start VPN service, You might need to reboot your device");
                }
            }
            // A deferred start ends the round without onNodesPinged.
            return;
        }

        for (ConnectionListener listener : VpnNodeManager.this.getListeners()) {
            listener.onNodesPinged();
        }
    }

    private boolean pingNode(final ServerNode node) {
        if (null == node) {
            return false;
        }

        // Wall-clock start time; the callback subtracts it to get the round trip.
        final long startTime = System.currentTimeMillis();
        // The URL is formatted with Locale.ENGLISH, so the port is written in ASCII digits.
        this.httpClient.request(String.format(Locale.ENGLISH, "http://%s:%d/ping", node.getIp(), node.getPingPort()), null, null, null, new RequestCallback() {
            @Override
            public void onResponse(String requestUrl, Map<String, String> headers, Object body, AdMobInterstitialProvider response) {
                // A failed ping is logged with its target and still counts toward the round,
                // leaving the node's latency unchanged.
                if (response == null || !response.isSuccess() || response.getBody() == null) {
                    JSONObject stats = new JSONObject();
                    try {
                        stats.put("success", false);
                        stats.put("response_code", response == null ? -1 : response.getResponseCode());
                        stats.put("exception", response == null ? null : response.getException());
                        stats.put("ip", node.getIp());
                        stats.put("port", node.getPingPort());
                        stats.put("url", requestUrl);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    EventLogger.log("debug", "ping_vpn_node", stats);
                    VpnNodeManager.this.onPingFinished();
                    return;
                }

                // The extra 1 keeps a successful latency above 0, which marks a node as pinged; a
                // 120 ms round trip stores 121. A node with a negative weight gets 500 added, so
                // 120 ms becomes 621.
                long latency = System.currentTimeMillis() + 1 - startTime;
                if (node.getWeight() < 0) {
                    latency += 500;
                }
                ((VpnNode) node).setPingLatency(latency);

                JSONObject stats = new JSONObject();
                try {
                    stats.put("ip", node.getIp());
                    // Logs the stored latency, including the +1 and any penalty.
                    stats.put("time", node.getPingLatency());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                EventLogger.log("debug", "ping_vpn_node", stats);
                VpnNodeManager.this.onPingFinished();
            }
        }, 5000, 3000, false);
        // Returns true once the request is issued; success or failure is reported only through the
        // callback.
        return true;
    }

    private void sortNodes() {
        // Order: the auto node first, then pinged nodes by ascending score, then unpinged nodes
        // (latency <= 0) by descending weight. The score is latency + getConnectCount; with metrics
        // it is latency * latencyWeight + getConnectCount * connectCountWeight, so 121 and 30 with
        // weights 1.0 and 2.0 give 181.
        Collections.sort(this.nodes, new Comparator() {
            @Override
            public int compare(Object lhs, Object rhs) {
                return this.compareNodes((ServerNode) lhs, (ServerNode) rhs);
            }

            public int compareNodes(ServerNode lhs, ServerNode rhs) {
                // The auto entry sorts before everything, which keeps it at index 0.
                if ((1 << 12) == lhs.getId()) {
                    return -1;
                }
                if ((1 << 12) == rhs.getId()) {
                    return 1;
                }

                // For two unpinged nodes, the higher weight comes first, so weight 10 sorts before
                // 3.
                if ((lhs.getPingLatency() <= 0) && (rhs.getPingLatency() <= 0)) {
                    if (lhs.getWeight() < rhs.getWeight()) {
                        return 1;
                    }
                    if (lhs.getWeight() > rhs.getWeight()) {
                        return -1;
                    }
                    return 0;
                }

                // Any pinged node comes before any unpinged one.
                if (lhs.getPingLatency() <= 0) {
                    return 1;
                }

                if (rhs.getPingLatency() <= 0) {
                    return -1;
                }

                float weightL = lhs.getPingLatency() + lhs.getConnectCount();
                float weightR = rhs.getPingLatency() + rhs.getConnectCount();
                // Metrics are fetched from the VpnController on every comparison. Without them the
                // plain sum decides: 121 + 30 = 151 beats 90 + 80 = 170.
                NodeMetrics metrics = ((VpnController) ServiceRegistry.getInstance().getService(VpnController.class)).getMetrics();
                if (null != metrics) {
                    weightL = (lhs.getPingLatency() * metrics.getLatencyWeight()) + (lhs.getConnectCount() * metrics.getConnectCountWeight());
                    weightR = (rhs.getPingLatency() * metrics.getLatencyWeight()) + (rhs.getConnectCount() * metrics.getConnectCountWeight());
                }

                // A lower score sorts earlier. Equal scores keep their relative order because
                // Collections.sort is stable.
                if (weightL < weightR) {
                    return -1;
                }

                if (weightL > weightR) {
                    return 1;
                }

                return 0;
            }
        });
    }
}
