/*
 * Checks when the splash hands over to the main screen. The helper registers a VpnStateListener
 * with the registry's VpnController, builds the splash, and idles the main looper in real time
 * until onStarted fires. The tests then either advance the looper clock past the splash timer or
 * cancel that timer through the provider registered for FacebookNativeProvider. In both cases they
 * expect MainActivity to be started and the splash to be finishing.
 */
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

import obnerel.ads.AdRegistryPrimary;
import obnerel.li.core.intf.FacebookNativeProvider;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

public class SplashActivityTest extends AppTestBase {

    /** Opens the splash and waits until the config start has ended, without moving the clock. */
    private static Activity openSplashAfterConfigStart() throws Exception {
        // A one-element array lets the anonymous listener set a flag that the enclosing method
        // reads.
        boolean[] started = {false};
        ((VpnController) ServiceRegistry.getInstance().getService(VpnController.class)).addListener(new VpnStateListener() {
            @Override
            public void onStarted() {
                started[0] = true;
            }

            @Override
            public void onConfigLoaded(boolean success) {
            }
        });
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // This loop runs at most 200 rounds of 20 ms, about 4 s of wall time. idle runs only tasks
        // that are already due and does not move the looper clock, so the splash timer has not
        // advanced when the loop ends.
        for (int i = 0; i < 200 && !started[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(started[0]);
        return splash;
    }

    @Test
    public void opensMainAfterConfigStartAndTimer() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Activity splash = openSplashAfterConfigStart();
        // The 2500 ms timer still holds the splash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2400));
        assertNull(app.getNextStartedActivity());
        assertFalse(splash.isFinishing());

        // The remaining 100 ms brings the total to 2500 ms, so the timer's task is now due and
        // runs within this idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void opensMainWhenTheSharedTimerIsCancelled() throws Exception {
        Activity splash = openSplashAfterConfigStart();
        // Another user of the app's one timer (MainActivity's connect wait) cancels it first.
        ((FacebookNativeProvider) AdRegistryPrimary.getInstance().getService(FacebookNativeProvider.class)).cancel();
        // No looper idle follows the cancel, so the test expects MainActivity to be started inside
        // cancel() itself.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }
}
