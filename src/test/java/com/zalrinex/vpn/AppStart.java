// The start runner: starts the web API stand-in and runs the app in Robolectric from the launcher activity to the main screen.
package com.zalrinex.vpn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import obnerel.li.util.UrlUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;

import webapi.WebApiServer;

/**
 * Run with `mvn test -Dtest=AppStart`; -Dwebapi=off points the app at a closed port instead. It
 * prints what the main screen shows and writes target/main-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Drives SplashActivity and then whatever activity it asks for, against a local WebApiServer
     * or a closed port, then prints the main screen's texts and saves its image.
     */
    @Test
    public void start() throws Exception {
        WebApiServer server = null;
        int port;
        if ("off".equals(System.getProperty("webapi"))) {
            // No server is started; requests to this port fail, which shows how the app copes
            // without the web API.
            port = WebApiServer.findClosedPort();
        } else {
            // Port 0 lets the system pick a free port, and getPort reads the one chosen.
            server = new WebApiServer(0);
            server.start();
            port = server.getPort();
        }
        // Set before any activity is built, so the app's first requests already go to this port.
        UrlUtils.setBaseUrl("http://127.0.0.1:" + port);
        System.out.println("app: web API at " + UrlUtils.buildUrl(""));

        try {
            ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
            Activity activity = Robolectric.buildActivity(SplashActivity.class).setup().get();
            System.out.println("app: " + activity.getClass().getSimpleName());
            // The host's part: the splash screen only asks for the next screen, the runner starts it.
            Intent[] next = new Intent[1];
            // getNextStartedActivity takes the oldest recorded start intent off its queue, so the
            // lambda keeps it in next[0]; the wait gives the splash screen's timers and threads
            // time to ask.
            waitFor(() -> (next[0] = application.getNextStartedActivity()) != null);
            if (next[0] == null) {
                // Returning here still runs the finally block, so the server is stopped.
                System.out.println("app: the splash screen started no activity");
                return;
            }
            // The intent must name a component; its class is loaded and built with the same
            // intent, so its extras reach it.
            Class<? extends Activity> type = Class.forName(next[0].getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next[0]).setup().get();
            System.out.println("app: " + activity.getClass().getSimpleName());

            TextView state = activity.findViewById(R.id.tv_state);
            TextView hint = activity.findViewById(R.id.tv_hint);
            TextView node = activity.findViewById(R.id.tv_node);
            String loading = activity.getString(R.string.loading);
            // Done once the state text is set to something other than the loading string.
            waitFor(() -> state.getText().length() > 0 && !loading.contentEquals(state.getText()));
            // A little more time for what follows the state (ads, the notice).
            for (int i = 0; i < 10; i++) {
                idle();
            }

            System.out.println("main screen: state \"" + state.getText() + "\", hint \"" + hint.getText() + "\", node \"" + node.getText() + "\"");
            screenshot(activity, new File("target/main-screen.png"));
        } finally {
            if (server != null) {
                server.stop();
            }
        }
    }

    /** Idles the main looper in steps, giving background threads time, until done or about 15 s. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // 150 steps of 100 ms looper time plus a 100 ms sleep each give at most about 15 s of real
        // time.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            idle();
        }
    }

    private static void idle() throws InterruptedException {
        // idleFor moves the paused main looper's clock 100 ms and runs what falls due; the sleep
        // lets real background threads progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Thread.sleep(100);
    }

    private static void screenshot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        // The size is the decor view's laid-out size; at 360 dp and xhdpi's 2x density the width
        // is 720 px. A decor with zero width or height makes createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode, set on the class, makes this draw real pixels.
        decor.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
