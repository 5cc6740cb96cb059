/*
 * Reacts to layout changes in one of two ways. Mode 0 re-centres a GoldFixtureView button's label
 * using left padding. Any other mode re-runs a PreviewTask when the view's width changes.
 */
package app.ui;

import android.view.View;
import android.widget.Button;

import app.core.PreviewTask;

public final class LayoutChangeListener implements View.OnLayoutChangeListener {

    public final Object target;

    public final int mode;

    @Override
    public final void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        switch (this.mode) {
            case 0: {
                GoldFixtureView fixtureView = (GoldFixtureView)target;
                Button button = fixtureView.actionButton;
                // contentWidth is the measured text width plus dp(29) of extra room. Example: a
                // 200px button with a 150px content width gives floor(50/2) = 25px of left
                // padding, unless dp(10) is larger.
                float contentWidth = button.getPaint().measureText(button.getText().toString()) + fixtureView.dp(29.0f);
                int paddingLeft = Math.max(fixtureView.dp(10.0f), (int)Math.floor((button.getWidth() - contentWidth) / 2.0f));
                // Returning when the padding is already correct avoids calling setPadding from
                // inside this callback, which could request another layout pass.
                if (button.getPaddingLeft() == paddingLeft && button.getPaddingRight() == fixtureView.dp(10.0f)) return;
                button.setPadding(paddingLeft, 0, fixtureView.dp(10.0f), 0);
                return;
            }
            default: {
                int width = right - left;
                int oldWidth = oldRight - oldLeft;
                // Only horizontal resizes re-run the task. A change that affects only height or
                // position is ignored.
                if (width == oldWidth) return;
                ((PreviewTask) target).run();
            }
        }
    }

    public LayoutChangeListener(int mode, Object target) {
        
        this.mode = mode;
        this.target = target;
    }
}
