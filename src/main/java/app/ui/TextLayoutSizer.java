/*
 * Supplies measurements for the preview title as an int array: content width, footer height and
 * title block height. It returns null until titleView has a layout. The block height is the larger
 * of 13dp and 2dp plus the taller of the font's line spacing and the laid-out text height.
 */
package app.ui;

import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Supplier;

public final class TextLayoutSizer implements Supplier {
    public final V2PreviewActivity activity;
    public final TextView titleView;
    public final LinearLayout contentLayout;
    public final LinearLayout footerLayout;

    public TextLayoutSizer(V2PreviewActivity activity, TextView titleView, LinearLayout contentLayout, LinearLayout footerLayout) {
        this.activity = activity;
        this.titleView = titleView;
        this.contentLayout = contentLayout;
        this.footerLayout = footerLayout;
    }

    @Override
    public final Object get() {
        if (titleView.getLayout() == null) {
            return null;
        }
        int contentWidth = this.contentLayout.getWidth();
        int footerHeight = footerLayout.getHeight();
        int padding = UiStyles.dpToPx(activity, 13.0f);
        // For example, a spacing of 40.4 rounds to 40 and a layout height of 80 gives 80. At 3x
        // density, 2dp is 6px and 13dp is 39px, so the third value is max(39, 86) = 86.
        int fontHeight = Math.max(Math.round(titleView.getPaint().getFontSpacing()), titleView.getLayout().getHeight());
        int titleBottomPad = UiStyles.dpToPx(activity, 2.0f);
        return new int[]{contentWidth, footerHeight, Math.max(padding, titleBottomPad + fontHeight)};
    }
}
