/*
 * Before each test, clears by reflection the static instance fields of the ad registries,
 * ServiceRegistry and AppContext. It then starts a WebApiServer on a free port and points UrlUtils
 * at it, and the server stops after each test.
 */
package com.zalrinex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zalrinex.shadowsocks.AppContext;
import com.zalrinex.vpn.services.ServiceRegistry;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import obnerel.ads.AdRegistryPrimary;
import obnerel.ads.AdRegistrySecondary;
import obnerel.li.util.UrlUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import webapi.WebApiServer;

/**
 * Base of the app's tests: each test gets new registries (so new managers, as at a fresh start) and
 * the web API stand-in on 127.0.0.1 with the app pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected WebApiServer server;

    @Before
    public void startApp() throws Exception {
        for (Class<?> registry : new Class<?>[]{AdRegistryPrimary.class, AdRegistrySecondary.class, ServiceRegistry.class, AppContext.class}) {
            // Each class must declare a static field named instance, or setup fails; set(null,
            // null) works only on a static field.
            Field instance = registry.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        server = new WebApiServer(0);
        server.start();
        UrlUtils.setBaseUrl("http://127.0.0.1:" + server.getPort());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Idles the main looper in steps, giving the app's background threads time, until done or about 10 s. */
    protected static boolean waitFor(BooleanSupplier done) throws InterruptedException {
        // 200 steps of 100 ms looper time and a 50 ms sleep come to about 10 s of real time and 20
        // s on the looper clock.
        for (int i = 0; i < 200; i++) {
            if (done.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        // A last check after the final step, so a condition met then still counts.
        return done.getAsBoolean();
    }
}
