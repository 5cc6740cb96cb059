/*
 * Keeps a seek bar's value in progressHolder[0], a slot shared with the creator, and shows it as a
 * seconds label.
 */
package app.ui;

import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarLabelListener implements SeekBar.OnSeekBarChangeListener {
    public final TextView label;
    public final int[] progressHolder;

    public SeekBarLabelListener(int[] progressHolder, TextView label) {
        this.progressHolder = progressHolder;
        this.label = label;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for user drags and programmatic changes alike, since fromUser is ignored.
        this.progressHolder[0] = progress;
        this.label.setText(progress + " 秒");
    }

    /**
     * The start and end of a drag need no handling.
     */
    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
