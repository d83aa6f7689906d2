/*
 * A non-cancelable alert whose only button opens the given URL in a viewing activity, so the
 * user's only way forward is the update.
 */
package com.widget.dialog.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

public class UpdateDialog extends AlertDialog {

    public UpdateDialog(final Activity activity, final String url) {
        super(activity);
        setMessage("当前版本过低，请更新后使用");
        setCancelable(false);
        setButton(BUTTON_POSITIVE, "立即更新", (dialog, which) -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))));
    }
}
