/*
 * Long-press handler that removes the item at a fixed index from a shared list and then rebuilds
 * the preview page. Mode 0 also strips image references from the draft prompt, and every mode
 * consumes the press by returning true.
 */
package app.ui;

import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.List;

public final class ItemRemoveLongClickListener implements View.OnLongClickListener {
    public final int mode;
    public final V2PreviewActivity activity;
    public final List items;
    public final int index;

    /**
     * The index is fixed when the listener is built, so it must still point at the intended item
     * when the press arrives.
     */
    public ItemRemoveLongClickListener(V2PreviewActivity activity, List items, int index, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.items = items;
        this.index = index;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (mode) {
            case 0: {
                items.remove(index);
                // Removes every "@图" followed by digits, not only the removed item's, so "a @图1 b
                // @图2" becomes "a  b ".
                activity.draftPrompt = activity.draftPrompt.replaceAll("@图[0-9]+", "");
                activity.rebuildPage();
                return true;
            }
            default: {
                items.remove(index);
                activity.rebuildPage();
                return true;
            }
        }
    }
}
