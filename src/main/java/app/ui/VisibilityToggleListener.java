/*
 * Click handler that toggles an EditText between VISIBLE and GONE; in any mode other than 0 it
 * also requests focus once the field is shown.
 */
package app.ui;

import android.view.View;
import android.widget.EditText;

public final class VisibilityToggleListener implements View.OnClickListener {
    public final EditText target;
    public final int mode;

    public VisibilityToggleListener(EditText target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public void onClick(View view) {
        View targetView = target;
        switch (mode) {
            case 0:
                {
                    // Any state other than VISIBLE, including INVISIBLE, switches to VISIBLE.
                    boolean hidden = targetView.getVisibility() == View.VISIBLE;
                    targetView.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    break;
                }
            default:
                {
                    boolean hidden = targetView.getVisibility() == View.VISIBLE;
                    targetView.setVisibility(hidden ? View.GONE : View.VISIBLE);
                    // Visibility is read back after the change, so focus is requested only when
                    // the field is now shown.
                    boolean current = targetView.getVisibility() == View.VISIBLE;
                    if (current) {
                        targetView.requestFocus();
                    }
                    break;
                }
        }
    }
}
