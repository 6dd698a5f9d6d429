/*
 * Dialog base that adds showDialog, which sets both cancel rules and shows the dialog in one call.
 */
package obnerel.li.ui.dialog;

import android.app.Dialog;
import android.content.Context;

/**
 * Base of the app's dialogs.
 */
public class BaseDialog extends Dialog {

    public BaseDialog(Context context) {
        super(context);
    }

    /**
     * themeResId picks the style resource the Dialog is built with.
     */
    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    /**
     * Sets whether the back key and a touch outside close the dialog, then shows it.
     */
    public void showDialog(boolean cancelable, boolean canceledOnTouchOutside) {
        // Both rules are set before show, so they hold from the moment the dialog appears.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        show();
    }
}
