package app.ui;

import android.view.View;

import cn.brarolix.app.v2.NoteCoverActivity;

/**
 * Mode 0 picks a cover style by index. Any other mode picks a layout.
 */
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
                NoteCoverActivity styleActivity = this.activity;
                // Taps are ignored while saving is in progress. The preview is rebuilt only when
                // the selection actually changes.
                if (!styleActivity.saving) {
                    int currentStyle = styleActivity.styleIndex;
                    int selectedStyle = this.index;
                    if (currentStyle != selectedStyle) {
                        styleActivity.styleIndex = selectedStyle;
                        styleActivity.resetPreview();
                    }
                }
                return;
            default:
                NoteCoverActivity layoutActivity = this.activity;
                if (!layoutActivity.saving) {
                    int currentLayout = layoutActivity.layoutIndex;
                    int selectedLayout = this.index;
                    if (currentLayout != selectedLayout) {
                        layoutActivity.layoutIndex = selectedLayout;
                        layoutActivity.resetPreview();
                    }
                }
                return;
        }
    }
}
