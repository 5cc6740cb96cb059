/*
 * UI-thread step for the preview screen that applies data only while the token it was created with
 * still matches the stored access token. Mode 0 just applies it. Other modes also clear paused,
 * stop if the activity is finishing or destroyed, apply only with window focus, run any pending
 * task, and start asset status for the token.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class PreviewStateRunner implements Runnable {

    public final int mode;

    public final V2PreviewActivity activity;

    public final String token;

    public final String data;

    public PreviewStateRunner(V2PreviewActivity activity, String token, String data, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.data = data;
    }

    @Override
    public final void run() {
        String storedToken;
        switch (mode) {
            case 0:
                storedToken = activity.prefs.getString("accessToken", "");
                // A token from an earlier login no longer matches, so its data is dropped; token
                // must not be null.
                if (this.token.equals(storedToken)) {
                    activity.applyData(this.data);
                }
                return;
            default:
                activity.paused = false;
                if (activity.isFinishing()) {
                    return;
                }

                if (activity.isDestroyed()) {
                    return;
                }

                storedToken = activity.prefs.getString("accessToken", "");
                if (!this.token.equals(storedToken)) {
                    return;
                }

                if (activity.hasWindowFocus()) {
                    activity.applyData(this.data);
                }

                Runnable pendingTask = activity.pendingTask;
                if (pendingTask != null) {
                    pendingTask.run();
                }

                activity.startAssetStatus(this.token);
        }
    }
}
