/*
 * Clears the preview activity's paused flag whenever a dialog this listener is set on is
 * cancelled.
 */
package app.ui;

import android.content.DialogInterface;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final V2PreviewActivity activity;

    public DialogCancelListener(V2PreviewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        this.activity.paused = false;
    }
}
