/*
 * Takes a value from a picker or size callback and applies it to the preview activity. A picked
 * index becomes the course filter. Measured pixel sizes are converted to dp, checked, and turned
 * into new layout sizes. In the size modes a Measurement's flag decides whether anything is
 * changed; when a check fails the view keeps its current size.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

/**
 * Mode 0 stores the picked label and rebuilds the page. The other modes take measured pixel
 * sizes and resize a view (mode 1) or a button.
 */
public final class PreviewLayoutConsumer implements Consumer {

    /**
     * Mode 0 expects a String[] target, mode 1 a View whose params are LinearLayout.LayoutParams,
     * and any other mode a Button.
     */
    public final int mode;
    public final V2PreviewActivity activity;
    public final Object target;

    public PreviewLayoutConsumer(V2PreviewActivity activity, Object target, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.target = target;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0: {
                // The value must be an Integer inside the target array's bounds, or the cast or
                // the index throws.
                int position = (Integer) value;
                activity.courseFilter = ((String[]) target)[position];
                activity.rebuildPage();
                break;
            }
            case 1: {
                // The array holds width px, height px and a base left margin px in s[2].
                int[] s = (int[]) value;
                double widthDp = activity.pxToDp(s[0]);
                double heightDp = activity.pxToDp(s[1]);
                Measurement m;
                // Needs positive, finite sizes with height not above width. For 200 by 100 dp, the
                // width becomes 70 dp and the margin s[2] plus 15 dp.
                if (AppHelpers.isPositiveFinite(widthDp) && AppHelpers.isPositiveFinite(heightDp) && !(heightDp > widthDp)) {
                    double scaled = heightDp * 0.7;
                    m = new Measurement(true, scaled, (heightDp - scaled) / 2.0);
                } else {
                    m = new Measurement(false, 0.0, 0.0);
                }
                if (m.flag) {
                    View t = (View) target;
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) t.getLayoutParams();
                    int w = activity.dpToPx(m.x);
                    int ml = s[2] + activity.dpToPx(m.y);
                    // Skips setLayoutParams, which requests a new layout, when both values already
                    // match.
                    if (lp.width != w || lp.leftMargin != ml) {
                        lp.width = w;
                        lp.leftMargin = ml;
                        t.setLayoutParams(lp);
                    }
                }
                break;
            }
            default: {
                // The array holds a limit px, a width px and a height px.
                int[] s = (int[]) value;
                double limitDp = activity.pxToDp(s[0]);
                double widthDp = activity.pxToDp(s[1]);
                double heightDp = activity.pxToDp(s[2]);
                Measurement m;
                // A limit below 44 dp fails the check. The width is then capped by the limit and
                // has a floor of 160. For limit 300, width 400 and height 80, the button gets 300
                // by 60 dp.
                if (AppHelpers.isPositiveFinite(limitDp) && !(limitDp < 44.0)
                        && AppHelpers.isPositiveFinite(widthDp) && AppHelpers.isPositiveFinite(heightDp)) {
                    double width = Math.min(limitDp, Math.max(160.0, widthDp - 24.0));
                    double height = Math.max(50.0, heightDp - 20.0);
                    m = new Measurement(true, width, height);
                } else {
                    m = new Measurement(false, 0.0, 0.0);
                }
                if (m.flag) {
                    int w = activity.dpToPx(m.x), h = activity.dpToPx(m.y);
                    V2PreviewActivity.setViewSize((Button) target, w, h);
                }
                break;
            }
        }
    }

}
