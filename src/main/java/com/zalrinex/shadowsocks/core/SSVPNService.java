/*
 * Runs a VPN session as an Android VpnService. On connect it opens a TUN interface, starts
 * tun2socks and hands it the TUN descriptor, then starts ss-local and overture, all as separate
 * native processes. Two local socket servers in the files directory support those processes: one
 * receives cumulative byte counts, and the other receives sockets to exempt from the tunnel with
 * protect(). Clients that bind with the custom action get a binder that exposes state, profile and
 * traffic and accepts callbacks. While any callback is registered, a one-second timer computes
 * rates on the main thread and pushes them out.
 */
package com.zalrinex.shadowsocks.core;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.LocalServerSocket;
import android.net.LocalSocket;
import android.net.LocalSocketAddress;
import android.net.VpnService;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.vpn.service.aidl.IVpnService;
import com.vpn.service.aidl.IVpnServiceCallback;
import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.shadowsocks.status.StatusHolder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obnerel.li.util.EventLogger;
import obnerel.li.util.SizeFormatter;

public class SSVPNService extends VpnService {

    // 4097: 已连接, 4099: 未连接
    private int connectionState = 4099;
    /**
     * Set by startVpn and read by the timer tick, stopVpn and the command builders; it keeps the
     * last profile after a disconnect.
     */
    private ServerConfig profile = null;

    /**
     * Each supervisor is created when its process starts, then stopped and nulled by
     * stopProcesses, so null means not running.
     */
    private ProcessSupervisor ssLocalProcess = null;
    private ProcessSupervisor tun2SocksProcess = null;
    private ProcessSupervisor overtureProcess = null;

