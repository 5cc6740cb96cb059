/*
 * Handles dialog clicks, with the mode choosing the action and what the two Object fields hold.
 * Mode 0 queues a draft task in MainActivity, 1 starts a JSON-based task and 2 runs a
 * BackgroundTask after a storage permission check. Mode 3 picks a video model, 4 stores a
 * laterUntil time one day ahead and 5 sets a duration. Mode 6 removes one category of reference
 * materials, and any other value moves from login to register. Each case casts both fields, so a
 * mismatched pair throws ClassCastException.
 */
package app.core;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.LinearLayout;

import cn.brarolix.app.MainActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;

import org.json.JSONObject;

/** 按模式码分派的对话框按钮处理。 */
public final class DialogActionListener implements DialogInterface.OnClickListener {

    public final int mode;

    /**
     * Usually an activity, but in mode 4 it is a FeedItem.
     */
    public final Object activity;

    public final Object payload;

    public DialogActionListener(Object activity, Object payload, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.payload = payload;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        Object target = this.activity;
        switch (mode) {
            case 0: {
                MainActivity mainActivity = (MainActivity) target;
                mainActivity.setLoading(true);
                UiTask task = new UiTask(mainActivity, (DraftSnippet) payload, 5);
                mainActivity.executor.execute(task);
                return;
            }
            case 1: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                // A null token ends the click with nothing queued.
                String accessToken = previewActivity.requireAccessToken();
                if (accessToken != null) {
                    LinearLayout statusContainer = previewActivity.contentLayout;
                    ActivityTask task = new ActivityTask(previewActivity, (JSONObject) payload, accessToken,
                            statusContainer, 12);
                    previewActivity.backgroundExecutor.execute(task);
                }
                return;
            }
            case 2: {
                int sdkInt = Build.VERSION.SDK_INT;
                BackgroundTask backgroundTask = (BackgroundTask) payload;
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                // Only API 28 and below check the permission; on newer versions the task runs
                // right away.
                if (sdkInt <= 28) {
                    // A result other than 0 (PERMISSION_GRANTED) keeps the task in pendingGallerySave and
                    // requests the permission with code 9139. The task is not run in this call.
                    if (previewActivity.checkSelfPermission(
                            "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
                        previewActivity.pendingGallerySave = backgroundTask;
                        previewActivity.requestPermissions(
                                new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" },
                                9139);
                        return;
                    }
                } else {
                    previewActivity.getClass();
                }
                // run() is called directly, so the task executes on the thread delivering the
                // dialog click, not on an executor.
                backgroundTask.run();
                return;
            }
            case 3: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                previewActivity.getClass();
                // which is used as the list index, so this mode fits item clicks. A button click
                // passes a negative constant, which ArrayList.get rejects with
                // IndexOutOfBoundsException.
                previewActivity.videoModel = (JSONObject) ((ArrayList<?>) payload).get(which);
                previewActivity.applyVideoCapability();
                previewActivity.rebuildPage();
                return;
            }
            case 4: {
                Log.d("DemoAppUpdate",
                        "update dialog action: later version=" + ((FeedItem) target).versionName);
                ((SharedPreferences) payload).edit()
                        .putLong("laterUntil", System.currentTimeMillis() + 24L * 60 * 60 * 1000).apply();
                return;
            }
            case 5: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                previewActivity.getClass();
                // The array is read at click time, so the latest value in payload[0] is used.
                previewActivity.durationSeconds = ((int[]) payload)[0];
                previewActivity.rebuildPage();
                return;
            }
            case 6: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                final String category = (String) payload;
                previewActivity.listFor(category).clear();
                previewActivity.onMaterialsChanged();
                if ("image".equals(category)) {
                    // Strips each @图 tag followed by digits. Example: 参考@图1和@图23 becomes 参考和.
                    // Categories other than image and video leave the prompt unchanged.
                    previewActivity.creationPrompt =
                            previewActivity.creationPrompt.replaceAll("@图[0-9]+", "");
                }
                if ("video".equals(category)) {
                    previewActivity.creationPrompt =
                            previewActivity.creationPrompt.replaceAll("@视频[0-9]+", "");
                }
                previewActivity.rebuildPage();
                previewActivity.showToast("已移除本类参考素材");
                return;
            }
            default: {
                V2PreviewActivity previewActivity = (V2PreviewActivity) target;
                // Acts only while the page still shows this same layout and the login page.
                // Otherwise the click does nothing, for example when contentLayout was replaced
                // after the dialog opened.
                if (previewActivity.contentLayout == (LinearLayout) payload
                        && "login".equals(previewActivity.currentPage)) {
                    previewActivity.navigateTo("register");
                }
                return;
            }
        }
    }
}
