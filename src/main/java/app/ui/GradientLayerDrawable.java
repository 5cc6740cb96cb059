/*
 * Layer drawable that re-centers four gradient layers on each bounds change: horizontal centers
 * are fixed fractions, while vertical centers are a fixed multiple of scale divided by the current
 * height.
 */
package app.ui;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

public final class GradientLayerDrawable extends LayerDrawable {

    public final GradientDrawable topGradient;

    public final float scale;

    public final GradientDrawable upperGradient;

    public final GradientDrawable lowerGradient;

    public final GradientDrawable bottomGradient;

    public GradientLayerDrawable(
            Drawable[] layers,
            GradientDrawable topGradient,
            float scale,
            GradientDrawable upperGradient,
            GradientDrawable lowerGradient,
            GradientDrawable bottomGradient) {
        super(layers);
        this.topGradient = topGradient;
        this.scale = scale;
        this.upperGradient = upperGradient;
        this.lowerGradient = lowerGradient;
        this.bottomGradient = bottomGradient;
    }

    // Keeps the gradient centers at fixed offsets relative to the current height.
    @Override
    public final void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        // At least 1, so empty bounds never divide by zero.
        float height = (float)Math.max(1, bounds.height());
        // Example: scale 100 and height 500 give 15/500 = 0.03 here; for the lower gradient
        // 205/500 = 0.41, while a height of 150 would give 1.37, clamped to 1.
        float center = Math.min(1.0F, 0.15F * scale / height);
        this.topGradient.setGradientCenter(0.065F, center);
        center = Math.min(1.0F, 0.94F * scale / height);
        this.upperGradient.setGradientCenter(0.1F, center);
        center = Math.min(1.0F, 2.05F * scale / height);
        this.lowerGradient.setGradientCenter(0.9F, center);
        center = Math.min(1.0F, scale * 0.19F / height);
        this.bottomGradient.setGradientCenter(0.82F, center);
    }
}
