/*
 * A one-field holder whose constructor accepts only the studio activity but stores it typed as a
 * plain Activity.
 */
package app.core;

import android.app.Activity;

import cn.brarolix.app.CreationStudioActivity;

/** Carries the studio screen to the model spinner's listener. */
public final class SpinnerHolder {
    public final Activity activity;

    public SpinnerHolder(CreationStudioActivity activity) {
        this.activity = activity;
    }
}
