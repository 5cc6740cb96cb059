/*
 * Wraps one pollVideoStatus call in a Runnable so it can be passed to an executor or posted to a
 * thread.
 */
package app.core;

import cn.brarolix.app.CreationStudioActivity;

/**
 * Passes task id, model and durationSeconds to pollVideoStatus, always with 0 polls and 0 errors.
 */
public final class ModelRunnable implements Runnable {
    public final CreationStudioActivity activity;
    public final String taskId;
    public final AssetPage model;
    public final int durationSeconds;

    public ModelRunnable(CreationStudioActivity activity, String taskId, AssetPage model, int durationSeconds) {
        this.activity = activity;
        this.taskId = taskId;
        this.model = model;
        this.durationSeconds = durationSeconds;
    }

    @Override
    public final void run() {
        // All fields are final, so running the same instance again repeats the identical call.
        activity.pollVideoStatus(taskId, model, durationSeconds, 0, 0);
    }
}
