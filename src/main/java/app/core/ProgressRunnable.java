/*
 * Shows a progress percentage in the video status area through showVideoProgress. Mode 0 uses the
 * just-submitted wording, and any other mode uses the auto-refresh wording.
 */
package app.core;

import cn.brarolix.app.CreationStudioActivity;

public final class ProgressRunnable
        implements Runnable {
    public final int mode;
    public final CreationStudioActivity activity;
    public final int progress;

    public ProgressRunnable(CreationStudioActivity activity, int progress, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.progress = progress;
    }

    @Override
    public final void run() {
        if (mode == 0) {
            activity.showVideoProgress(
                    "任务已提交，当前进度 " + progress + "%\n离开本页后仍可在内容资产中查看。");
        } else {
            // For example, progress 40 with mode 1 shows "当前进度 40% · 自动刷新中".
            activity.showVideoProgress(
                    "当前进度 " + progress + "% · 自动刷新中");
        }
    }
}
