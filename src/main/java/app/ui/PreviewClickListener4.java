/*
 * Handles taps that change a LinearLayout on the preview screen. Modes 0 to 2 pass the layout to a
 * V2PreviewActivity method. Any other mode fills the layout with two fixed inspiration cards.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewClickListener4 implements View.OnClickListener {

    public final V2PreviewActivity activity;

    public final LinearLayout layout;

    public final int mode;

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                activity.showFirstVideoActions(layout);
                return;
            }
            case 1: {
                activity.toggleVideoShootingGuide(layout);
                return;
            }
            case 2: {
                activity.collapseVideoShootingGuide(layout);
                return;
            }
            default: {
                activity.getClass();
                // The layout is cleared first, so repeated taps replace the cards instead of
                // adding more rows.
                layout.removeAllViews();
                ViewGroup row = UiStyles.createHorizontalLayout(activity);
                // The first card takes the remaining width through weight 1. The second card sits
                // beside it with indented params built from the value 10. The row is then added
                // with full-width params built from 196.
                row.addView(activity.buildInspirationCard(R.drawable.showcase_sichuan_hotpot, "川味火锅上新"), V2PreviewActivity.weightLayoutParams(1.0f));
                row.addView(activity.buildInspirationCard(R.drawable.showcase_rose_serum, "玫瑰精华分享"), activity.createIndentedParams(10));
                layout.addView(row, UiStyles.createFullWidthParams(activity, 196));
            }
        }
    }

    public PreviewClickListener4(V2PreviewActivity activity, LinearLayout layout, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
    }
}
