/*
 * Handles an index picked in one of two option lists on the preview activity, stores the chosen
 * option on the activity and refreshes the given container.
 */
package app.ui;

import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.function.Consumer;

public final class OptionConsumer implements Consumer {
    public final int index;
    public final V2PreviewActivity activity;
    public final String[] options;
    public final LinearLayout container;

    public OptionConsumer(int index, LinearLayout container, V2PreviewActivity activity, String[] options) {
        this.index = index;
        this.activity = activity;
        this.options = options;
        this.container = container;
    }

    @Override
    public final void accept(Object o) {
        // The value must be an Integer index into options; for the time-range list it must also be
        // 0 to 2, since it also indexes periodNames.
        Integer selected = (Integer) o;
        if (index == 0) {
            // 切换时间范围：清空列表并显示对应的提示文案
            activity.timeRange = options[selected];
            container.removeAllViews();
            String[] periodNames = {"今日选题", "7日计划", "30日计划"};
            String hint = "输入行业并点击搜索，生成" + periodNames[selected];
            android.view.View tip = activity.createTextView(hint, 14.0f, UiStyles.colorGray);
            container.addView(tip, activity.createMarginParams(0, 26, 0, 26));
            return;
        }
        // Any other list index sets the type filter and re-renders the asset list into the
        // container.
        activity.typeFilter = options[selected];
        activity.renderAssetList(container);
    }
}
