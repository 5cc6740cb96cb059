/*
 * Handles clicks in CreationStudioActivity, with the action chosen by mode. Mode 0 closes the
 * screen, modes 1 to 3 all open tab 3, and any other mode opens the system document picker for
 * images.
 */
package app.core;

import android.content.Intent;
import android.view.View;

import cn.brarolix.app.CreationStudioActivity;

public final class ActivityClickListener
        implements View.OnClickListener {
    public final int mode;
    public final CreationStudioActivity activity;

    public ActivityClickListener(CreationStudioActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(final View view) {
        switch (mode) {
            case 0: {
                this.activity.finish();
                break;
            }
            case 1: {
                this.activity.openTab(3);
                break;
            }
            case 2: {
                this.activity.openTab(3);
                break;
            }
            case 3: {
                this.activity.openTab(3);
                break;
            }
            default: {
                // OPEN_DOCUMENT with ALLOW_MULTIPLE lets the user pick several images. The result
                // comes back to the activity under request code 2401, which it must check to
                // recognise the result.
                final Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("image/*");
                intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
                this.activity.startActivityForResult(intent, 2401);
                break;
            }
        }
    }
}
