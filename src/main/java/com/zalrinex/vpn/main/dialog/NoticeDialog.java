/*
 * Modal notice dialog with an optional title, an HTML-formatted description and one or two
 * buttons, configured through setters and built from those fields in onCreate. Button type 1, the
 * default, hides the cancel button; any other value leaves it as the layout defines it. Both
 * buttons cancel the dialog and then call the optional listener. Back press and outside touches
 * are disabled, so only the buttons close it.
 */
package com.zalrinex.vpn.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalrinex.vpn.free.R;

import obnerel.li.ui.dialog.BaseDialog;

public class NoticeDialog extends BaseDialog {

    private NoticeListener listener = null;
    private Context context = null;

    private TextView titleView = null;
    private TextView descriptionView = null;
    private Button okButton = null;
    private Button cancelButton = null;

    private String title = null;
    private String description = null;
    private String okText = null;
    private String cancelText = null;

    /**
     * 1 means a single OK button; any other value keeps the cancel button's layout visibility.
     */
    private int buttonType = 1;

    public NoticeDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
        init();
    }

    private void init() {

    }

    public void setListener(NoticeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notice);

        titleView = (TextView) findViewById(R.id.tv_title);
        // An empty title hides its view rather than showing a blank line; the description below
        // follows the same rule.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
        }

        descriptionView = (TextView) findViewById(R.id.tv_description);
        if (TextUtils.isEmpty(description)) {
            descriptionView.setVisibility(View.GONE);
        } else {
            // The text is parsed as HTML, so tags such as b or br are rendered rather than shown,
            // and literal angle brackets or ampersands must be escaped.
            descriptionView.setText(Html.fromHtml(description));
        }

        okButton = (Button) findViewById(R.id.btn_ok);
        // Without a custom label the button keeps the text from the layout.
        if (!TextUtils.isEmpty(okText)) {
            okButton.setText(okText);
        }
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel() rather than dismiss() also fires any OnCancelListener set on the dialog
                // before it closes; the listener then learns which button was pressed.
                cancel();
                if (listener != null) {
                    listener.onConfirm();
                }
            }
        });

        cancelButton = (Button) findViewById(R.id.btn_cancel);
        if (buttonType == 1) {
            cancelButton.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });

        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Must be called before the first show, since onCreate reads it only once.
     */
    public void setButtonType(int type) {
        this.buttonType = type;
    }

    public interface NoticeListener {
        void onConfirm();

        void onCancel();
    }

}
