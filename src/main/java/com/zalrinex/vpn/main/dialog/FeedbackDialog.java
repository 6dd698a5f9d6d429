/*
 * A dialog built from dialog_feedback that neither the back key nor an outside touch can close, so
 * only a dismiss call from code ends it.
 */
package com.zalrinex.vpn.main.dialog;

import android.content.Context;
import android.os.Bundle;

import com.zalrinex.vpn.free.R;

import obnerel.li.ui.dialog.BaseDialog;

/**
 * Shown while a feedback message is being sent; the feedback screen dismisses it when the send
 * ends.
 */
public class FeedbackDialog extends BaseDialog {

    public FeedbackDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_feedback);
        // Only the end of the send closes it.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
