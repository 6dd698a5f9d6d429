/*
 * Dialog that offers the booster screen. It keeps the context it was built with because the OK
 * handler uses it to open BoosterActivity right after dismissing the dialog. The dialog_booster
 * layout must contain a view with id btn_ok, or onCreate fails.
 */
package com.zalrinex.vpn.main.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.zalrinex.vpn.free.R;
import com.zalrinex.vpn.main.booster.BoosterActivity;

import obnerel.li.ui.dialog.BaseDialog;

/**
 * Offers the network boost after a connect; its button closes the dialog and opens the booster
 * screen.
 */
public class BoosterDialog extends BaseDialog {

    private Context context = null;

    public BoosterDialog(Context context) {
        super(context, R.style.DialogTheme);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_booster);

        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                BoosterActivity.start(context);
            }
        });
    }
}
