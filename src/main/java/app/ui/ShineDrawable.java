/*
 * Draws one of two decorative shapes inside its bounds, chosen by stroke. Stroke mode draws a pink
 * curve that fades from the lower left to the upper right. Fill mode draws a pill-shaped track
 * with a red segment over its left part and a small white highlight. One shared Paint is reused on
 * every draw. The alpha from setAlpha is applied at the start of each draw, and the colour filter
 * goes straight onto the paint.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

public final class ShineDrawable extends Drawable {
    public final Paint paint = new Paint(1);
    public int alpha = 255;
    public final boolean stroke;

    public ShineDrawable(boolean stroke) {
        this.stroke = stroke;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();
        // Empty or inverted bounds draw nothing, which also avoids dividing by a zero size.
        if (width <= 0.0f || height <= 0.0f) {
            return;
        }
        canvas.save();
        // Translating to the bounds' corner lets every coordinate below run from 0 to width or
        // height. restore() at the end undoes it.
        canvas.translate(bounds.left, bounds.top);
        paint.setAlpha(this.alpha);
        if (this.stroke) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            // Stroke width scales with width but never drops below 0.65. For example, width 330
            // gives 1.0, while width 100 gives 0.30, raised to 0.65.
            paint.setStrokeWidth(Math.max(0.65f, width / 330.0f));
            paint.setShader(new LinearGradient(0.0f, 0.0f, width, 0.0f, new int[]{Color.argb(105, 229, 171, 188), Color.argb(52, 238, 190, 207), Color.argb(0, 246, 212, 224)}, new float[]{0.0f, 0.68f, 1.0f}, Shader.TileMode.CLAMP));
            Path path = new Path();
            path.moveTo(width * 0.015f, height * 0.85f);
            // All control points are fractions of the size, so the curve keeps its shape at any
            // bounds.
            path.cubicTo(width * 0.22f, height * 0.53f, width * 0.6f, height * 0.3f, width * 0.98f, height * 0.05f);
            canvas.drawPath(path, paint);
        } else {
            paint.setStyle(Paint.Style.FILL);
            // A corner radius of half the height makes both ends of the track fully round.
            float f = height / 2.0f;
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, Color.argb(112, 255, 229, 234), Color.argb(92, 255, 207, 216), Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0.0f, 0.0f, width, height), f, f, paint);
            // The red segment covers a fixed 45/112 of the width, so width 224 gives 90.
            float f2 = (width * 45.0f) / 112.0f;
            paint.setShader(new LinearGradient(0.0f, 0.0f, 0.0f, height, new int[]{Color.rgb(255, 127, 127), Color.rgb(254, 94, 96), Color.rgb(252, 91, 102)}, new float[]{0.0f, 0.48f, 1.0f}, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(new RectF(0.0f, 0.0f, f2, height), f, f, paint);
            paint.setShader(null);
            paint.setColor(Color.argb(110, 255, 255, 255));
            // setAlpha overrides the 110 alpha set by setColor with a value scaled by the
            // drawable's alpha. For example, alpha 255 gives 110 and alpha 128 gives 55.
            paint.setAlpha((this.alpha * 110) / 255);
            // The highlight is inset by 0.2·height from both ends of the red segment and spans
            // 12%–30% of the height.
            RectF rectF = new RectF(0.2f * height, 0.12f * height, f2 - (height * 0.2f), height * 0.3f);
            float f3 = height * 0.1f;
            canvas.drawRoundRect(rectF, f3, f3, paint);
        }
        // The shader is cleared so the next draw starts from a paint without a leftover gradient.
        paint.setShader(null);
        canvas.restore();
    }

    @Override
    public final int getOpacity() {
        return -3;
    }

    @Override
    public final void setAlpha(int alpha) {
        // Out-of-range values are clamped, so 300 becomes 255 and -5 becomes 0.
        this.alpha = Math.max(0, Math.min(255, alpha));
        invalidateSelf();
    }

    @Override
    public final void setColorFilter(ColorFilter colorFilter) {
        this.paint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
