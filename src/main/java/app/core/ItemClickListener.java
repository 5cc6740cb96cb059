/*
 * Routes a click on a list item either to activity.openFeature with its title and subtitle or to
 * an info dialog about the selected value.
 */
package app.core;

import android.view.View;

import cn.brarolix.app.MainActivity;

public final class ItemClickListener implements View.OnClickListener {
    public final String first;
    public final int mode;
    public final MainActivity activity;
    public final String second;

    public ItemClickListener(MainActivity activity, String first, String second, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onClick(View view) {
        String title = this.first;
        String subtitle = this.second;
        // Modes 0 and 1 behave the same; any other mode shows the dialog.
        switch (mode) {
            case 0:
                activity.openFeature(title, subtitle);
                return;
            case 1:
                activity.openFeature(title, subtitle);
                return;
            default:
                // The subtitle is placed into a fixed explanation that says the selection is used
                // in AI generation.
                activity.showInfoDialog(title, "当前选择：" + subtitle + "\n\n该字段会参与 AI 生成，帮助内容更贴近你的身份、行业、读者和笔记类型。");
        }
    }
}
