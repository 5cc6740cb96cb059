/*
 * Handles dialog button taps for two activity types, choosing an action by mode. Modes 0 to 2 cast
 * the activity to V2PreviewActivity, and every other mode casts it to RegisterActivity, so the
 * mode must match the activity it is paired with.
 */
package app.ui;

import android.app.Activity;
import android.content.DialogInterface;

import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class DialogClickHandler implements DialogInterface.OnClickListener {

    public final Activity activity;

    public final int mode;

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.mode) {
            case 0: {
                ((V2PreviewActivity)activity).navigateTo("feedback");
                return;
            }
            case 1: {
                ((V2PreviewActivity)activity).paused = false;
                return;
            }
            case 2: {
                V2PreviewActivity activity2 = (V2PreviewActivity)activity;
                // which is the tapped list row, used directly as an index into imageModels. If the
                // index is out of range, optJSONObject yields null and that null is what
                // applyImageModel receives.
                activity2.applyImageModel(activity2.imageModels.optJSONObject(which));
                activity2.rebuildPage();
                return;
            }
            default: {
                ((RegisterActivity)activity).finish();
                return;
            }
        }
    }

    public DialogClickHandler(Activity activity, int mode) {
        
        this.mode = mode;
        this.activity = activity;
    }
}
