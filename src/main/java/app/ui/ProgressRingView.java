/*
 * Draws a circular progress ring: a pale full-circle track, then the progress arc twice, first as
 * a wider translucent white stroke and then with a diagonal gradient on top. A null
 * progressPercent gives an 86-degree arc that turns once every 1600 ms and redraws every 32 ms
 * while shown, and a number gives an arc from the top sweeping 3.6 degrees per percent. arcBounds
 * and gradient are set only in onSizeChanged.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * View that displays progress ring.
 */
public final class ProgressRingView extends View {
    public final Paint paint = new Paint(
            Paint.ANTI_ALIAS_FLAG);
    public final RectF arcBounds = new RectF();
    public final long startTime =
            SystemClock.uptimeMillis();
    /**
     * Null means indeterminate; setProgressPercent clamps other values to 0 to 100.
     */
    public Integer progressPercent;
    public LinearGradient gradient;

    /**
     * Constructs a ProgressRingView instance.
     *
     * @param activity the activity instance
     */
    public ProgressRingView(V2PreviewActivity activity) {
        super(activity);
        setImportantForAccessibility(
                View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float stroke = 11F
                * getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(null);
        paint.setColor(Color.rgb(255, 230, 236));
        canvas.drawArc(arcBounds, 0F, 360F, false, paint);
        float startAngle;
        // For example, 400 ms after creation the rotation is 90 degrees, so the arc starts at 0
        // degrees instead of -90.
        if (progressPercent == null) {
            float rotation = 360F
                    * ((SystemClock.uptimeMillis() - startTime)
                            % 1600L) / 1600F;
            startAngle = -90F + rotation;
        } else {
            startAngle = -90F;
        }
        // Clamps again, because the public field can be set without setProgressPercent; 50 gives
        // 180 degrees and 0 skips the arc.
        float sweep = progressPercent == null ? 86F
                : 3.6F * Math.max(0, Math.min(100,
                        progressPercent));
        if (sweep > 0F) {
            paint.setColor(Color.argb(230, 255, 255, 255));
            paint.setStrokeWidth(stroke
                    + 2F
                    * getResources().getDisplayMetrics().density);
            canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
            paint.setStrokeWidth(stroke);
            paint.setShader(gradient);
            canvas.drawArc(arcBounds, startAngle, sweep, false, paint);
            paint.setShader(null);
        }
        // Only the indeterminate spinner schedules another frame, and only while shown, so a
        // hidden or determinate ring stops redrawing itself.
        if (progressPercent == null && isShown()) {
            postInvalidateDelayed(32L);
        }
    }

    @Override
    public final void onSizeChanged(int width,
            int height, int previousWidth, int previousHeight) {
        super.onSizeChanged(width, height, previousWidth,
                previousHeight);
        // The inset is half the stroke plus 2 px, so the round-capped stroke stays inside the
        // view; at density 2 this is 13 px.
        float margin = 11F
                * getResources().getDisplayMetrics().density
                / 2F + 2F;
        // The smaller side keeps the ring circular and centered; a 300x200 view with a 13 px inset
        // gets bounds from x 63 to 237 and y 13 to 187.
        float available = Math.min(width, height);
        float left = margin + (width - available) / 2F;
        float top = margin + (height - available) / 2F;
        arcBounds.set(left, top, left + available - 2F * margin,
                top + available - 2F * margin);
        gradient = new LinearGradient(arcBounds.left,
                arcBounds.top, arcBounds.right, arcBounds.bottom,
                new int[] {
                        Color.rgb(255, 92, 148),
                        Color.rgb(255, 91, 123),
                        Color.rgb(255, 134, 105) },
                null, Shader.TileMode.CLAMP);
    }

    /**
     * Sets the progress percent; null shows an indeterminate spinner.
     *
     * @param percent the percent value
     */
    public void setProgressPercent(Integer percent) {
        // Clamps to 0 to 100 and updates the accessibility description to match before requesting
        // a redraw.
        this.progressPercent = percent == null ? null
                : Math.max(0, Math.min(100, percent));
        setContentDescription(progressPercent == null
                ? "\u6b63\u5728\u751f\u6210\uff0c\u670d\u52a1\u5668\u5c1a\u672a\u63d0\u4f9b\u8fdb\u5ea6\u767e\u5206\u6bd4"
                : "\u751f\u6210\u8fdb\u5ea6 "
                        + progressPercent + "%");
        invalidate();
    }
}
