/*
 * Reports the current size of one of the preview activity's lists, chosen by kind: 0 for
 * historyItems, 1 for imageRefs, and any other value for videoRefs. Each call reads the size
 * again, so the supplier follows later changes to the list.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.IntSupplier;

public final class PreviewListSizeSupplier implements IntSupplier {
    public final int kind;
    public final V2PreviewActivity activity;

    public PreviewListSizeSupplier(V2PreviewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public int getAsInt() {
        switch (kind) {
            case 0:
                return activity.historyItems.size();
            case 1:
                return activity.imageRefs.size();
            default:
                return activity.videoRefs.size();
        }
    }
}
