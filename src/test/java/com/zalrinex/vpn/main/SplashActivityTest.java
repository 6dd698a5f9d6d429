package com.zalrinex.vpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.api.VpnController;
import com.zalrinex.vpn.api.VpnStateListener;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class SplashActivityTest extends AppTestBase {

    @Test
    public void opensMainAfterConfigStartAndTimer() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        boolean[] started = {false};
        ((VpnController) ServiceRegistry.getInstance().getService(VpnController.class)).addListener(new VpnStateListener() {
            @Override
            public void onStarted() {
                started[0] = true;
            }

            @Override
            public void onResult(boolean success) {
            }
        });
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The config start ends without the clock moving: the 2500 ms timer still holds the splash.
        for (int i = 0; i < 200 && !started[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(started[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(app.getNextStartedActivity());
        assertFalse(splash.isFinishing());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
