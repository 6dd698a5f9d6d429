/*
 * Follows one boost run on the booster screen and then a repeat visit. With frames paused, the
 * first activity is caught mid-boost, where back brings up a MessageDialog instead of finishing.
 * Unpausing lets one frame finish the circle, rocket and tick, and the boost time is written to
 * preferences. A second activity opened within the interval shows the finished state at once and
 * finishes on back. Two helpers read the status text and, by reflection, the tick view's private
 * progress field.
 */
package com.zalrinex.vpn.main.booster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.dialog.MessageDialog;
import com.zalrinex.vpn.main.view.TickView;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

public class BoosterActivityTest extends AppTestBase {

    @Test
    public void boostRunsToTheTickAndIsNotRepeatedWithinTheInterval() throws Exception {
        // Frames wait for the clock, so the boost is seen running rather than done in one idle.
        ShadowChoreographer.setPaused(true);
        BoosterActivity first = Robolectric.buildActivity(BoosterActivity.class).setup().get();
        TickView tick = first.findViewById(R.id.view_tick);
        View rocket = first.findViewById(R.id.iv_rocket);
        // The status is not yet the completed text, so the boost is still running when back is
        // pressed.
        assertFalse(first.getString(R.string.network_complete).equals(status(first)));
        first.onBackPressed();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm instanceof MessageDialog && confirm.isShowing());
        assertFalse(first.isFinishing());
        confirm.dismiss();

        // Unpaused, each frame advances the clock: the next frame runs the circle (15 s), rocket and tick.
        ShadowChoreographer.setPaused(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        assertEquals(360f, tick.getSweepAngle(), 0f);
        // The rocket has moved up by the full dimension: its translation equals minus the resource
        // value, within 0.01.
        assertEquals(-first.getResources().getDimension(R.dimen.booster_rocket_translation_y), rocket.getTranslationY(), 0.01f);
        assertEquals(1f, tickProgress(tick), 0f);
        assertEquals(first.getString(R.string.network_complete), status(first));
        // The stored time must lie within 2000 ms of now. The default of 0 would fail this check,
        // so the finished boost must have written the key.
        assertEquals(System.currentTimeMillis(), PreferenceManager.getDefaultSharedPreferences(first).getLong("booster_time_key", 0), 2000);

        BoosterActivity again = Robolectric.buildActivity(BoosterActivity.class).setup().get();
        TickView tickAgain = again.findViewById(R.id.view_tick);
        assertEquals(first.getString(R.string.network_complete), status(again));
        // Right after setup the rocket is hidden and the tick is full, because the last boost lies
        // within the interval and the animation is skipped.
        assertEquals(View.GONE, again.findViewById(R.id.iv_rocket).getVisibility());
        assertEquals(360f, tickAgain.getSweepAngle(), 0f);
        assertEquals(1f, tickProgress(tickAgain), 0f);
        again.onBackPressed();
        // Unlike during the running boost, back now finishes the screen at once, with no confirm
        // dialog.
        assertTrue(again.isFinishing());
    }

    private static String status(BoosterActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }

    private static float tickProgress(TickView view) throws Exception {
        // This reads a private field by reflection, so renaming tickProgress in TickView fails at
        // run time with NoSuchFieldException rather than at compile time.
        Field field = TickView.class.getDeclaredField("tickProgress");
        field.setAccessible(true);
        return field.getFloat(view);
    }
}
