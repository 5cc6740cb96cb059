package app.core;

import cn.brarolix.app.CreationStudioActivity;

/**
 * Passes task id, model and last progress to schedulePoll, always with 0 as the final argument.
 */
public final class ModelRunnable implements Runnable {
    public final CreationStudioActivity activity;
    public final String taskId;
    public final AssetPage model;
    public final int progress;

    public ModelRunnable(CreationStudioActivity activity, String taskId, AssetPage model, int progress) {
        this.activity = activity;
        this.taskId = taskId;
        this.model = model;
        this.progress = progress;
    }

    @Override
    public final void run() {
        activity.pollVideoStatus(taskId, model, progress, 0);
    }
}
