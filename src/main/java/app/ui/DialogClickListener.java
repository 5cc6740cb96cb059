/*
 * Dialog button handler that sends the preview activity to the knowledge import screen for mode 0,
 * or to the knowledge screen for any other mode.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout shell;
    public final String accessToken;

    public DialogClickListener(V2PreviewActivity activity, String accessToken, LinearLayout shell, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.accessToken = accessToken;
        this.shell = shell;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0:
                // The captured shell and access token must still be the activity's current
                // session, otherwise the click does nothing, so a dialog left over from an earlier
                // session cannot navigate.
                if (activity.isCurrentSession(shell, accessToken)) {
                    activity.navigateTo("knowledge_import");
                    break;
                }
                break;
            default:
                if (activity.isCurrentSession(shell, accessToken)) {
                    activity.navigateTo("knowledge");
                    break;
                }
                break;
        }
    }
}
