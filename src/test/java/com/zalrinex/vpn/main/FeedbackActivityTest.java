/*
 * Tests of the feedback form. Ticking problem rows, typing text and submitting sends one JSON
 * feedback to the server and then finishes the screen. An empty form shows a toast instead and the
 * screen stays open. Each problem row becomes a boolean field in the JSON, and the text is sent
 * cut to its first 200 characters.
 */
package com.zalrinex.vpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.free.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class FeedbackActivityTest extends AppTestBase {

    @Test
    public void sendsTickedProblemsAndTextThenCloses() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Each row toggles its problem on click; rows left unclicked are sent as false.
        activity.findViewById(R.id.rl_cannot_access).performClick();
        activity.findViewById(R.id.rl_crash).performClick();
        ((EditText) activity.findViewById(R.id.et_content)).setText("too slow at night");
        activity.findViewById(R.id.tv_submit).performClick();

        // The screen finishes after submitting, so waiting for that comes before reading the
        // server's feedbacks.
        assertTrue(waitFor(() -> activity.isFinishing()));
        assertEquals(1, server.feedbacks().size());
        JSONObject sent = new JSONObject(server.feedbacks().get(0));
        assertFalse(sent.getBoolean("connection_failed"));
        assertTrue(sent.getBoolean("cannot_access"));
        assertFalse(sent.getBoolean("slow_speed"));
        assertFalse(sent.getBoolean("auto_disconnected"));
        assertTrue(sent.getBoolean("crash"));
        assertEquals("too slow at night", sent.getString("content"));
    }

    @Test
    public void emptyFormIsRefusedAndLongTextIsCut() throws Exception {
        FeedbackActivity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        activity.findViewById(R.id.tv_submit).performClick();
        // Runs pending main-thread work, so the refusal toast has been shown before it is read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.feedback_no_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        StringBuilder text = new StringBuilder();
        // 201 letters cycling through a to z, one more than is kept. The dropped 201st letter is
        // 's', since 200 % 26 = 18.
        for (int i = 0; i < 201; i++) {
            text.append((char) ('a' + i % 26));
        }
        ((EditText) activity.findViewById(R.id.et_content)).setText(text);
        activity.findViewById(R.id.tv_submit).performClick();
        assertTrue(waitFor(() -> activity.isFinishing()));
        // Exactly one feedback, because the refused empty submit sent nothing.
        assertEquals(1, server.feedbacks().size());
        assertEquals(text.substring(0, 200), new JSONObject(server.feedbacks().get(0)).getString("content"));
    }
}
