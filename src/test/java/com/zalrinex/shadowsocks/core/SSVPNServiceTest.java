/*
 * Robolectric tests of SSVPNService. One drives the AIDL binder through state, profile, connect
 * and callback registration. The other reaches the private rate counter by reflection to check how
 * rates follow totals over time.
 */
package com.zalrinex.shadowsocks.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.vpn.service.aidl.IVpnService;
import com.vpn.service.aidl.IVpnServiceCallback;
import com.zalrinex.vpn.AppTestBase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SSVPNServiceTest extends AppTestBase {

    @Test
    public void binderGivesStateAndProfileAndTellsRegisteredCallbacks() throws Exception {
        Intent bind = new Intent("com.zalrinex.vpn.free.SERVICE");
        SSVPNService service = Robolectric.buildService(SSVPNService.class, bind).create().get();
        IVpnService binder = IVpnService.Stub.asInterface(service.onBind(bind));
        assertEquals(4099, binder.getState());
        assertNull(binder.getProfile());

        List<String> told = new ArrayList<>();
        IVpnServiceCallback.Stub callback = new IVpnServiceCallback.Stub() {
            @Override
            public void onTrafficUpdated(long rxRate, long txRate, long rxTotal, long txTotal) {
            }

            @Override
            public void onStateChanged(int state, String message) {
                told.add(state + " " + message);
            }
        };
        binder.registerCallback(callback);
        ServerConfig profile = new ServerConfig();
        profile.serverName = "Germany";
        binder.connect(profile);
        // Callbacks come through the main looper, so it must be idled before told is read.
        shadowOf(Looper.getMainLooper()).idle();
        // In this test environment the connect fails, so exactly one state change arrives,
        // carrying that failure message.
        assertEquals(Arrays.asList("4099 Failed to start VPN service, You might need to reboot your device"), told);
        // The profile is kept after the failed connect, while the state stays at the 4099 seen
        // before.
        assertEquals("Germany", binder.getProfile().serverName);
        assertEquals(4099, binder.getState());

        binder.unregisterCallback(callback);
        service.onStartCommand(new Intent("com.zalrinex.vpn.free.PREPARE_CANCEL"), 0, 2);
        shadowOf(Looper.getMainLooper()).idle();
        // Still one entry: the PREPARE_CANCEL command reached no callback after
        // unregisterCallback.
        assertEquals(1, told.size());
    }

    /** RateCounter: bytes per second since the last tick; with no new totals the rates fall to 0, once. */
    @Test
    public void rateCounterRule() throws Exception {
        SSVPNService service = Robolectric.buildService(SSVPNService.class).create().get();
        Object counter = field(service, "rateCounter").get(service);
        Method updateRates = counter.getClass().getDeclaredMethod("updateRates");
        updateRates.setAccessible(true);
        // The totals are 3,000,000 bytes received and 1,000,000 sent.
        counter.getClass().getDeclaredMethod("updateTotals", long.class, long.class).invoke(counter, 3000000L, 1000000L);

        // One second since the last tick, by the real clock the service reads.
        field(counter, "lastTime").set(counter, System.currentTimeMillis() - 1000);
        assertTrue((Boolean) updateRates.invoke(counter));
        long rx = field(counter, "rxRate").getLong(counter);
        long tx = field(counter, "txRate").getLong(counter);
        // The upper bounds are the totals spread over exactly one second; the lower bounds allow a
        // slower tick, since 3,000,000 bytes over 1,030 ms is about 2,912,000.
        assertTrue(rx + " " + tx, rx > 2900000 && rx <= 3000000 && tx > 960000 && tx <= 1000000);

        field(counter, "lastTime").set(counter, System.currentTimeMillis() - 1000);
        assertTrue((Boolean) updateRates.invoke(counter));
        // With the same totals on the next tick, both rates drop to 0 and updateRates still
        // reports a change.
        assertEquals(0L, field(counter, "rxRate").getLong(counter) + field(counter, "txRate").getLong(counter));
        field(counter, "lastTime").set(counter, System.currentTimeMillis() - 1000);
        // A third tick with the rates already at 0 reports no change, so the drop to 0 is
        // announced once.
        assertFalse((Boolean) updateRates.invoke(counter));
    }

    private static Field field(Object object, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at its superclasses.
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
