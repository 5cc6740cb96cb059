/*
 * Applies membership details to a V2PreviewActivity in one pass: title, subtitle and expiry text
 * go to three of the activity's text views, then three quota rows in the container are updated by
 * their label.
 */
package app.ui;

import android.widget.LinearLayout;

import app.core.DateUtils;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class MembershipUpdater implements Runnable {
    public final V2PreviewActivity activity;
    public final String expiresAt;
    public final LinearLayout container;
    public final int imageIcon;
    public final String imageLabel;
    public final String noteLabel;
    public final int noteIcon;
    public final String subtitle;
    public final String title;
    public final String videoLabel;

    public MembershipUpdater(V2PreviewActivity activity, String title, String subtitle, String expiresAt, LinearLayout container, String noteLabel, int noteIcon, String imageLabel, int imageIcon, String videoLabel) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.expiresAt = expiresAt;
        this.container = container;
        this.noteLabel = noteLabel;
        this.noteIcon = noteIcon;
        this.imageLabel = imageLabel;
        this.imageIcon = imageIcon;
        this.videoLabel = videoLabel;
    }

    @Override
    public void run() {
        activity.syncStatusView.setText(title);
        activity.emptyStateView.setText(subtitle);
        // A blank expiresAt shows a long-term validity label; otherwise the value is passed
        // through DateUtils.toIsoDate and prefixed with the valid-until text.
        activity.priceView.setText(expiresAt.isBlank() ? "长期有效" : "有效期至 " + DateUtils.toIsoDate(expiresAt));
        V2PreviewActivity.setQuotaValue(noteIcon, container, "笔记创作", noteLabel);
        V2PreviewActivity.setQuotaValue(imageIcon, container, "AI 图片生成", imageLabel);
        // The video row gets 0 as its icon value, since no video icon is passed in.
        V2PreviewActivity.setQuotaValue(0, container, "AI 视频生成", videoLabel);
    }
}
