/*
 * End-to-end tests of the Connect path from the main screen into the VPN service, with the test
 * playing the host system's part. bindService builds a real SSVPNService and registers its binder,
 * so the app's bind request reaches it. answerConnect waits for the SSActivity launch, answers the
 * VPN permission request and delivers the started service command by hand. connectGranted chains a
 * tap, a granted answer and the wait for the Connected label. These helpers are public static and
 * reused by other test classes. Each test calls start() first, so the service is bound and the
 * node list is served before the main screen loads.
 */
package com.zalrinex.vpn.main;

import static com.zalrinex.vpn.node.VpnNodeManagerTest.awaitPings;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.manager;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.openMain;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.SSActivity;
import com.zalrinex.shadowsocks.core.SSVPNService;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.booster.BoosterActivity;
import com.zalrinex.vpn.main.dialog.BoosterDialog;
import com.zalrinex.vpn.node.VpnNodeManagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

public class ConnectTest extends AppTestBase {
    /**
     * Both fields are set by start(), which every test calls before anything else.
     */
    private SSVPNService service;
    private ActivityController<MainActivity> main;

    /** The host's part: the real VPN service, bound when the app asks for it. */
    public static SSVPNService bindService() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.zalrinex.vpn.free.SERVICE");
        SSVPNService service = Robolectric.buildService(SSVPNService.class, bind).create().get();
        // Registers the binder under SSVPNService's component, so the app's bind request for that
        // component gets this instance.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSVPNService.class), service.onBind(bind));
        return service;
    }

    /**
     * After a tap on Connect, the host's part: opens the permission screen the app asks for (none
     * once granted), answers it, recording a grant when asked to, and hands the service the app
     * started its command. Returns the profile asked for.
     */
    public static ServerConfig answerConnect(SSVPNService service, int permission, boolean recorded) throws Exception {
        Intent[] intent = new Intent[1];
        // Polls the started-activity queue until SSActivity appears. The intent is kept in a
        // one-element array because the lambda cannot assign a local.
        assertTrue(waitFor(() -> (intent[0] = started(SSActivity.class)) != null));
        SSActivity activity = Robolectric.buildActivity(SSActivity.class, intent[0]).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        if (ask != null) {
            if (recorded) {
                // With a null prepare result, VpnService.prepare reports the permission as held.
                // Without it, a RESULT_OK answer still leaves the service unable to start the
                // tunnel, as the auto-node test shows.
                ShadowVpnService.setPrepareResult(null);
            }
            // Delivers the answer as the result of the activity's permission request, with no data
            // intent.
            shadowOf(activity).receiveResult(ask.intent, permission, null);
        }
        Intent command;
        do {
            // Skips started-service intents that carry no component and stops at the explicit
            // command.
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (command.getComponent() == null);
        // The command returns at once: handing over the tunnel waits a second or more, off the main thread.
        long begin = System.nanoTime();
        // Called directly with start id 1, because the service was built by hand and not started
        // by the system.
        service.onStartCommand(command, 0, 1);
        assertTrue(System.nanoTime() - begin < 1000000000L);
        // The profile is the Serializable extra SSActivity was launched with, so callers can check
        // which node was chosen.
        return (ServerConfig) intent[0].getSerializableExtra("profile");
    }

    /** Taps Connect, grants the permission as the host and waits for "Connected". Returns the profile. */
    public static ServerConfig connectGranted(MainActivity main, SSVPNService service) throws Exception {
        main.findViewById(R.id.ll_action).performClick();
        ServerConfig profile = answerConnect(service, Activity.RESULT_OK, true);
        // The label changes only after the service reports the tunnel, which happens off the main
        // thread, so it is waited for.
        assertTrue(waitFor(() -> main.getString(R.string.connected).contentEquals(MainActivityTest.state(main))));
        return profile;
    }

    private void start() throws Exception {
        service = bindService();
        // Set before the main screen opens, so its loading fetches this node list.
        server.setData("nodes.json", VpnNodeManagerTest.NODES);
        main = openMain();
    }

    /** Waits until the main screen leaves the connecting state and returns what it shows. */
    private String stateAfterConnecting() throws Exception {
        TextView state = main.get().findViewById(R.id.tv_state);
        TextView hint = main.get().findViewById(R.id.tv_hint);
        // The wait's result is ignored; if the hint never changes, whatever label shows at the
        // limit is returned.
        waitFor(() -> !main.get().getString(R.string.connecting).contentEquals(hint.getText()));
        return state.getText().toString();
    }

    @Test
    public void grantedPickedNodeReachesConnectedWithNotificationAndOffersTheBoost() throws Exception {
        start();
        // Index 3 of the served list, whose profile carries the country code DE below.
        manager().setCurrentNode(manager().getNodes().get(3));
        assertEquals("DE", connectGranted(main.get(), service).countryCode);
        assertEquals(4097, manager().getState());
        // The foreground notification is posted after onStartCommand returns, so the test waits
        // for it.
        assertTrue(waitFor(() -> shadowOf(service).getLastForegroundNotification() != null));
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals(main.get().getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        // No boost yet, so the booster dialog comes with the connection; its button opens the booster.
        MainActivityTest.dialog(BoosterDialog.class).findViewById(R.id.btn_ok).performClick();
        assertNotNull(started(BoosterActivity.class));
    }

    @Test
    public void autoNodeConnectsBestNodeAndTunnelFailureReachesScreen() throws Exception {
        start();
        main.get().findViewById(R.id.ll_action).performClick();
        // With no node picked, Connect first runs a ping round. awaitPings waits for it on the
        // server before the permission is answered.
        awaitPings(server, 3);
        // The permission is answered OK, but the host has no record of it: no tunnel.
        ServerConfig profile = answerConnect(service, Activity.RESULT_OK, false);
        assertEquals(main.get().getString(R.string.connect), stateAfterConnecting());
        assertEquals("Failed to start VPN service, You might need to reboot your device", ShadowToast.getTextOfLatestToast());
        // The best node after the ping round: United Kingdom.
        assertEquals(2, profile.serverId);
        assertEquals("GB", profile.countryCode);
        assertEquals("United Kingdom", profile.serverName);
        assertEquals("127.0.0.1", profile.ip);
        assertEquals(8388, profile.remotePort);
        assertEquals("pass-GB", profile.password);
    }

    @Test
    public void pickedNodeConnectsAtOnceAndRefusedPermissionReachesScreen() throws Exception {
        start();
        manager().setCurrentNode(manager().getNodes().get(3));
        main.get().findViewById(R.id.ll_action).performClick();
        ServerConfig profile = answerConnect(service, Activity.RESULT_CANCELED, false);
        assertEquals(main.get().getString(R.string.connect), stateAfterConnecting());
        assertEquals("Permission denied to create a VPN service", ShadowToast.getTextOfLatestToast());
        assertEquals(3, profile.serverId);
        // No request path ends in /ping, so a picked node skipped the ping round.
        assertTrue(server.requests().stream().noneMatch(request -> request.endsWith("/ping")));
    }
}
