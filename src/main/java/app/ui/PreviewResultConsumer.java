/*
 * Applies a value from a callback to V2PreviewActivity by kind. Kinds 0, 1 and the default treat
 * the value as a String filter, store it in a different activity field, and re-render the list in
 * the container. Kind 2 treats the value as an int array and sets the container's minimum height
 * from it. The Consumer is raw, so a value of the wrong type fails its cast with a
 * ClassCastException.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

public final class PreviewResultConsumer implements Consumer {
    public final int kind;
    public final V2PreviewActivity activity;
    public final LinearLayout container;

    public PreviewResultConsumer(V2PreviewActivity activity, LinearLayout container, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.container = container;
    }

    @Override
    public final void accept(Object obj) {
        switch (kind) {
            case 0 -> {
                activity.categoryFilter = (String) obj;
                // The showcase list is re-rendered with the activity's current inspirationQuery,
                // so the search text is kept.
                activity.renderShowcaseList(container, activity.inspirationQuery);
            }
            case 1 -> {
                activity.selectedFilter = (String) obj;
                activity.renderAssetList(container);
            }
            case 2 -> {
                int[] result = (int[]) obj;
                activity.getClass();
                // Only result[1] is used, as a pixel height converted to dp. A non-finite or
                // non-positive result disables the change.
                double heightDp = activity.pxToDp(result[1]);
                var f = (!Double.isFinite(heightDp) || heightDp <= 0.0)
                        ? new ScaledFlag(false, 0.0)
                        : new ScaledFlag(true, Math.max(90.0, Math.max(heightDp, 56.0) + 24.0));

                if (f.enabled) {
                    int height = activity.dpToPx(f.value);
                    // setMinimumHeight is skipped when the converted height is already in place.
                    if (container.getMinimumHeight() != height) {
                        container.setMinimumHeight(height);
                    }
                }
            }
            default -> {
                activity.assetTypeFilter = (String) obj;
                // The default kind re-renders through applyCategoryFilter rather than a list
                // renderer.
                activity.applyCategoryFilter(container);
            }
        }
    }
}
