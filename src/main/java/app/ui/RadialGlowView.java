/*
 * Draws a translucent circular glow centred in the view, with a transparent middle and a faint
 * pink-white ring near the rim. onSizeChanged recomputes the centre, radius and gradient shader
 * for each new size. onDraw paints only once a positive radius and a shader exist.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class RadialGlowView extends View {
    public float radius;
    public float centerX;
    public float centerY;
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG, which smooths the circle's edge.
     */
    public final Paint paint = new Paint(1);

    @Override
    public final void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        // Before the first layout, or at a zero width or height, there is nothing to draw.
        if (radius <= 0.0f || paint.getShader() == null) {
            return;
        }
        canvas.drawCircle(centerX, centerY, radius, paint);
    }

    @Override
    public final void onSizeChanged(final int w, final int h, final int oldW, final int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        centerX = (float) w / 2.0f;
        centerY = (float) h / 2.0f;
        // The radius is half the shorter side. For a 300x200 view that gives centre (150, 100) and
        // radius 100.
        radius = Math.min(w, h) / 2.0f;
        if (radius <= 0.0f) {
            paint.setShader(null);
            return;
        }
        // Stops 0 to 0.6 are fully transparent, so a radius of 100 leaves a clear disc of 60 px.
        // Alpha then peaks at 155 at stop 0.79 and falls back to transparent at the edge.
        paint.setShader(new RadialGradient(centerX, centerY, radius, new int[]{0, 0, Color.argb(30, 255, 215, 232), Color.argb(75, 255, 250, 252), Color.argb(100, 255, 222, 236), Color.argb(155, 255, 250, 253), Color.argb(42, 255, 211, 232), Color.argb(22, 255, 215, 237), 0}, new float[]{0.0f, 0.6f, 0.63f, 0.69f, 0.75f, 0.79f, 0.82f, 0.9f, 1.0f}, Shader.TileMode.CLAMP));
    }

    public RadialGlowView(V2PreviewActivity activity) {
        super(activity);
        // The value 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, which keeps this decoration out of
        // screen-reader traversal.
        setImportantForAccessibility(2);
        setClickable(false);
    }
}
