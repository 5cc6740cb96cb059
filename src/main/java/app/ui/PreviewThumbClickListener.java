/*
 * Keeps the chosen render style and the tile row in step.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

// 选中某个画风后记录选择，并刷新各选项的背景、选中状态和文字颜色。
public final class PreviewThumbClickListener implements View.OnClickListener {
    public final V2PreviewActivity activity;
    public final String[] items;
    public final int index;
    public final LinearLayout container;

    public PreviewThumbClickListener(int index, LinearLayout container, V2PreviewActivity activity, String[] items) {
        this.activity = activity;
        this.items = items;
        this.index = index;
        this.container = container;
    }

    @Override
    public final void onClick(android.view.View v) {
        // The item at index must match the tile at the same position, because the loop below
        // treats child t as item t.
        activity.renderStyle = items[index];
        for (int t = 0; t < container.getChildCount(); t++) {
            LinearLayout tile = (LinearLayout) container.getChildAt(t);
            boolean on = t == index;
            tile.setBackground(activity.createSelectionBackground(on));
            tile.setSelected(on);
            ((TextView) tile.getChildAt(1)).setTextColor(on ? UiStyles.colorCoral : UiStyles.colorGray);
        }
    }
}
