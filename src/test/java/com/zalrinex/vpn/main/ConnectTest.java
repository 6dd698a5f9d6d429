package com.zalrinex.vpn.main;

import static com.zalrinex.vpn.node.VpnNodeManagerTest.awaitPings;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.manager;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.openMain;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.SSActivity;
import com.zalrinex.shadowsocks.core.SSVPNService;
import com.zalrinex.shadowsocks.core.ServerConfig;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.node.VpnNodeManagerTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class ConnectTest extends AppTestBase {
    private SSVPNService service;
    private ActivityController<MainActivity> main;

    /** The host binds the service the app asks for; then the app starts and loads the node list. */
    private void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.zalrinex.vpn.free.SERVICE");
        service = Robolectric.buildService(SSVPNService.class, bind).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SSVPNService.class), service.onBind(bind));
        server.setData("nodes.json", VpnNodeManagerTest.NODES);
        main = openMain();
    }

    /**
     * Taps Connect; as the host, opens the permission screen the app asks for, answers it, hands
     * the started service its command and waits for the toast. Returns the profile asked for.
     */
    private ServerConfig connect(int permission, int pings) throws Exception {
        main.get().findViewById(R.id.ll_action).performClick();
        awaitPings(server, pings);
        Intent[] intent = new Intent[1];
        assertTrue(waitFor(() -> (intent[0] = started(SSActivity.class)) != null));
        SSActivity activity = Robolectric.buildActivity(SSActivity.class, intent[0]).setup().get();
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(ask.intent, permission, null);
        // The host's part: the service started by the permission screen gets its command.
        Intent command;
        do {
            command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (command.getComponent() == null);
        service.onStartCommand(command, 0, 1);
        assertTrue(waitFor(() -> ShadowToast.getTextOfLatestToast() != null));
        TextView state = main.get().findViewById(R.id.tv_state);
        assertEquals(main.get().getString(R.string.connect), state.getText().toString());
        return (ServerConfig) intent[0].getSerializableExtra("profile");
    }

    @Test
    public void autoNodeConnectsBestNodeAndTunnelFailureReachesScreen() throws Exception {
        start();
        ServerConfig profile = connect(Activity.RESULT_OK, 3);
        assertEquals("Failed to start VPN service, You might need to reboot your device", ShadowToast.getTextOfLatestToast());
        // The best node after the ping round: United Kingdom.
        assertEquals(2, profile.serverId);
        assertEquals("GB", profile.host);
        assertEquals("United Kingdom", profile.password);
        assertEquals("127.0.0.1", profile.method);
        assertEquals(8388, profile.timeout);
        assertEquals("pass-GB", profile.plugin);
    }

    @Test
    public void pickedNodeConnectsAtOnceAndRefusedPermissionReachesScreen() throws Exception {
        start();
        manager().setCurrentNode(manager().getNodes().get(3));
        ServerConfig profile = connect(Activity.RESULT_CANCELED, 0);
        assertEquals("Permission denied to create a VPN service", ShadowToast.getTextOfLatestToast());
        assertEquals(3, profile.serverId);
        assertTrue(server.requests().stream().noneMatch(request -> request.endsWith("/ping")));
    }
}
