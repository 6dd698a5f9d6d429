/*
 * Tests of the session details screen that appears after a disconnect. The first test connects to
 * node index 4 through ConnectTest's helpers and taps the action button again to disconnect. It
 * then picks the DETAILS intent out of the launches and resolves it through the package manager.
 * Finally it builds DetailsActivity from that intent to read the flag, country and duration. The
 * second test shows the screen closes itself when started with no intent.
 */
package com.zalrinex.vpn.main;

import static com.zalrinex.vpn.main.ConnectTest.bindService;
import static com.zalrinex.vpn.main.ConnectTest.connectGranted;
import static com.zalrinex.vpn.main.MainActivityTest.openMain;
import static com.zalrinex.vpn.main.MainActivityTest.state;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalrinex.shadowsocks.core.SSVPNService;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class DetailsActivityTest extends AppTestBase {

    @Test
    public void disconnectOpensDetailsOfTheSession() throws Exception {
        SSVPNService service = bindService();
        MainActivity main = openMain();
        manager().setCurrentNode(manager().getNodes().get(4));
        connectGranted(main, service);

        main.findViewById(R.id.ll_action).performClick();
        Intent[] intent = new Intent[1];
        // Earlier launches may still sit in the queue, so entries are taken until one carries the
        // DETAILS action.
        assertTrue(waitFor(() -> (intent[0] = MainActivityTest.nextActivity()) != null && "com.zalrinex.vpn.free.DETAILS".equals(intent[0].getAction())));
        assertTrue(waitFor(() -> main.getString(R.string.connect).contentEquals(state(main))));
        // The host resolves the service's implicit intent to the screen.
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent[0], 0);
        assertEquals(DetailsActivity.class.getName(), target.activityInfo.name);
        // An explicit class lets buildActivity start the screen with the same intent and its
        // extras.
        intent[0].setClassName(target.activityInfo.packageName, target.activityInfo.name);
        DetailsActivity details = Robolectric.buildActivity(DetailsActivity.class, intent[0]).setup().get();
        ImageView flag = details.findViewById(R.id.iv_icon);
        assertEquals(R.drawable.icon_node_jp, shadowOf(flag.getDrawable()).getCreatedFromResId());
        assertEquals("Japan", text(details, R.id.tv_country));
        // The session lasted only seconds, so hours and minutes are zero and only the seconds
        // vary.
        assertTrue(text(details, R.id.tv_duration).matches("00:00:\\d\\d"));
        // A screen started with a session's data stays open.
        assertTrue(!details.isFinishing());
    }

    @Test
    public void finishesWithoutTraffic() {
        // Built with no intent, the screen finishes during setup.
        assertTrue(Robolectric.buildActivity(DetailsActivity.class).setup().get().isFinishing());
    }

    private static String text(DetailsActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
