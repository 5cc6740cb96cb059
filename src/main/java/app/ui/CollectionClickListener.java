/*
 * Fills a DetailDialog's content with the detail view of one collection entry when clicked. index
 * picks the entry from the parallel arrays animalNames and animalTitles, and collected says
 * whether it is owned. The method sets the header, then appends a title, a large image, a card
 * with the name, a status line and a fixed note, and finally a footer note. The status text comes
 * from dialog.available and the count held in dialog.state. It also calls refreshState when the
 * shown entry matches the state's worldRecord.
 */
package app.ui;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class CollectionClickListener implements View.OnClickListener {
    public final DetailDialog dialog;
    public final int index;
    public final boolean collected;

    public CollectionClickListener(DetailDialog dialog, int index, boolean collected) {
        this.dialog = dialog;
        this.index = index;
        this.collected = collected;
    }

    @Override
    public final void onClick(View view) {
        // The back action is an ActionRunnable of kind 3, which ActionRunnable handles by
        // refreshing the dialog.
        dialog.setHeader("收藏详情", "返回收藏", new ActionRunnable(dialog, 3));
        LinearLayout linearLayout = dialog.content;
        TextView text = dialog.createText(
                collected ? "已获得虚拟收藏" : "珍藏图鉴",
                25,
                UiStyles.colorInk,
                true
        );
        linearLayout.addView(text);

        // The image key is "animal-" followed by the entry's name. The caption is the entry's
        // title plus a fixed suffix.
        dialog.addImageSection(280, linearLayout, "animal-" + DetailDialog.animalNames[index],
                DetailDialog.animalTitles[index] + "虚拟收藏大图");

        LinearLayout card = dialog.createCardLayout();
        card.setPadding(dialog.dpToPx(20.0f), dialog.dpToPx(20.0f), dialog.dpToPx(20.0f), dialog.dpToPx(20.0f));
        card.setBackground(UiStyles.createCardBackground(dialog.getContext(), 24.0f));
        card.addView(dialog.createText(
                DetailDialog.animalTitles[index] + " · 虚拟收藏",
                24,
                UiStyles.colorInk,
                true
        ));

        ChestViewState chestViewState = dialog.state;
        // count is 0 when the dialog is unavailable, and -1 when it is available but has no state.
        // Otherwise it is whatever findValue returns for this entry's name.
        long count;
        if (!dialog.available) {
            count = 0;
        } else if (chestViewState == null) {
            count = -1;
        } else {
            count = chestViewState.findValue(DetailDialog.animalNames[index]);
        }

        // When the dialog is unavailable, count is ignored and the text depends only on collected.
        // When it is available, any negative count, including the -1 for missing state, gives the
        // pending text. Otherwise collected entries show their count, so a count of 3 gives "已收藏 ·
        // 3件". Uncollected entries show "尚未收藏" whatever the count is.
        String status;
        if (!dialog.available) {
            status = collected ? "已收藏 · 隔离固定样例" : "尚未收藏";
        } else if (count < 0) {
            status = "数量待确认";
        } else {
            status = collected ? "已收藏 · " + count + "件" : "尚未收藏";
        }

        // The colour follows collected alone, not the count: coral when collected, gray when not.
        TextView statusText = dialog.createText(
                status,
                14,
                collected ? UiStyles.colorCoral : UiStyles.colorGray,
                false
        );
        statusText.setPadding(0, dialog.dpToPx(10.0f), 0, dialog.dpToPx(14.0f));
        card.addView(statusText);
        card.addView(dialog.createText(
                "不可转赠 · 不可提现",
                13,
                UiStyles.colorSlate,
                false
        ));
        linearLayout.addView(card);

        // refreshState runs only when the dialog is available, the state and its worldRecord
        // exist, and the record's animal equals this entry's name. equals is called on the name,
        // so a null animal simply fails the test.
        if (dialog.available && chestViewState != null) {
            DraftRecord worldRecord = chestViewState.worldRecord;
            if (worldRecord != null && DetailDialog.animalNames[index].equals(worldRecord.animal)) {
                dialog.refreshState();
            }
        }

        // Added last, so it always sits below the card.
        TextView note = dialog.createText(
                "正式收藏以服务器记录为准。浏览图鉴不会生成中奖记录，也不消耗爆爆金。",
                12,
                UiStyles.colorGray,
                false
        );
        note.setPadding(dialog.dpToPx(4.0f), dialog.dpToPx(20.0f), dialog.dpToPx(4.0f), 0);
        linearLayout.addView(note);
    }
}
