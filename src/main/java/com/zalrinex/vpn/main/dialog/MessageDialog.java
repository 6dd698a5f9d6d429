/*
 * Modal message dialog: callers set the message and button labels before showing it, and onCreate
 * builds the view from those fields. A blank label hides its button. Either button dismisses the
 * dialog and then notifies the optional listener. Neither back press nor outside touches can close
 * it.
 */
package com.zalrinex.vpn.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;

import obnerel.li.ui.dialog.BaseDialog;

public class MessageDialog extends BaseDialog {

    private MessageListener listener = null;
    private Context context = null;

    private TextView contentView = null;

    private Button okButton = null;
    private Button cancelButton = null;

    private String message = null;
    private Spanned spannedMessage = null;

    private String okText = null;
    private String cancelText = null;

    public MessageDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        init();
    }

    private void init() {

    }

    public void setListener(MessageListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message);
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // A dialog with no plain-text message closes itself at once, before any views or buttons
        // are bound.
        if (TextUtils.isEmpty(message)) {
            dismiss();
            return;
        }

        contentView = (TextView) findViewById(R.id.tv_content);
        if (!TextUtils.isEmpty(message)) {
            contentView.setText(message);
        } else if (spannedMessage != null) {
            contentView.setText(spannedMessage);
        }

        okButton = (Button) findViewById(R.id.btn_ok);
        // A null or empty okText hides the button, so setButtonTexts must supply it for a confirm
        // action to exist.
        if (TextUtils.isEmpty(okText)) {
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setText(okText);
            okButton.setVisibility(View.VISIBLE);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Null-checked because setListener is optional; the callback runs after dismiss
                // has been called.
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        // 取消按钮
        cancelButton = (Button) findViewById(R.id.btn_cancel);
        if (TextUtils.isEmpty(cancelText)) {
            cancelButton.setVisibility(View.GONE);
        } else {
            cancelButton.setText(cancelText);
            cancelButton.setVisibility(View.VISIBLE);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
    }

    /**
     * Only read in onCreate, so it must be set before the dialog is first shown.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    /**
     * Either argument may be null or empty to hide that button; both are applied only when
     * onCreate runs.
     */
    public void setButtonTexts(String okString, String cancel) {
        okText = okString;
        cancelText = cancel;
    }

    /**
     * Callbacks for the two buttons, each invoked after the dialog's dismiss call.
     */
    public interface MessageListener {
        void onConfirm();

        void onCancel();
    }

}
