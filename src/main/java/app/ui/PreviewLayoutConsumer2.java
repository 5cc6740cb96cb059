/*
 * Consumer whose behaviour depends on which constructor ran. Mode 0 takes measured pixel heights
 * and sizes a frame holder, a text slot and the container's minimum height. Mode 1 stores a chosen
 * string in a one-element array and re-renders the ledger in the container, using the JSONArray
 * held in another one-element array. Holder and slot are typed Object and cast per mode, so each
 * mode depends on the constructor that set it.
 */
package app.ui;

import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

import org.json.JSONArray;

public final class PreviewLayoutConsumer2 implements Consumer<Object> {
    public final int mode;
    public final V2PreviewActivity activity;
    public final Object holder;
    public final Object slot;
    public final LinearLayout container;

    public PreviewLayoutConsumer2(V2PreviewActivity activity, FrameLayout holder, TextView slot, LinearLayout container) {
        mode = 0;
        this.activity = activity;
        this.holder = holder;
        this.slot = slot;
        this.container = container;
    }

    /**
     * The arrays act as shared mutable cells: the caller can read holder[0] after accept and can
     * swap slot[0] between calls.
     */
    public PreviewLayoutConsumer2(V2PreviewActivity activity, String[] holder, LinearLayout container, JSONArray[] slot) {
        mode = 1;
        this.activity = activity;
        this.holder = holder;
        this.container = container;
        this.slot = slot;
    }

    @Override
    public final void accept(Object value) {
        switch (mode) {
            case 0: {
                // size[1] is the normal height and size[2] the expanded height, both in pixels;
                // size[0] is not read here.
                int[] size = (int[]) value;
                double normalHeight = activity.pxToDp(size[1]);
                double expandedHeight = activity.pxToDp(size[2]);
                double minHeight;
                double maxHeight;
                FrameRange range;
                // Example: normal 100 dp and expanded 20 dp give min = max(44, 52) = 52 and max =
                // max(100, 52) = 100, so the range is step 32, min 52 and max 116. A zero,
                // negative, NaN or infinite height disables all resizing.
                if (AppHelpers.isPositiveFinite(normalHeight)
                        && AppHelpers.isPositiveFinite(expandedHeight)) {
                    minHeight = Math.max(44.0, AppHelpers.saturatingAdd(expandedHeight, 32.0));
                    maxHeight = Math.max(normalHeight, minHeight);
                    range = new FrameRange(true, 32.0, minHeight, AppHelpers.saturatingAdd(maxHeight, 16.0));
                } else {
                    range = new FrameRange(false, 0.0, 0.0, 0.0);
                }
                if (range.enabled) {
                    int minPx = activity.dpToPx(range.minValue);
                    int maxPx = activity.dpToPx(range.maxValue);
                    V2PreviewActivity.setViewSize(((FrameLayout) holder), minPx, maxPx);
                    V2PreviewActivity.setViewSize(((TextView) slot), -1, size[2]);
                    int desiredPx = activity.dpToPx(range.step);
                    // The minimum height is only changed when it differs, which avoids requesting
                    // another layout pass for the same value.
                    if (container.getMinimumHeight() != desiredPx) {
                        container.setMinimumHeight(desiredPx);
                    }
                }
                break;
            }
            default: {
                String item = (String) value;
                ((String[]) holder)[0] = item;
                activity.renderLedger(container, item, ((JSONArray[]) slot)[0]);
                break;
            }
        }
    }
}
