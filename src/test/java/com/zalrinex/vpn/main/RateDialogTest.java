/*
 * Drives the rating dialog through Robolectric. The main screen is opened with a bound VPN service
 * and the stored connect count is seeded, then repeated connects show whether the dialog appears,
 * which activity a star tap launches, and whether the same dialog instance is kept. Frames are
 * paused for every test, so the helpers end each star's intro animation by hand before clicking. A
 * second test checks that the five stars report the scores 1 to 5 through the listener, in order.
 */
package com.zalrinex.vpn.main;

import static com.zalrinex.vpn.main.ConnectTest.bindService;
import static com.zalrinex.vpn.main.ConnectTest.connectGranted;
import static com.zalrinex.vpn.main.MainActivityTest.dialog;
import static com.zalrinex.vpn.main.MainActivityTest.nextActivity;
import static com.zalrinex.vpn.main.MainActivityTest.openMain;
import static com.zalrinex.vpn.node.VpnNodeManagerTest.manager;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.zalrinex.shadowsocks.core.SSVPNService;
import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.dialog.RateDialog;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

public class RateDialogTest extends AppTestBase {
    /**
     * The order matters: tap indexes this array with star - 1, and the expected scores 1 to 5 both
     * rely on it running from the first star to the fifth.
     */
    private static final int[] STARS = {R.id.rl_star_1, R.id.rl_star_2, R.id.rl_star_3, R.id.rl_star_4, R.id.rl_star_5};
    private SSVPNService service;
    private MainActivity main;

    /** Connects the picked node through the app and the real service, disconnecting first when connected. */
    private void connected() throws Exception {
        // This branch runs only when the screen already reads Connected. A click on the action row
        // disconnects, and the wait must see Connect before connectGranted starts a new
        // connection, so each call counts as one fresh connect.
        if (main.getString(R.string.connected).contentEquals(MainActivityTest.state(main))) {
            main.findViewById(R.id.ll_action).performClick();
            assertTrue(waitFor(() -> main.getString(R.string.connect).contentEquals(MainActivityTest.state(main))));
        }
        connectGranted(main, service);
    }

    /** The display's part (Robolectric draws no frames): runs each star's intro animation to its end. */
    private static void endIntro(RateDialog rate) {
        long now = SystemClock.uptimeMillis();
        for (int id : STARS) {
            Animation intro = rate.findViewById(id).getAnimation();
            // When the animation has no start time yet, this first call sets it to now. The second
            // call, 5000 ms later, is taken to lie past the intro's end, so the final state
            // applies.
            intro.getTransformation(now, new Transformation());
            intro.getTransformation(now + 5000, new Transformation());
        }
    }

    private static void tap(RateDialog rate, int star) throws Exception {
        endIntro(rate);
        rate.findViewById(STARS[star - 1]).performClick();
        // The wait's result is ignored, so a tap that leaves the dialog showing does not fail
        // here; the assertions that follow decide.
        waitFor(() -> !rate.isShowing());
    }

    @Before
    public void pauseFrames() {
        // The endless finger animation would otherwise keep the looper busy at one instant.
        ShadowChoreographer.setPaused(true);
    }

    @Test
    public void fifthConnectAsksRatingFiveOpensStoreFewerFeedback() throws Exception {
        service = bindService();
        main = openMain();
        manager().setCurrentNode(manager().getNodes().get(3));
        // With 3 stored, the next connect shows no dialog and the one after it does, which is the
        // fifth connect in the test's name.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("connected_count", 3).commit();
        connected();
        assertNull(dialog(RateDialog.class));
        connected();
        RateDialog rate = dialog(RateDialog.class);
        tap(rate, 5);
        assertEquals(MainActivityTest.storeUrl(main.getPackageName()), nextActivity().getDataString());
        assertEquals(main.getString(R.string.rate_gp), ShadowToast.getTextOfLatestToast());
        connected();
        // After a five-star tap, a further connect still finds the same dialog as the latest one,
        // so no new RateDialog has been shown.
        assertSame(rate, dialog(RateDialog.class));

        // Reseeding the count to 4 makes the very next connect show a fresh dialog, so the
        // two-star path can be checked.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("connected_count", 4).commit();
        connected();
        // The old value of rate is taken as the first argument before the assignment runs. The
        // call therefore compares the old dialog with the new one and leaves rate pointing at the
        // new one.
        assertNotSame(rate, rate = dialog(RateDialog.class));
        tap(rate, 2);
        assertEquals(FeedbackActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    @Test
    public void starsReportOneToFive() throws Exception {
        RateDialog rate = new RateDialog(openMain());
        List<Integer> scores = new ArrayList<>();
        rate.setListener(scores::add);
        rate.show();
        // The idle runs the work that show posted, so the star views carry their intro animations
        // before endIntro reads them.
        shadowOf(Looper.getMainLooper()).idle();
        endIntro(rate);
        for (int id : STARS) {
            rate.findViewById(id).performClick();
        }
        waitFor(() -> scores.size() == 5);
        assertEquals(List.of(1, 2, 3, 4, 5), scores);
    }
}
