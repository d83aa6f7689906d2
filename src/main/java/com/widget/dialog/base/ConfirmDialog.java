/*
 * A two-button alert that back presses and outside taps cannot dismiss. The negative button shows
 * leftText and the positive one rightText, and each passes the tapped Button to its own listener.
 */
package com.widget.dialog.base;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(Context context, String message, String leftText, String rightText,
                         final View.OnClickListener leftListener, final View.OnClickListener rightListener) {
        super(context);
        setMessage(message);
        setCancelable(false);
        setButton(BUTTON_NEGATIVE, leftText, (dialog, which) -> leftListener.onClick(getButton(which)));
        setButton(BUTTON_POSITIVE, rightText, (dialog, which) -> rightListener.onClick(getButton(which)));
    }
}
