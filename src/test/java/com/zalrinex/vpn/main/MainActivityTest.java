/*
 * Tests of the main screen's loading, its error dialogs, its drawer links and the remote notice.
 * openMain builds the activity and waits for the state label to leave loading. The static helpers
 * read the state label, the last shown dialog of a type, a dialog's text and the next started
 * activity, and other test classes reuse them. Error cases change the server's answers or the
 * connectivity shadow before opening, then tap the action button to retry. Notice tests add a
 * ConfigListener before opening, so they can wait until the notice answer has been handled.
 */
package com.zalrinex.vpn.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.zalrinex.vpn.AppTestBase;
import com.zalrinex.vpn.config.api.ConfigListener;
import com.zalrinex.vpn.config.api.VpnConfigSource;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.dialog.MessageDialog;
import com.zalrinex.vpn.main.dialog.NoticeDialog;
import com.zalrinex.vpn.main.faq.FaqActivity;
import com.zalrinex.vpn.node2.ConnectionManager;
import com.zalrinex.vpn.services.ServiceRegistry;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainActivityTest extends AppTestBase {

    /** Opens the main screen and waits until it leaves the loading state. */
    static MainActivity openMain() throws InterruptedException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The wait's result is not checked: a screen still loading at the limit is returned as it
        // is, and the caller's assertions report it.
        waitFor(() -> !main.getString(R.string.loading).contentEquals(state(main)));
        return main;
    }

    static CharSequence state(Activity main) {
        return ((TextView) main.findViewById(R.id.tv_state)).getText();
    }

    /** The last shown dialog of this type, or null. */
    static <T extends Dialog> T dialog(Class<T> type) {
        T found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Scans to the end so the latest match wins. A dialog of a subclass of the type counts
            // too.
            found = type.isInstance(dialog) ? type.cast(dialog) : found;
        }
        return found;
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    static Intent nextActivity() {
        // Pops from the queue, so each call sees the next launch, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String storeUrl(String pkg) {
        return "market://details?id=" + pkg;
    }

    @Test
    public void loadFetchesNodesAndConfigThenOffersConnect() throws Exception {
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.connect), state(main).toString());
        // The request log holds method and path, as in this entry.
        assertTrue(server.requests().contains("GET /api/v3/config/mango_android"));
        assertTrue(((ConnectionManager) ServiceRegistry.getInstance().getService(ConnectionManager.class)).getNodes().size() > 1);
        // The node row is clickable once loading is done.
        assertTrue(main.findViewById(R.id.ll_node).isClickable());
        assertNull(dialog(MessageDialog.class));
    }

    @Test
    public void noNetworkShowsItsDialogAndRetryLoadsAgain() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored for the retry.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.retry), state(main).toString());
        assertEquals(main.getString(R.string.hint_network_error), text(dialog(MessageDialog.class), R.id.tv_content));
        // With no network the config is never requested.
        assertFalse(server.requests().contains("GET /api/v3/config/mango_android"));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        main.findViewById(R.id.ll_action).performClick();
        // The retry reloads with the network back and ends on Connect.
        waitFor(() -> main.getString(R.string.connect).contentEquals(state(main)));
        assertEquals(main.getString(R.string.connect), state(main).toString());
    }

    @Test
    public void refusingConfigShowsItsDialog() throws Exception {
        // A plain-text body in place of the JSON config.
        server.setAnswer("/api/v3/config/mango_android", "Do not support China");
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.retry), state(main).toString());
        assertEquals(main.getString(R.string.hint_china_disable_error), text(dialog(MessageDialog.class), R.id.tv_content));

        // Null removes the override, so the served config.json is answered again, now with
        // vpn_enable off.
        server.setAnswer("/api/v3/config/mango_android", null);
        server.setData("config.json", "{\"switch\":{\"switch_country\":[{\"country\":[\"default\"],\"switch\":{\"vpn_enable\":false}}]}}");
        // Clears the recorded dialogs, so dialog() finds the new one and not the earlier China
        // dialog.
        ShadowDialog.reset();
        main.findViewById(R.id.ll_action).performClick();
        waitFor(() -> dialog(MessageDialog.class) != null);
        assertEquals(main.getString(R.string.retry), state(main).toString());
        assertEquals(main.getString(R.string.hint_vpn_disable_error), text(dialog(MessageDialog.class), R.id.tv_content));
    }

    @Test
    public void drawerEntriesStartTheirIntents() throws Exception {
        MainActivity main = openMain();
        // Each click starts one activity, read right after so the queue stays in step with the
        // clicks.
        main.findViewById(R.id.ll_share).performClick();
        Intent share = nextActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(main.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));
        main.findViewById(R.id.ll_rate).performClick();
        assertEquals(storeUrl(main.getPackageName()), nextActivity().getDataString());
        main.findViewById(R.id.ll_service).performClick();
        assertEquals("http://app-vendor.example/terms.html", nextActivity().getDataString());
        main.findViewById(R.id.ll_privacy).performClick();
        assertEquals("http://app-vendor.example/policy.html", nextActivity().getDataString());
        main.findViewById(R.id.ll_faq).performClick();
        assertEquals(FaqActivity.class.getName(), nextActivity().getComponent().getClassName());
        main.findViewById(R.id.ll_feedback).performClick();
        assertEquals(FeedbackActivity.class.getName(), nextActivity().getComponent().getClassName());
    }

    /** Opens the main screen with this notice and waits until the notice answer has been handled. */
    private MainActivity openWithNotice(String notice) throws Exception {
        server.setData("notice.json", notice);
        // One-element array, so the anonymous listener can set it.
        boolean[] told = {false};
        ((VpnConfigSource) ServiceRegistry.getInstance().getService(VpnConfigSource.class)).addListener(new ConfigListener() {
            @Override
            public void onNoticeLoaded(boolean success) {
                // Only a success sets the flag, so a failed notice load makes the assertion below
                // fail.
                told[0] = success;
            }

            @Override
            public void onFeedbackSent(boolean success) {
            }
        });
        MainActivity main = openMain();
        waitFor(() -> told[0]);
        assertTrue(told[0]);
        return main;
    }

    @Test
    public void flaggedNoticeShowsAndItsStoreLinkOpensThenForceExitCloses() throws Exception {
        MainActivity main = openWithNotice("{\"title\":\"News\",\"content\":\"<b>New</b> servers\",\"link\":\"package:com.example.app\",\"force_exit\":true,\"show\":true}");
        NoticeDialog notice = dialog(NoticeDialog.class);
        assertEquals("News", text(notice, R.id.tv_title));
        // The content's HTML tags are dropped when shown, leaving plain text.
        assertEquals("New servers", text(notice, R.id.tv_description));
        notice.findViewById(R.id.btn_ok).performClick();
        // A package: link opens the store page for that package.
        assertEquals(storeUrl("com.example.app"), nextActivity().getDataString());
        // With force_exit true, the main screen closes after the button.
        assertTrue(main.isFinishing());
    }

    @Test
    public void noticeHttpLinkOpensBrowserAndKeepsScreen() throws Exception {
        MainActivity main = openWithNotice("{\"title\":\"News\",\"link\":\"https://example.com/n\",\"show\":true}");
        dialog(NoticeDialog.class).findViewById(R.id.btn_ok).performClick();
        Intent browser = nextActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/n", browser.getDataString());
        // Without force_exit the screen stays open.
        assertFalse(main.isFinishing());
    }

    @Test
    public void noticeNotFlaggedIsNotShown() throws Exception {
        openWithNotice("{\"title\":\"News\",\"content\":\"text\",\"show\":false}");
        // With show false no notice dialog appears, even though the notice loaded.
        assertNull(dialog(NoticeDialog.class));
    }
}
