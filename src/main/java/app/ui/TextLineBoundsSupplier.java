/*
 * Finds where the widest non-blank line of a TextView's text sits inside a LinearLayout, measured
 * by ink bounds. The text's own layout first gives that line's width and its left offset within
 * the TextView. The offset is then shifted into the container's content area, which starts after
 * the container's left padding.
 */
package app.ui;

import android.graphics.Rect;
import android.text.Layout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Supplier;

public final class TextLineBoundsSupplier implements Supplier {
    // 返回 {容器内容宽度, 最宽一行的宽度, 该行相对容器内容区的左边距}，无法测量时返回 null
    public final V2PreviewActivity activity;
    public final TextView textView;
    public final LinearLayout container;

    public TextLineBoundsSupplier(V2PreviewActivity activity, TextView textView, LinearLayout container) {
        this.activity = activity;
        this.textView = textView;
        this.container = container;
    }

    @Override
    public Object get() {
        Layout layout = textView.getLayout();
        int[] result = null;
        int[] lineBounds;
        // Without a layout, or with zero width, the view has not been measured yet, so the result
        // stays null.
        if (layout != null && textView.getWidth() > 0) {
            String text = textView.getText().toString();
            Rect rect = new Rect();
            int maxWidth = 0;
            int maxLeft = 0;
            for (int line = 0; line < layout.getLineCount(); line++) {
                int lineStart = layout.getLineStart(line);
                int lineEnd = layout.getLineEnd(line);
                // 忽略行尾空白
                while (lineEnd > lineStart && Character.isWhitespace(text.charAt(lineEnd - 1))) {
                    lineEnd--;
                }
                if (lineEnd > lineStart) {
                    // getTextBounds gives the ink bounds of the trimmed line, so rect.left can be
                    // nonzero when a glyph starts off its origin.
                    textView.getPaint().getTextBounds(text, lineStart, lineEnd, rect);
                    // The comparison is strictly greater, so among equally wide lines the first
                    // one wins. Lines of width 120, 150 and 150 pick the second line.
                    if (rect.width() > maxWidth) {
                        maxWidth = rect.width();
                        // getLineLeft moves with centered or right-aligned text; adding rect.left
                        // places the left edge of the ink, not of the line box.
                        maxLeft = Math.round(layout.getLineLeft(line)) + rect.left;
                    }
                }
            }
            // The compound left padding covers the left padding and any left drawable, turning the
            // layout offset into one from the TextView's own left edge. If every line is blank,
            // the width stays 0.
            lineBounds = new int[]{maxWidth, textView.getCompoundPaddingLeft() + maxLeft};
        } else {
            lineBounds = null;
        }
        if (lineBounds != null) {
            result = new int[3];
            // Content width excludes padding: a container 360 wide with 16 padding on each side
            // gives 328.
            result[0] = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
            result[1] = lineBounds[0];
            // getLeft is the TextView's position in its parent, so subtracting the container's
            // left padding measures from the content edge. With getLeft 40, padding 16 and a line
            // offset of 10, the result is 34.
            result[2] = textView.getLeft() - container.getPaddingLeft() + lineBounds[1];
        }
        return result;
    }
}
