/*
 * Collects a feedback report made of five toggled problem flags and optional free text, and sends
 * it through the VpnConfigSource service. Each option row flips its boolean and redraws all five
 * check icons from those booleans. Submitting with no flag and no text only shows a toast.
 * Otherwise the text is capped, the request is sent, and the waiting dialog stays up until the
 * listener's onFeedbackSent closes the screen.
 */
package com.zalrinex.vpn.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrinex.vpn.services.ServiceRegistry;
import com.zalrinex.vpn.config.api.ConfigListener;
import com.zalrinex.vpn.config.api.VpnConfigSource;
import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.ad.AdActivity;
import com.zalrinex.vpn.main.dialog.FeedbackDialog;

import obnerel.li.util.EventLogger;

public class FeedbackActivity extends AdActivity {

    private RelativeLayout optionConnectionFailed = null;
    private RelativeLayout optionCannotAccess = null;
    private RelativeLayout optionSlowSpeed = null;
    private RelativeLayout optionAutoDisconnected = null;
    private RelativeLayout optionCrash = null;
    private ImageView checkConnectionFailed = null;
    private ImageView checkCannotAccess = null;
    private ImageView checkSlowSpeed = null;
    private ImageView checkAutoDisconnected = null;
    private ImageView checkCrash = null;
    private EditText contentInput = null;
    private TextView submitButton = null;

    /**
     * Created once in onCreate and reused for every submit.
     */
    private FeedbackDialog feedbackDialog = null;
    private VpnConfigSource feedbackManager = null;
    private ConfigListener feedbackListener = null;

    /**
     * The five flags start unchecked. They are the only state behind the check icons and are
     * passed unchanged to sendFeedback.
     */
    private boolean isConnectionFailed = false;
    private boolean isCannotAccess = false;
    private boolean isSlowSpeed = false;
    private boolean isAutoDisconnected = false;
    private boolean isCrash = false;

    /**
     * Builds the explicit intent that other screens use to open this activity.
     */
    public static Intent createIntent(Context context) {
        return new Intent(context, FeedbackActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        EventLogger.logEvent("feedback", "create", null);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView tv_title = findViewById(R.id.tv_title);
        tv_title.setText(getResources().getString(R.string.feedback_toolbar_title));
        setupToolbar(toolbar);

        optionConnectionFailed = (RelativeLayout) findViewById(R.id.rl_connection_failed);
        // Each row toggles one flag, so tapping a row twice returns it to unchecked.
        optionConnectionFailed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isConnectionFailed = !isConnectionFailed;
                refreshCheckboxes();
            }
        });
        optionCannotAccess = (RelativeLayout) findViewById(R.id.rl_cannot_access);
        optionCannotAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCannotAccess = !isCannotAccess;
                refreshCheckboxes();
            }
        });
        optionSlowSpeed = (RelativeLayout) findViewById(R.id.rl_slow_speed);
        optionSlowSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isSlowSpeed = !isSlowSpeed;
                refreshCheckboxes();
            }
        });
        optionAutoDisconnected = (RelativeLayout) findViewById(R.id.rl_auto_disconnected);
        optionAutoDisconnected.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isAutoDisconnected = !isAutoDisconnected;
                refreshCheckboxes();
            }
        });
        optionCrash = (RelativeLayout) findViewById(R.id.rl_crash);
        optionCrash.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                isCrash = !isCrash;
                refreshCheckboxes();
            }
        });
        checkConnectionFailed = (ImageView) findViewById(R.id.iv_connection_failed);
        checkCannotAccess = (ImageView) findViewById(R.id.iv_cannot_access);
        checkSlowSpeed = (ImageView) findViewById(R.id.iv_slow_speed);
        checkAutoDisconnected = (ImageView) findViewById(R.id.iv_auto_disconnected);
        checkCrash = (ImageView) findViewById(R.id.iv_crash);

        contentInput = (EditText) findViewById(R.id.et_content);
        submitButton = (TextView) findViewById(R.id.tv_submit);
        // setOnClickListener on the next line makes the view clickable again, so taps on submit
        // still reach the listener.
        submitButton.setClickable(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = contentInput.getText().toString();
                // Any checked flag is enough to send, even with empty text. Text made only of
                // spaces is not empty to TextUtils.isEmpty, so it also passes this check.
                if (!isConnectionFailed && !isCannotAccess && !isSlowSpeed && !isAutoDisconnected && !isCrash && TextUtils.isEmpty(content)) {
                    Toast.makeText(FeedbackActivity.this, getString(R.string.feedback_no_message), Toast.LENGTH_LONG).show();
                    return;
                }
                // Messages over 200 characters are cut to their first 200. A 250-character message
                // sends 200 characters, as does one of exactly 200.
                if (!TextUtils.isEmpty(content) && content.length() > 200) {
                    content = content.substring(0, 200);
                }
                // The dialog shows only when sendFeedback accepts the request. The first argument
                // is always an empty string here.
                if (feedbackManager.sendFeedback("", isConnectionFailed, isCannotAccess, isSlowSpeed, isAutoDisconnected, isCrash, content)) {
                    // Each accepted submit calls show again on the same dialog instance, including
                    // a second tap made before the result arrives.
                    feedbackDialog.show();
                }
            }
        });

        // The dialog, service and listener are set up after the click handlers, which works
        // because no tap can arrive before onCreate returns.
        feedbackDialog = new FeedbackDialog(this);
        feedbackManager = (VpnConfigSource) ServiceRegistry.getInstance().getService(VpnConfigSource.class);
        feedbackListener = new ConfigListener() {

            // Any feedback-sent callback, successful or not, dismisses the dialog and closes the
            // screen.
            @Override
            public void onFeedbackSent(boolean success) {
                feedbackDialog.dismiss();
                finish();
            }

            // Notice loads also arrive through this listener, and this screen ignores them.
            @Override
            public void onNoticeLoaded(boolean success) {

            }
        };
        // Registered for the activity's whole life and removed in onDestroy, so a result arriving
        // after the screen is gone is not delivered to it.
        feedbackManager.addListener(feedbackListener);

        // Draws the initial unchecked state before the user taps anything.
        refreshCheckboxes();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null only if onCreate failed before the service lookup.
        if (null != feedbackManager) {
            feedbackManager.removeListener(feedbackListener);
        }
    }

    /**
     * Redraws all five icons from the flags rather than only the changed one, so the icons and
     * flags cannot drift apart.
     */
    private void refreshCheckboxes() {
        checkConnectionFailed.setImageResource(isConnectionFailed ? R.drawable.icon_check_box_on : R.drawable.icon_check_box_off);
        checkCannotAccess.setImageResource(isCannotAccess ? R.drawable.icon_check_box_on : R.drawable.icon_check_box_off);
        checkSlowSpeed.setImageResource(isSlowSpeed ? R.drawable.icon_check_box_on : R.drawable.icon_check_box_off);
        checkAutoDisconnected.setImageResource(isAutoDisconnected ? R.drawable.icon_check_box_on : R.drawable.icon_check_box_off);
        checkCrash.setImageResource(isCrash ? R.drawable.icon_check_box_on : R.drawable.icon_check_box_off);
    }
}
