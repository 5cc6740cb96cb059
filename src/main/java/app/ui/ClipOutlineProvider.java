/*
 * Supplies a view's outline in one of two shapes, chosen by the mode given at construction. Mode 0
 * copies the outline of the view's background drawable, and any other mode draws a pill across the
 * view's full bounds.
 */
package app.ui;

import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewOutlineProvider;

public final class ClipOutlineProvider extends ViewOutlineProvider {
    public final int mode;

    public ClipOutlineProvider(int mode) {
        this.mode = mode;
    }

    @Override
    public final void getOutline(View view, Outline outline) {
        switch (this.mode) {
            case 0:
                // Opaque outline taken from the background drawable
                Drawable background = view.getBackground();
                if (background == null) {
                    // With no background there is nothing to take a shape from, so the outline is
                    // left empty.
                    outline.setEmpty();
                } else {
                    background.getOutline(outline);
                    if (!outline.isEmpty()) {
                        // Forcing alpha to 1 makes the outline fully opaque for shadows, whatever
                        // alpha the drawable reported.
                        outline.setAlpha(1.0f);
                    }
                }
                return;
            default:
                // Pill shape: corner radius is half the height
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), ((float) view.getHeight()) / 2.0f);
                return;
        }
    }
}
