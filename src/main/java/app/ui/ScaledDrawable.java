/*
 * Wraps another drawable and forwards bounds, alpha, color filter, state and size queries to it.
 * Its own scale is applied only at draw time, through the canvas.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws the wrapped drawable scaled about the center of its bounds. */
public final class ScaledDrawable extends Drawable {
    public final Drawable drawable;
    /**
     * Index 0 is the horizontal factor and index 1 the vertical. The array is kept by reference,
     * not copied, so later writes to it apply on the next draw.
     */
    public final float[] scales;

    public ScaledDrawable(Drawable drawable, float[] scales) {
        this.drawable = drawable;
        this.scales = scales;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        // Empty bounds draw nothing.
        if (bounds.width() <= 0 || bounds.height() <= 0) return;
        int saved = canvas.save();
        try {
            // With factor 1.2 on 100x100 bounds at the origin, the content spans -10 to 110 around
            // the center (50, 50), so it can spill past its bounds.
            canvas.scale(
                    scales[0], scales[1],
                    bounds.exactCenterX(), bounds.exactCenterY());
            drawable.draw(canvas);
        } finally {
            // Restoring in finally undoes the scale even if the inner draw throws, leaving the
            // caller's canvas as it was.
            canvas.restoreToCount(saved);
        }
    }

    @Override
    public final void onBoundsChange(Rect bounds) {
        // The inner drawable gets the same bounds, since scaling happens on the canvas and not by
        // changing bounds.
        drawable.setBounds(bounds);
    }

    @Override
    public final int getIntrinsicWidth() {
        // Intrinsic sizes are the unscaled ones.
        return drawable.getIntrinsicWidth();
    }

    @Override
    public final int getIntrinsicHeight() {
        return drawable.getIntrinsicHeight();
    }

    @Override
    public final void setAlpha(int alpha) {
        drawable.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        drawable.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public final int getOpacity() {
        return drawable.getOpacity();
    }

    @Override
    public final boolean onStateChange(int[] state) {
        // Repaints only when the inner drawable reports that its look changed.
        boolean changed = drawable.setState(state);
        if (changed) invalidateSelf();
        return changed;
    }

    @Override
    public final boolean isStateful() {
        return drawable.isStateful();
    }
}
