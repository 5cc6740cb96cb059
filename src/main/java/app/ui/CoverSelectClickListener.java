/*
 * Handles taps on cover options: mode 0 sets the activity's style index and any other mode sets
 * its layout index to this listener's index, then calls resetPreview. Taps are ignored while the
 * activity is saving, and tapping the option already selected does nothing, so the preview is
 * rebuilt only on a real change.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.NoteCoverActivity;

public final class CoverSelectClickListener implements View.OnClickListener {
    public final int mode;
    public final NoteCoverActivity activity;
    public final int index;

    public CoverSelectClickListener(NoteCoverActivity activity, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.index = index;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0:
                if (!activity.saving) {
                    if (activity.styleIndex != index) {
                        activity.styleIndex = index;
                        activity.resetPreview();
                    }
                }
                return;
            default:
                if (!activity.saving) {
                    if (activity.layoutIndex != index) {
                        activity.layoutIndex = index;
                        activity.resetPreview();
                    }
                }
                return;
        }
    }
}
