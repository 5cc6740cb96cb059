/*
 * Keeps a button's label centred after every layout pass by giving it equal left and right
 * padding, worked out from the new width and the measured text width. The mode chosen at
 * construction sets the minimum padding and the width reserved before halving: 8 dp and 26 dp for
 * mode 0, and 4 dp and 23 dp for any other mode.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class ButtonLayoutListener implements View.OnLayoutChangeListener {

    public final int mode;
    public final V2PreviewActivity activity;
    public final Button button;

    public ButtonLayoutListener(V2PreviewActivity activity, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // centre the label by padding both sides equally, never below a minimum
        switch (mode) {
            case 0:
                float measureText = button.getPaint().measureText(button.getText().toString());
                // If dpToPx returns 26 and 8, a 200 px button with 60 px of text gets (200 - 60 -
                // 26) / 2 = 57 px on each side, while a much narrower button falls back to the 8
                // px floor.
                int max = Math.max(UiStyles.dpToPx(activity, 8.0f), Math.round(((((float) (right - left)) - measureText) - ((float) UiStyles.dpToPx(activity, 26.0f))) / 2.0f));
                // setPadding causes another layout, so padding is written only when it differs,
                // which stops the listener from re-firing on its own change; top and bottom
                // padding are zeroed.
                if (button.getPaddingLeft() != max) {
                    button.setPadding(max, 0, max, 0);
                    return;
                }
                return;
            default:
                float measureText2 = button.getPaint().measureText(button.getText().toString());
                int max2 = Math.max(UiStyles.dpToPx(activity, 4.0f), Math.round(((((float) (right - left)) - measureText2) - ((float) UiStyles.dpToPx(activity, 23.0f))) / 2.0f));
                if (button.getPaddingLeft() != max2) {
                    button.setPadding(max2, 0, max2, 0);
                    return;
                }
                return;
        }
    }
}