    private NotificationController notificationController = null;
    /**
     * Created fresh for each session; stopVpn passes it to the details screen, and getTrafficInfo
     * returns it until the next connect.
     */
    private TrafficInfo trafficInfo = null;
    /**
     * Totals are written from the StatServer thread through updateTotals and read on the main
     * thread by the timer tick; replaced on every connect so rates start from zero.
     */
    private RateCounter rateCounter = new RateCounter();
    private StatServer statServer = null;
    private ProtectServer protectServer = null;
    /**
     * The TUN descriptor returned by Builder.establish; closing it in stopProcesses removes the
     * VPN interface.
     */
    private ParcelFileDescriptor vpnInterface = null;
    /**
     * Time of the last auto-disconnect check, reset on connect.
     */
    private long lastCheckTime = 0L;
    /**
     * Created by the first registered callback and cancelled when the count drops to zero.
     */
    private Timer timer = null;
    /**
     * Tracks how many callbacks were successfully registered, so broadcasts and the timer can be
     * skipped when nobody listens.
     */
    private int callbackCount = 0;
    private RemoteCallbackList<IVpnServiceCallback> callbacks = new RemoteCallbackList<IVpnServiceCallback>();
    /**
     * Binder handed to clients that bind with the service action; connect and disconnect run
     * startVpn and stopVpn directly on the calling thread.
     */
    private IVpnService.Stub binder = new IVpnService.Stub() {

        @Override
        public int getState() throws RemoteException {
            return connectionState;
        }

        @Override
        public ServerConfig getProfile() throws RemoteException {
            return profile;
        }

        @Override
        public TrafficInfo getTrafficInfo() throws RemoteException {
            return trafficInfo;
        }

        @Override
        public void connect(ServerConfig profile) throws RemoteException {
            startVpn(profile);
        }

        @Override
        public void disconnect() throws RemoteException {
            stopVpn();
        }

        // Synchronized on the stub so the count and the timer stay paired with unregisterCallback;
        // the count rises only when register reports success.
        @Override
        public synchronized void registerCallback(IVpnServiceCallback c) throws RemoteException {
            if (c == null) {
                return;
            }
            if (callbacks.register(c)) {
                callbackCount ++;
                // The first successful registration starts a daemon timer that ticks every second
                // after a one-second delay.
                if (callbackCount > 0 && timer == null) {
                    timer = new Timer(true);
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            // Each tick moves its work to the main looper, so rate updates,
                            // callback broadcasts and state changes all run on one thread.
                            Handler handler = new Handler(AppContext.getContext().getMainLooper());
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    // Work happens only while connected and only when updateRates
                                    // reports a change, so repeated zero rates are not broadcast
                                    // again.
                                    if (4097 == connectionState && rateCounter.updateRates()) {
                                        long rxRate = rateCounter.rxRate;
                                        long txRate = rateCounter.txRate;
                                        long rxTotal = rateCounter.rxTotal;
                                        long txTotal = rateCounter.txTotal;
                                        if (callbackCount > 0) {
                                            // beginBroadcast must be matched by finishBroadcast; a
                                            // RemoteException ends this round early, so later
                                            // callbacks miss only this tick.
                                            int length = callbacks.beginBroadcast();
                                            for (int i = 0; i < length; i ++) {
                                                try {
                                                    callbacks.getBroadcastItem(i).onTrafficUpdated(rxRate, txRate, rxTotal, txTotal);
                                                } catch (RemoteException e) {
                                                    e.printStackTrace();
                                                    break;
                                                }
                                            }
                                            callbacks.finishBroadcast();
                                        }
                                        // 更新流量数据
                                        trafficInfo.rxRate = trafficInfo.rxRate < txRate ? txRate : trafficInfo.rxRate;
                                        // Keeps the highest rate seen in the session; the
                                        // counter's tx values fill the download-side fields and
                                        // its rx values the upload side, matching the arrows in
                                        // the notification text.
                                        trafficInfo.txRate = trafficInfo.txRate < rxRate ? rxRate : trafficInfo.txRate;
                                        trafficInfo.downloadBytes = txTotal;
                                        trafficInfo.uploadBytes = rxTotal;
                                        // 定期检查是否需要断开
                                        if (profile.autoDisconnectInterval > 0L && profile.autoDisconnectFactor > 0) {
                                            // The check runs at most once per interval, and the
                                            // session stops when the current millisecond count is
                                            // an exact multiple of the factor; with a factor of 1
                                            // it stops at the first check after the interval.
                                            long time = System.currentTimeMillis();
                                            if (time - lastCheckTime > profile.autoDisconnectInterval) {
                                                lastCheckTime = time;
                                                if (0 == time % profile.autoDisconnectFactor) {
                                                    // stopVpn runs here on the main thread and
                                                    // broadcasts the disconnected state.
                                                    stopVpn();
                                                }
                                            }
                                        }
                                    }
                                }
                            });
                        }
                    }, 1000L, 1000L);
                }
            }
        }

        @Override
        public synchronized void unregisterCallback(IVpnServiceCallback c) throws RemoteException {
            if (c == null) {
                return;
            }
            if (callbacks.unregister(c)) {
                callbackCount --;
                if (callbackCount <= 0 && timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Every path returns START_NOT_STICKY, so a killed service is not restarted by the system with
     * a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        if ("com.zalrinex.vpn.free.SERVICE".equals(action)) {
            // The profile arrives as a Serializable extra; if it is missing, startVpn receives
            // null, which it logs and ignores.
            final ServerConfig config = (ServerConfig) intent.getSerializableExtra("profile");
            // Off the main thread: handing over the tunnel may wait for the helper for seconds.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    startVpn(config);
                }
            }).start();
        } else if ("com.zalrinex.vpn.free.PREPARE_CANCEL".equals(action)) {
            // Sent when the user refused VPN permission: the failure is logged and clients are
            // told the state is disconnected.
            JSONObject message = new JSONObject();
            try {
                message.put("message", "Permission denied to create a VPN service");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "fail", message);
            EventLogger.flush();

            broadcastState(4099, "Permission denied to create a VPN service");
        }

        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets the VpnService binder; app clients use
        // the custom action and get the callback binder; any other action gets null.
        String action = intent.getAction();
        if (VpnService.SERVICE_INTERFACE.equals(action)) {
            return super.onBind(intent);
        } else if ("com.zalrinex.vpn.free.SERVICE".equals(action)) {
            return binder;
        }

        return null;
    }

    @Override
    public void onRevoke() {
        // Called when the system withdraws the VPN; it tears the session down the same way a
        // disconnect does.
        stopVpn();
    }

    /**
     * Brings a session up in a fixed order: clear leftovers, go foreground, start the two socket
     * servers, build the TUN and start tun2socks, hand over its descriptor, and only then start
     * the proxy and DNS processes that tun2socks forwards to.
     */
    private void startVpn(ServerConfig config) {
        // connectionState changes only when a posted broadcastState runs on the main looper, so
        // this check sees the last state already applied there.
        if (4099 != connectionState) {
            JSONObject message = new JSONObject();
            try {
                message.put("message", "Shadowsocks is connected");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "fail", message);
            EventLogger.flush();
            return;
        }

        if (null == config) {
            JSONObject message = new JSONObject();
            try {
                message.put("message", "Profile is null");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "fail", message);
            EventLogger.flush();
            return;
        }
        // 初始化
        profile = config;
        // Servers and processes left from an earlier attempt are stopped before new ones replace
        // the fields.
        stopServers();
        stopProcesses();
        // Going foreground comes first: the constructor registers a callback, which starts the
        // traffic timer, and setForeground(true) posts notification 1 through startForeground.
        notificationController = new NotificationController();
        notificationController.setForeground(true);
        rateCounter = new RateCounter();
        // Both listeners run on their own threads and are started before any native process is
        // launched.
        statServer = new StatServer();
        statServer.start();
        protectServer = new ProtectServer();
        protectServer.start();
        trafficInfo = new TrafficInfo();
        trafficInfo.serverId = profile.serverId;
        trafficInfo.countryCode = profile.countryCode;
        trafficInfo.serverName = profile.serverName;
        trafficInfo.ip = profile.ip;
        trafficInfo.startTime = System.currentTimeMillis();
        // The auto-disconnect interval is measured from the connect time.
        lastCheckTime = System.currentTimeMillis();

        // start VPN service
        startTun2Socks();
        // sendTunFd fails at once when establish returned null, so a refused or unprepared VPN
        // ends in the else branch.
        if (sendTunFd()) {
            JSONObject message = new JSONObject();
            try {
                message.put("ip", profile.ip);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "connected", message);
            EventLogger.flush();
            // Clients see the connected state before the proxy and DNS processes start.
            broadcastState(4097, null);

            startSsLocal();
            startOverture();
        } else {
            JSONObject message = new JSONObject();
            try {
                message.put("message", "Failed to start VPN service, You might need to reboot your device");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "fail", message);
            EventLogger.flush();

            // Tears everything down, including the foreground notification, so a failed start
            // leaves nothing running.
            stopServers();
            stopProcesses();
            broadcastState(4099, "Failed to start VPN service, You might need to reboot your device");
        }
    }

    /**
     * Returns early, with a logged failure, while the applied state is disconnected; otherwise it
     * stops the servers before the processes and broadcasts the disconnected state before opening
     * the details screen.
     */
    private void stopVpn() {
        if (4099 == connectionState) {
            JSONObject message = new JSONObject();
            try {
                message.put("message", "Shadowsocks is disconnected");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            EventLogger.log("shadowsocks", "fail", message);
            EventLogger.flush();
            return;
        }
        // 记录如上传下载流量日志
        JSONObject message = new JSONObject();
        try {
            message.put("ip", profile.ip);
            // Session length in milliseconds since startVpn recorded startTime.
            message.put("time", System.currentTimeMillis() - trafficInfo.startTime);
            message.put("rx_rate", SizeFormatter.format(trafficInfo.rxRate, true));
            message.put("tx_rate", SizeFormatter.format(trafficInfo.txRate, true));
            message.put("rx_total", SizeFormatter.format(trafficInfo.downloadBytes, false));
            message.put("tx_total", SizeFormatter.format(trafficInfo.uploadBytes, false));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        EventLogger.log("shadowsocks", "stopped", message);
        EventLogger.flush();

        stopServers();
        stopProcesses();
        broadcastState(4099, null);
        // 打开流量明细界面
        Intent intent = new Intent("com.zalrinex.vpn.free.DETAILS");
        // A service has no task of its own, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("traffic_result", trafficInfo);
        startActivity(intent);
    }

    /**
     * Releasing the notification controller unregisters its callback, which cancels the timer once
     * no other client is registered, and removes the foreground notification; shutdown flags each
     * server thread and closes its listening socket.
     */
    private void stopServers() {
        if (null != notificationController) {
            notificationController.release();
            notificationController = null;
        }

        if (null != statServer) {
            statServer.shutdown();
            statServer = null;
        }

        if (null != protectServer) {
            protectServer.shutdown();
            protectServer = null;
        }
    }

    /**
     * Stops the three processes and then closes the TUN descriptor, which removes the VPN
     * interface; each field is nulled, so a repeat call skips it.
     */
    private void stopProcesses() {
        if (null != ssLocalProcess) {
            ssLocalProcess.stop();
            ssLocalProcess = null;
        }

        if (null != tun2SocksProcess) {
            tun2SocksProcess.stop();
            tun2SocksProcess = null;
        }

        if (null != overtureProcess) {
            overtureProcess.stop();
            overtureProcess = null;
        }

        if (null != vpnInterface) {
            try {
                vpnInterface.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            vpnInterface = null;
        }
    }

    /**
     * Builds and establishes the TUN interface from the profile, then launches tun2socks with the
     * interface's descriptor number and matching addresses.
     */
    private void startTun2Socks() {
        Builder builder = new Builder();
        builder.setSession(profile.serverName);
        builder.setMtu(1500);
        builder.addAddress(String.format(Locale.ENGLISH, "26.26.26.%s", "1"), 24);

        String[] dnsServers = profile.dnsServer.split(",");
        for (String dns : dnsServers) {
            dns = dns.trim();
            builder.addDnsServer(dns);
        }

        // IPv6 adds fdfe:dcba:9876::1/126 with a default IPv6 route, and tun2socks later gets ::2
        // of the same prefix.
        if (profile.ipv6Enabled) {
            builder.addAddress(String.format(Locale.ENGLISH, "fdfe:dcba:9876::%s", "1"), 126);
            builder.addRoute("::", 0);
        }

        // 设置APP代理
        if (profile.perAppProxy) {
            // appFilter holds one package name per line; this app's own package is always skipped,
            // so it is never put on either list.
            String[] filterItems = profile.appFilter.split("\n");
            for (String pkgName : filterItems) {
                if (pkgName.equals(AppContext.getContext().getPackageName())) {
                    continue;
                }

                // All entries go to one list, allowed or disallowed, because Builder rejects a mix
                // of the two; a package that is not installed is logged and skipped.
                try {
                    if (profile.bypassApps) {
                        builder.addDisallowedApplication(pkgName);
                    } else {
                        builder.addAllowedApplication(pkgName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }

        // Only the "all" mode adds the IPv4 default route; other modes add no IPv4 route in this
        // method.
        if (profile.bypassMode.equals("all")) {
            builder.addRoute("0.0.0.0", 0);
        }

        // establish returns null when the app has not been prepared for VPN use; in that case
        // tun2socks is not started and sendTunFd reports failure.
        vpnInterface = builder.establish();
        if (null == vpnInterface) {
            return;
        }

        tun2SocksProcess = new ProcessSupervisor();
        List<String> tun2socksCmd = new ArrayList<String>();
        tun2socksCmd.add(NativeLibraryUtil.getLibraryPath("libtun2socks.so"));
        tun2socksCmd.add("--netif-ipaddr");
        tun2socksCmd.add(String.format(Locale.ENGLISH, "26.26.26.%s", "2"));
        tun2socksCmd.add("--netif-netmask");
        tun2socksCmd.add("255.255.255.0");
        tun2socksCmd.add("--socks-server-addr");
        // Points tun2socks at the loopback SOCKS port that ss-local is told to listen on with -l.
        tun2socksCmd.add("127.0.0.1:" + String.valueOf(profile.socksPort));
        tun2socksCmd.add("--tunfd");
        // This is only the descriptor number in this process; sendTunFd later passes the
        // descriptor itself over the sock_path socket, because a bare number does not carry over
        // to another process.
        tun2socksCmd.add(String.valueOf(vpnInterface.getFd()));
        tun2socksCmd.add("--tunmtu");
        tun2socksCmd.add(String.valueOf(1500));
        tun2socksCmd.add("--sock-path");
        tun2socksCmd.add("sock_path");
        tun2socksCmd.add("--loglevel");
        tun2socksCmd.add("3");
        // IPv6 Support
        if (profile.ipv6Enabled) {
            tun2socksCmd.add("--netif-ip6addr");
            tun2socksCmd.add(String.format(Locale.ENGLISH, "fdfe:dcba:9876::%s", "2"));
        }
        // UDP Relay
        tun2socksCmd.add("--enable-udprelay");
        // DNS Gateway
        if (!profile.udpDns) {
            // Without UDP DNS, DNS goes to the loopback port that overture binds in
            // writeOvertureConfig.
            tun2socksCmd.add("--dnsgw");
            tun2socksCmd.add("127.0.0.1:" + String.valueOf(profile.dnsPort));
        }

        tun2SocksProcess.setCommand(tun2socksCmd);
        tun2SocksProcess.startProcess();
    }

    private void startSsLocal() {
        ssLocalProcess = new ProcessSupervisor();
        List<String> ssLocalCmd = new ArrayList<String>();
        ssLocalCmd.add(NativeLibraryUtil.getLibraryPath("libss-local.so"));
        ssLocalCmd.add("-u");
        ssLocalCmd.add("-b");
        ssLocalCmd.add("127.0.0.1");
        ssLocalCmd.add("-l");
        ssLocalCmd.add(String.valueOf(profile.socksPort));
        ssLocalCmd.add("-t");
        ssLocalCmd.add(String.valueOf(600));
        ssLocalCmd.add("-s");
        ssLocalCmd.add(profile.ip);
        ssLocalCmd.add("-p");
        ssLocalCmd.add(String.valueOf(profile.remotePort));
        ssLocalCmd.add("-k");
        ssLocalCmd.add(profile.password);
        ssLocalCmd.add("-m");
        ssLocalCmd.add(profile.encryptMethod);
        ssLocalCmd.add("-V");

        ssLocalProcess.setCommand(ssLocalCmd);
        ssLocalProcess.startProcess();
    }

    private void startOverture() {
        overtureProcess = new ProcessSupervisor();
        List<String> overtureCmd = new ArrayList<String>();
        overtureCmd.add(NativeLibraryUtil.getLibraryPath("liboverture.so"));
        overtureCmd.add("-c");

        // The configuration is rewritten before each launch, at overture.conf in the files
        // directory.
        String overturePath = getFilePath("overture.conf");
        writeOvertureConfig(overturePath);
        overtureCmd.add(overturePath);

        overtureProcess.setCommand(overtureCmd);
        overtureProcess.startProcess();
    }

    /**
     * Hands the TUN descriptor over the sock_path socket and waits longer before each try (1, 2,
     * 3, 4, then 5 seconds), so it can take up to 15 seconds in all before giving up.
     */
    private boolean sendTunFd() {
        // A descriptor number of -1 is treated the same as having no interface.
        if (null == vpnInterface || -1 == vpnInterface.getFd()) {
            return false;
        }

        for (int i = 1, MAX_RETRY = 5; i <= MAX_RETRY; i ++) {
            try {
                Thread.sleep(i * 1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            String tunFdSock = getFilePath("sock_path");
            // A result of -1 from JNIHelper.sendFd is taken as failure and retried; any other
            // result counts as delivered.
            if (-1 != JNIHelper.sendFd(vpnInterface.getFd(), tunFdSock)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Writes overture's JSON config: overture listens on loopback at the profile's DNS port and
     * forwards to each listed DNS server over TCP through the local SOCKS proxy.
     */
    private void writeOvertureConfig(String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        JSONObject config = new JSONObject();
        JSONArray primaryDNS = new JSONArray();
        try {
            config.put("BindAddress", "127.0.0.1:" + profile.dnsPort);
            config.put("RedirectIPv6Record", true);
            config.put("DomainBase64Decode", false);
            config.put("HostsFile", "hosts");
            config.put("MinimumTTL", 120);
            config.put("CacheSize", 4096);

            for (String dns : profile.dnsServer.split(",")) {
                primaryDNS.put(buildDnsServer(profile.serverName, dns.trim() + ":53", 9, true));
            }

            // The upstream list is written only in "all" mode; other modes write no PrimaryDNS.
            if (profile.bypassMode.equals("all")) {
                config.put("PrimaryDNS", primaryDNS);
                config.put("OnlyPrimaryDNS", true);
            }

            // Any failure, including an unwritable path, is only printed, and startOverture still
            // launches the process with that path.
            PrintWriter printWriter = new PrintWriter(new File(path));
            printWriter.write(config.toString());
            printWriter.flush();
            printWriter.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null when name or address is empty; in TCP mode the upstream is reached through the
     * SOCKS port that ss-local listens on.
     */
    private JSONObject buildDnsServer(String name, String address, int timeout, boolean tcpMode) {
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(address)) {
            return null;
        }

        JSONObject dnsServer = new JSONObject();
        try {
            dnsServer.put("Name", name);
            dnsServer.put("Address", address);
            dnsServer.put("Timeout", timeout);
            dnsServer.put("EDNSClientSubnet", new JSONObject().put("Policy", "disable"));

            if (tcpMode) {
                dnsServer.put("Protocol", "tcp");
                dnsServer.put("Socks5Address", "127.0.0.1:" + profile.socksPort);
            } else {
                dnsServer.put("Protocol", "udp");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return dnsServer;
    }

    /**
     * Resolves a name inside the app's files directory, where the socket files and overture.conf
     * live; an empty name gives null.
     */
    private String getFilePath(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return null;
        }
        Context context = AppContext.getContext();
        File outfile = new File(context.getFilesDir().getAbsolutePath(), filename);

        return outfile.getAbsolutePath();
    }

    /**
     * Posts to the main looper so connectionState is written on the same thread that the timer
     * tick reads it on; the state is stored even with no listeners, and a RemoteException stops
     * the rest of that round.
     */
    private void broadcastState(final int state, final String message) {
        Handler handler = new Handler(AppContext.getContext().getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectionState = state;
                if (callbackCount > 0) {
                    int length = callbacks.beginBroadcast();
                    if (length > 0) {
                        for (int i = 0; i < length; i ++) {
                            try {
                                callbacks.getBroadcastItem(i).onStateChanged(state, message);
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                    callbacks.finishBroadcast();
                }
            }
        });
    }

    /**
     * Turns cumulative byte totals into per-second rates: updateTotals records totals from the
     * StatServer thread, and updateRates, run on each timer tick, divides the growth since the
     * last rate update by the elapsed time.
     */
    private class RateCounter {
        public long rxRate = 0L;
        public long txRate = 0L;
        public long rxTotal = 0L;
        public long txTotal = 0L;
        public long prevRx = 0L;
        public long prevTx = 0L;
        public boolean changed = true;
        public long lastTime = 0L;

        private boolean updateRates() {
            // On the first call lastTime is zero, so millisDiff is the whole epoch time and the
            // first rates come out near zero.
            long millisDiff = lastTime;
            lastTime = System.currentTimeMillis();
            millisDiff = lastTime - millisDiff;

            boolean change = false;
            if (0L != millisDiff) {
                if (changed) {
                    // For example, if rxTotal grew from 10000 to 15000 over 2000 ms, the rate is
                    // 5000 * 1000 / 2000 = 2500 bytes per second.
                    rxRate = (rxTotal - prevRx) * 1000L / millisDiff;
                    txRate = (txTotal - prevTx) * 1000L / millisDiff;
                    prevRx = rxTotal;
                    prevTx = txTotal;
                    changed = false;
                    change = true;
                } else {
                    // No new totals since the last update means no traffic, so the rates drop to
                    // zero; true is returned only on the tick that zeroes them, not again while
                    // they stay zero.
                    if (0L != rxRate) {
                        rxRate = 0L;
                        change = true;
                    }
                    if (0L != txRate) {
                        txRate = 0L;
                        change = true;
                    }
                }
            }

            return change;
        }

        /**
         * changed is set only when a total differs, so an identical report lets the next tick zero
         * the rates.
         */
        public void updateTotals(long rxTotal, long txTotal) {
            if (this.rxTotal != rxTotal) {
                this.rxTotal = rxTotal;
                changed = true;
            }

            if (this.txTotal != txTotal) {
                this.txTotal = txTotal;
                changed = true;
            }
        }
    }

    /**
     * Receives byte totals over a filesystem socket at stat_path: each client sends 16 bytes, two
     * little-endian longs holding the rx and tx totals, and gets a single zero byte back.
     */
    private class StatServer extends Thread {

        private LocalServerSocket serverSocket = null;
        private volatile boolean isShutdown = false;

        @Override
        public void run() {
            createServerSocket();

            while (!isShutdown) {
                LocalSocket localSocket;

                try {
                    // When accept fails, for example after shutdown closed the socket, the
                    // listener is rebuilt and the loop checks isShutdown again.
                    localSocket = serverSocket.accept();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeServerSocket();
                    createServerSocket();
                    continue;
                }

                try {
                    InputStream inputStream = localSocket.getInputStream();
                    OutputStream outputStream = localSocket.getOutputStream();

                    byte[] longArr = new byte[16];
                    // A single read must return all 16 bytes; a shorter read drops the report
                    // without a reply.
                    if (inputStream.read(longArr) != longArr.length) {
                        throw new IOException();
                    }
                    ByteBuffer buffer = ByteBuffer.wrap(longArr).order(ByteOrder.LITTLE_ENDIAN);
                    rateCounter.updateTotals(buffer.getLong(0), buffer.getLong(8));
                    outputStream.write(0);

                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        localSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeServerSocket();
                        createServerSocket();
                    }
                }
            }
            // A socket made again after shutdown closed the last one is closed here.
            closeServerSocket();
        }

        /**
         * Closing the socket here unblocks a pending accept, which then throws so the loop can see
         * isShutdown.
         */
        public void shutdown() {
            isShutdown = true;
            closeServerSocket();
        }

        /**
         * A socket file left from an earlier run would make bind fail, so it is deleted first; the
         * bound socket's descriptor is then wrapped in a LocalServerSocket, which listens on it.
         */
        private boolean createServerSocket() {
            try {
                File socketFile = new File(getFilePath("stat_path"));
                socketFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LocalSocket socket = new LocalSocket();
                socket.bind(new LocalSocketAddress(getFilePath("stat_path"), LocalSocketAddress.Namespace.FILESYSTEM));
                serverSocket = new LocalServerSocket(socket.getFileDescriptor());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private void closeServerSocket() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                serverSocket = null;
            }
        }
    }

    /**
     * Receives socket descriptors from clients over protect_path and exempts them from the VPN
     * with protect(), so their traffic goes out directly instead of back into the tunnel.
     */
    private class ProtectServer extends Thread {

        private LocalServerSocket serverSocket = null;
        private volatile boolean isShutdown = false;

        @Override
        public void run() {
            createServerSocket();

            while (!isShutdown) {
                LocalSocket localSocket;
                try {
                    localSocket = serverSocket.accept();
                } catch (Exception e) {
                    e.printStackTrace();
                    closeServerSocket();
                    // 异常后自动重建
                    createServerSocket();
                    continue;
                }

                try {
                    InputStream inputStream = localSocket.getInputStream();
                    OutputStream outputStream = localSocket.getOutputStream();

                    // The descriptor arrives as ancillary data alongside this byte, so the read
                    // must happen before asking for it.
                    inputStream.read();
                    FileDescriptor[] fds = localSocket.getAncillaryFileDescriptors();
                    if (fds != null && fds.length > 0) {
                        // FileDescriptor offers no public way to get the int, so the hidden
                        // getInt$ method is called by reflection.
                        Method getInt = FileDescriptor.class.getDeclaredMethod("getInt$");
                        int fd = (Integer) getInt.invoke(fds[0]);
                        boolean protectSuccess = protect(fd);
                        // This process's copy of the received descriptor is closed after protect,
                        // and the reply is 0 on success or 1 on failure; if no descriptor arrived,
                        // nothing is written.
                        JNIHelper.close(fd);
                        outputStream.write(!protectSuccess ? 1 : 0);
                    }

                    inputStream.close();
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        localSocket.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        closeServerSocket();
                        createServerSocket();
                    }
                }
            }
            // A socket made again after shutdown closed the last one is closed here.
            closeServerSocket();
        }

        public void shutdown() {
            isShutdown = true;
            closeServerSocket();
        }

        /**
         * Same socket setup as StatServer, using protect_path.
         */
        private boolean createServerSocket() {
            try {
                File socketFile = new File(getFilePath("protect_path"));
                socketFile.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                LocalSocket socket = new LocalSocket();
                socket.bind(new LocalSocketAddress(getFilePath("protect_path"), LocalSocketAddress.Namespace.FILESYSTEM));
                serverSocket = new LocalServerSocket(socket.getFileDescriptor());
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        private void closeServerSocket() {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                serverSocket = null;
            }
        }
    }

    /**
     * Keeps the service in the foreground with notification id 1, and through its own callback on
     * the binder rewrites the text with the current rates on every tick.
     */
    public class NotificationController {

        private NotificationManager notificationManager = null;
        private NotificationCompat.Builder builder = null;
        private boolean foreground = false;
        private boolean registered = false;
        private IVpnServiceCallback.Stub callback = new IVpnServiceCallback.Stub() {
            @Override
            public void onTrafficUpdated(long rxRate, long txRate, long rxTotal, long txTotal) {
                // The down arrow shows the counter's tx rate and the up arrow its rx rate.
                builder.setContentText(String.format(Locale.ENGLISH, "\u2193%s \u2191%s", SizeFormatter.format(txRate, true), SizeFormatter.format(rxRate, true)));
                refreshNotification();
            }

            @Override
            public void onStateChanged(int state, String message) {
            }
        };

        public NotificationController() {
            notificationManager = (NotificationManager) AppContext.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            builder = new NotificationCompat.Builder(AppContext.getContext(), null).setWhen(0L)
                    .setContentTitle(StatusHolder.getMessage())
                    .setSmallIcon(StatusHolder.getCode());
            // Registering here counts as a client, so the traffic timer runs during a session even
            // when no outside client is bound.
            register();
        }

        private void register() {
            try {
                binder.registerCallback(callback);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            registered = true;
        }

        private void setForeground(boolean foreground) {
            // Only a change of value updates the priority and reposts; startVpn's first call with
            // true is what first calls startForeground.
            if (this.foreground == foreground) {
                return;
            }

            this.foreground = foreground;
            builder.setPriority(foreground ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN);
            refreshNotification();
        }

        public void refreshNotification() {
            startForeground(1, builder.build());
        }

        public void release() {
            // Unregisters only once, then drops the foreground state and cancels notification 1
            // even if no callback was registered.
            if (registered) {
                try {
                    binder.unregisterCallback(callback);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                callback = null;
                registered = false;
            }

            stopForeground(true);
            notificationManager.cancel(1);
        }
    }
}
