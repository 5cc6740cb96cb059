/*
 * Draws a chest scene whose content follows stage.phase. In "locked" and "opening" a closed chest
 * cross-fades to an open one, with a draggable key beside it. In "result" a single animal fills
 * the view, and in any other phase six animals in bubbles circle a small closed chest. Drawing and
 * touch share keyBounds and dragOffset: onDraw places the key from the current offset, and
 * onTouchEvent hit-tests against the bounds from the last draw and updates the offset. A leftward
 * key drag past 40dp, once released, goes through performClick to stage.onActionClicked while the
 * chest is still locked.
 */
package app.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

public final class ChestStageView extends View {
    public final GoldFixtureView stage;
    public final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final RectF keyBounds = new RectF();
    public float dragOffset;
    public boolean dragging;
    public float touchStartX;

    public ChestStageView(GoldFixtureView stage, Context context) {
        super(context);
        this.stage = stage;
        setFocusable(true);
        setClickable(true);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
    }

    /**
     * Scales the cached bitmap to fit the box while keeping its aspect ratio, then centers it. A
     * 200x100 bitmap in a 300x300 box gets scale min(1.5, 3) = 1.5, draws at 300x150 and sits 75px
     * down. A missing cache entry draws nothing.
     */
    public final void drawFittedBitmap(
            Canvas canvas, String name, float left, float top, float width, float height) {
        Bitmap bitmap = stage.bitmapCache.get(name);
        if (bitmap == null) return;
        float scale = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
        float drawWidth = bitmap.getWidth() * scale;
        float drawHeight = bitmap.getHeight() * scale;
        RectF target = new RectF(
                left + (width - drawWidth) / 2f,
                top + (height - drawHeight) / 2f,
                left + (width + drawWidth) / 2f,
                top + (height + drawHeight) / 2f);
        canvas.drawBitmap(bitmap, null, target, bitmapPaint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // Nothing is drawn until stage is ready, except the locked chest, so the locked scene can
        // show before loading finishes.
        if (!stage.ready && !"locked".equals(stage.phase)) return;
        boolean animate = ValueAnimator.areAnimatorsEnabled();
        if ("locked".equals(stage.phase) || "opening".equals(stage.phase)) {
            // Fades over one second from openingStartMillis. At 500ms the progress is 0.5, so both
            // chest images draw at alpha 128. With animators disabled the progress stays 0 and
            // only the closed chest shows.
            float openProgress = animate && "opening".equals(stage.phase)
                    ? Math.min(1f, (SystemClock.uptimeMillis() - stage.openingStartMillis) / 1000f)
                    : 0f;
            bitmapPaint.setAlpha(Math.round(255 * (1f - openProgress)));
            drawFittedBitmap(canvas, "chest-closed", 0, height * .04f, width, height * .88f);
            if (openProgress > 0f) {
                bitmapPaint.setAlpha(Math.round(255 * openProgress));
                drawFittedBitmap(canvas, "chest-open", 0, height * .04f, width, height * .88f);
            }
            // Alpha is reset before the key is drawn so the fade carries over neither to the key
            // nor to later draws.
            bitmapPaint.setAlpha(255);
            // The key covers the right 47% of the width and 59% to 98% of the height, moved left
            // by dragOffset. onTouchEvent tests a press against these same bounds.
            keyBounds.set(width * .53f + dragOffset, height * .59f, width + dragOffset, height * .98f);
            drawFittedBitmap(canvas, "pen-key", keyBounds.left, keyBounds.top, keyBounds.width(), keyBounds.height());
            return;
        }
        if ("result".equals(stage.phase)) {
            // Outside QA mode the pig is always shown. In QA mode the animal named in the world
            // record is shown, and nothing if there is no record.
            if (!stage.qaMode) {
                drawFittedBitmap(
                        canvas, "animal-pig", width * .08f, height * .01f, width * .84f, height * .87f);
            } else if (stage.state != null && stage.state.worldRecord != null) {
                drawFittedBitmap(
                        canvas, "animal-" + stage.state.worldRecord.animal, width * .08f, height * .01f,
                        width * .84f, height * .87f);
            }
            return;
        }
        for (int index = 0; index < 6; index++) {
            float x;
            float y;
            if (animate && "revealing".equals(stage.phase)) {
                // Spiral the animals around the chest, easing out over the reveal.
                long now = SystemClock.uptimeMillis();
                // Runs over six seconds with a cubic ease-out, so t = 0.5 becomes 0.875. The 18
                // full turns are spread across the ease, and slots are offset by 60 degrees so the
                // six stay evenly spaced.
                float t = Math.min(1f, (now - stage.revealStartMillis) / 6000f);
                double ease = 1.0 - Math.pow(1f - t, 3);
                double angle = ease * 18 * Math.PI * 2 + index * Math.PI / 3;
                x = 0.5f * width + (float) Math.cos(angle) * width * .31f;
                y = 0.46f * height + (float) Math.sin(angle) * height * .28f;
            } else {
                if (index < 0 || index >= 6) {
                    throw new IllegalArgumentException("Invalid virtual animal slot");
                }
                x = AuthPrefs.arrowPoints[index] * width;
                if (index < 0 || index >= 6) {
                    throw new IllegalArgumentException("Invalid virtual animal slot");
                }
                // At rest each slot sits at fixed fractions of the view and bobs by up to 3dp,
                // each a sixth of a cycle out of step with the next. With animators off the bob is
                // zero.
                float amplitude = animate ? stage.dp(3) : 0f;
                y = AuthPrefs.checkPoints[index] * height
                        + (float) Math.sin(Math.PI * 2 * (index / 6f + stage.animProgress)) * amplitude;
            }
            // The bubble is 33% of the width, centered on the slot, and the animal inside it is
            // 25%.
            float bubble = width * .33f;
            drawFittedBitmap(
                    canvas, "prize-bubble-v24", x - width * .165f, y - width * .165f, bubble, bubble);
            String assetName = "animal-" + GoldFixtureView.ANIMAL_KEYS[index];
            float scale = width * .25f;
            drawFittedBitmap(
                    canvas, assetName, x - scale * .5f, y - scale * .5f, scale, scale);
            // Labels are hidden while the animals spin. textPaint first paints a translucent white
            // pill 72dp wide and 21dp high, then switches color to draw the text.
            if (!"revealing".equals(stage.phase)) {
                float labelTop = y + width * .075f;
                float labelHalfWidth = stage.dp(36);
                textPaint.setColor(Color.argb(0xe4, 255, 255, 255));
                canvas.drawRoundRect(
                        new RectF(x - labelHalfWidth, labelTop, x + labelHalfWidth,
                                labelTop + stage.dp(21)),
                        stage.dp(10), stage.dp(10), textPaint);
                textPaint.setColor(Color.rgb(116, 64, 78));
                textPaint.setTextSize(stage.dp(10));
                canvas.drawText(
                        GoldFixtureView.ANIMAL_LABELS[index] + " · 虚拟收藏",
                        x, labelTop + stage.dp(14), textPaint);
            }
        }
        // The small chest is drawn after the loop so it stays on top of the animals in the middle.
        drawFittedBitmap(canvas, "chest-closed", width * .28f, height * .29f, width * .44f, height * .43f);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height follows width at 1.08 to 1: a 1000px width asks for 1080px, which resolveSize
        // then bounds by the parent's spec.
        int defaultWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        if (defaultWidth < 0) throw new IllegalArgumentException("Negative gold stage width");
        int defaultHeight = Math.round(defaultWidth * 1.08f);
        setMeasuredDimension(
                resolveSize(defaultWidth, widthMeasureSpec),
                resolveSize(defaultHeight, heightMeasureSpec));
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Returning false before ready lets the events go to other views.
        if (!stage.ready) return false;
        if (!"locked".equals(stage.phase)) return super.onTouchEvent(event);
        // A drag can only start with a press inside the key as it was last drawn.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && keyBounds.contains(event.getX(), event.getY())) {
            dragging = true;
            touchStartX = event.getX();
            // Keeps a scrolling parent from taking over the horizontal drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (dragging && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            // Only leftward movement counts, clamped between 0 and -95dp.
            dragOffset = Math.max(-stage.dp(95), Math.min(0, event.getX() - touchStartX));
            invalidate();
            return true;
        }
        if (dragging && (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            // Opening needs a release past 40dp. A cancel always snaps the key back without
            // opening.
            boolean opened = event.getActionMasked() == MotionEvent.ACTION_UP
                    && Math.abs(dragOffset) > stage.dp(40);
            dragging = false;
            dragOffset = 0;
            getParent().requestDisallowInterceptTouchEvent(false);
            invalidate();
            if (opened) performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public final boolean performClick() {
        super.performClick();
        if ("locked".equals(stage.phase)) stage.onActionClicked();
        return true;
    }

}
