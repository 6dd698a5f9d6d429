/*
 * Holds one server node's connection settings, filled from a JSON object by parse, plus a ping
 * latency that only setPingLatency changes. VpnNodeManager parses its node list with VpnNode as
 * the element class, pings each node at getIp and getPingPort, and sorts the list by
 * getPingLatency, getWeight and getConnectCount. Its startVpn copies the id, country, name, ip,
 * ports, password and cipher into a ServerConfig. The setters for id, name and ip let the manager
 * turn one instance into the auto-selection entry.
 */
package com.zalrinex.vpn.node;

import com.zalrinex.vpn.node2.ServerNode;

import java.util.ArrayList;

import org.json.JSONObject;

import obnerel.li.util.JsonUtils;

/**
 * A node parsed from the server JSON.
 */
public class VpnNode implements ServerNode {
    /**
     * Every field starts at 0 or null. For each string key, parse passes an empty string as the
     * fallback.
     */
    private int nodeId = 0;
    private String country = null;
    private String name = null;
    private String description = null;
    private String ip = null;
    private int weight = 0;
    private int appConnectCount = 0;
    private int nodeConnectCount = 0;
    private ArrayList<String> methods = null;
    private int ssrRemotePort = 0;
    private int ssrLocalPort = 0;
    private String ssrPassword = null;
    private String ssrEncryptMethod = null;
    private String ssrProtocol = null;
    private String ssrProtocolParam = null;
    private String ssrObfs = null;
    private String ssrObfsParam = null;
    private int openvpnPort = 0;
    private String openvpnConnectMethod = null;
    private int pingPort = 0;
    /**
     * Measured in milliseconds by the manager's ping, including its +1 and any 500 ms penalty for
     * negative weight. parse never touches it, so parsing the same instance again keeps the last
     * measurement.
     */
    private long pingLatency = 0;

    public VpnNode() {
        this.initMethods();
    }

    /**
     * Runs from the constructor, so methods is not null when parse fills it from the "method"
     * array.
     */
    private void initMethods() {
        this.methods = new ArrayList<>();
    }

    @Override
    public int getId() {
        return nodeId;
    }

    @Override
    public String getCountryCode() {
        return country;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getIp() {
        return ip;
    }

    /**
     * A negative weight adds 500 ms to the ping latency, and it breaks ties between
     * unpinged nodes.
     */
    @Override
    public int getWeight() {
        return weight;
    }

    /**
     * node_connect_count, which is added into the sort score.
     */
    @Override
    public int getConnectCount() {
        return nodeConnectCount;
    }

    @Override
    public int getRemotePort() {
        // startVpn copies this into the config's remotePort and getLocalPort into socksPort.
        return ssrRemotePort;
    }

    @Override
    public int getLocalPort() {
        return ssrLocalPort;
    }

    @Override
    public String getPassword() {
        return ssrPassword;
    }

    @Override
    public String getCipher() {
        return ssrEncryptMethod;
    }

    @Override
    public int getPingPort() {
        return pingPort;
    }

    /**
     * Stays 0 until setPingLatency runs after a successful ping; the
     * sort relies on this to detect unpinged nodes.
     */
    @Override
    public long getPingLatency() {
        return pingLatency;
    }

    @Override
    public void parse(JSONObject data) {
        // A null object leaves every field as it was, including the defaults from construction.
        if (null == data) {
            return;
        }

        // Int keys fall back to the field's current value, so a missing "id" or port keeps what
        // the instance already had. String keys fall back to a new empty string instead.
        this.nodeId = JsonUtils.getValue(data, "id", this.nodeId);
        this.country = JsonUtils.getValue(data, "country", new String());
        this.name = JsonUtils.getValue(data, "name", new String());
        this.description = JsonUtils.getValue(data, "description", new String());
        this.ip = JsonUtils.getValue(data, "ip", new String());
        this.weight = JsonUtils.getValue(data, "weight", this.weight);
        this.appConnectCount = JsonUtils.getValue(data, "app_connect_count", this.appConnectCount);
        this.nodeConnectCount = JsonUtils.getValue(data, "node_connect_count", this.nodeConnectCount);
        // The "method" array goes into the list created by initMethods, with String elements.
        JsonUtils.parseList(data, "method", this.methods, String.class, null, null);
        this.ssrRemotePort = JsonUtils.getValue(data, "ssr_remote_port", this.ssrRemotePort);
        this.ssrLocalPort = JsonUtils.getValue(data, "ssr_local_port", this.ssrLocalPort);
        this.ssrPassword = JsonUtils.getValue(data, "ssr_password", new String());
        this.ssrEncryptMethod = JsonUtils.getValue(data, "ssr_encrypt_method", new String());
        this.ssrProtocol = JsonUtils.getValue(data, "ssr_protocol", new String());
        this.ssrProtocolParam = JsonUtils.getValue(data, "ssr_protocol_param", new String());
        this.ssrObfs = JsonUtils.getValue(data, "ssr_obfs", new String());
        this.ssrObfsParam = JsonUtils.getValue(data, "ssr_obfs_param", new String());
        this.openvpnPort = JsonUtils.getValue(data, "openvpn_port", this.openvpnPort);
        this.openvpnConnectMethod = JsonUtils.getValue(data, "openvpn_connect_method", new String());
        this.pingPort = JsonUtils.getValue(data, "ping_port", this.pingPort);
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    /**
     * The manager uses this to give the auto-selection entry id 4096, the value that marks it in
     * selection, connect, ping and sort.
     */
    public void setNodeId(int id) {
        this.nodeId = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPingLatency(long time) {
        this.pingLatency = time;
    }
}
