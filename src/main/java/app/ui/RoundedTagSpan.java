/*
 * Replacement span that draws its text in bold inside a filled rounded pill, padded in proportion
 * to scale. getSize and draw both measure with fake bold switched on so the reserved width matches
 * the drawn width. Both put the paint's colour and bold flag back afterwards, because the same
 * paint draws the rest of the line.
 */
package app.ui;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

public final class RoundedTagSpan extends ReplacementSpan {
    public final String text;
    public final float scale;

    public RoundedTagSpan(String text, float scale) {
        this.text = text;
        this.scale = scale;
    }

    @Override
    public final int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        boolean fakeBoldText = paint.isFakeBoldText();
        paint.setFakeBoldText(true);
        if (fm != null) {
            paint.getFontMetricsInt(fm);
        }
        // The reserved width is the bold text width plus round(14 × scale); at scale 2 that adds
        // 28 px, matching 14 px padding on each side in draw.
        float arrowWidth = paint.measureText(text, start, end) + Math.round((14.0f * scale));
        paint.setFakeBoldText(fakeBoldText);
        return Math.round(arrowWidth);
    }

    @Override
    public final void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        float pad = Math.round((7.0f * scale));
        int color = paint.getColor();
        boolean fakeBoldText = paint.isFakeBoldText();
        paint.setFakeBoldText(true);
        float w = paint.measureText(text, start, end) + pad * 2;
        // A radius of half the line height makes the pill's ends fully round, and the rectangle is
        // inset 1 px at top and bottom.
        float r = (bottom - top) / 2.0f;
        paint.setColor(-2100481);
        canvas.drawRoundRect(new RectF(x, top + 1, w + x, bottom - 1), r, r, paint);
        paint.setColor(-16222007);
        canvas.drawText(text, start, end, x + pad, y, paint);
        paint.setColor(color);
        paint.setFakeBoldText(fakeBoldText);
    }
}
