/*
 * Checks the accordion behaviour of the FAQ list. After setup and a main-looper idle, the first
 * row shows its answer and the second hides it, and a click on the second row swaps them. The
 * helpers look rows up by adapter position, so they work only for rows the RecyclerView has laid
 * out; a position that is not laid out gives null.
 */
package com.zalrinex.vpn.main.faq;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

public class FaqActivityTest extends AppTestBase {

    @Test
    public void firstAnswerOpenAndOpeningAnotherClosesIt() {
        FaqActivity activity = Robolectric.buildActivity(FaqActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.faq_recyclerView);
        // The idle lets the RecyclerView finish its layout pass, so view holders exist for
        // positions 0 and 1.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.faq_q1), question(list, 0));
        assertEquals(View.VISIBLE, answer(list, 0));
        assertEquals(View.GONE, answer(list, 1));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Idling again applies the rebind that the click caused before the visibilities are read.
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, answer(list, 0));
        assertEquals(View.VISIBLE, answer(list, 1));
        assertEquals(activity.getString(R.string.faq_a2), ((TextView) row(list, 1).findViewById(R.id.tv_answer)).getText().toString());
    }

    private static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String question(RecyclerView list, int position) {
        return ((TextView) row(list, position).findViewById(R.id.tv_question)).getText().toString();
    }

    private static int answer(RecyclerView list, int position) {
        return row(list, position).findViewById(R.id.tv_answer).getVisibility();
    }
}
