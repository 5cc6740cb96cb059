/*
 * Dispatches one activity action chosen by step; some steps do network work and others touch
 * views. Steps 4 and 8 fetch the video and image model lists through ApiClient, then pass either a
 * ModelListUpdater or a failure step (6 or 11) to runOnUiThread. Step 0 opens a video model picker
 * or, when no model qualifies, starts step 4 on the background executor. The other steps show
 * option pickers, toasts or status text, or rebuild pages, and the default step chooses the first
 * page at cold start.
 */
package app.ui;

import android.app.AlertDialog;

import app.core.ApiResponse;
import app.core.DialogActionListener;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreviewTask implements Runnable {
    public final int step;
    public final V2PreviewActivity activity;

    public PreviewTask(V2PreviewActivity activity, int step) {
        this.step = step;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (step) {
            case 0: {
                // Only models with a capability object are offered, each labelled by displayName
                // with the model field as fallback.
                ArrayList<JSONObject> models = new ArrayList<>();
                ArrayList<String> names = new ArrayList<>();
                for (int i = 0; i < activity.videoModels.length(); i++) {
                    JSONObject model = activity.videoModels.optJSONObject(i);
                    if (model != null && model.optJSONObject("capability") != null) {
                        models.add(model);
                        names.add(model.optString("displayName", model.optString("model")));
                    }
                }
                if (models.isEmpty()) {
                    activity.showToast("当前模式暂无可用模型，正在刷新");
                    // The loading flag stops repeated taps from queuing a second fetch while one
                    // runs; step 6 clears it after a failure.
                    if (!activity.videoModelsLoading) {
                        activity.videoModelsLoading = true;
                        activity.videoModelStatus = "";
                        PreviewTask task = new PreviewTask(activity, 4);
                        activity.backgroundExecutor.execute(task);
                    }
                } else {
                    new AlertDialog.Builder(activity).setTitle("视频模型")
                            .setItems(names.toArray(new String[0]), new DialogActionListener(activity, models, 3))
                            .setNegativeButton("取消", null).show();
                }
                return;
            }
            case 1:
                activity.showOptionPicker("视频时长", "durations");
                return;
            case 2:
                activity.showOptionPicker("画面比例", "ratios");
                return;
            case 3:
                activity.showOptionPicker("清晰度", "qualities");
                return;
            case 4: {
                try {
                    ApiResponse response = ApiClient.request("/api/v1/video-models", null);
                    // A non-success status is thrown so it shares the failure path with network
                    // errors and with a body lacking data.models.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    JSONArray models = new JSONObject(response.body).getJSONObject("data").getJSONArray("models");
                    activity.runOnUiThread(new ModelListUpdater(activity, models, 0));
                } catch (Exception e) {
                    activity.runOnUiThread(new PreviewTask(activity, 6));
                }
                return;
            }
            case 5:
                activity.syncStatusView.setText("会员信息暂未读取");
                activity.emptyStateView.setText("待同步");
                activity.priceView.setText("点击页面稍后重试");
                return;
            case 6:
                activity.videoModelsLoading = false;
                activity.videoModelStatus = "模型加载失败";
                // Rebuilding only while the video input page is shown lets that page display the
                // new failure status without redrawing other pages.
                if ("video_input".equals(activity.currentPage)) {
                    activity.rebuildPage();
                }
                return;
            case 7:
                // Clears videoRequestPending before telling the user that the video request record
                // is unconfirmed and the page should be re-entered.
                activity.videoRequestPending = false;
                activity.showToast("视频请求记录暂未确认，请重新进入本页重试");
                return;
            case 8: {
                try {
                    ApiResponse response = ApiClient.request("/api/v1/image-models", null);
                    // Same pattern as step 4, but failures go to step 11, which sets a retry hint
                    // instead.
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    JSONArray models = new JSONObject(response.body).getJSONObject("data").getJSONArray("models");
                    activity.runOnUiThread(new ModelListUpdater(activity, models, 1));
                } catch (Exception e) {
                    activity.runOnUiThread(new PreviewTask(activity, 11));
                }
                return;
            }
            case 9:
                activity.showToast("图片验证码加载失败，点击图片重试");
                return;
            case 10:
                activity.showToast("参考图片无法预览，请重新选择");
                return;
            case 11:
                activity.imageModelsLoading = false;
                activity.imageModelStatus = "模型加载失败 · 点击重试";
                // The image page is rebuilt only if it is current, matching step 6.
                if ("image_input".equals(activity.currentPage)) {
                    activity.rebuildPage();
                }
                return;
            case 12:
                activity.showToast("账号资料已同步");
                // After a profile sync is confirmed, the settings page is set as current and
                // rebuilt.
                activity.currentPage = "settings";
                activity.rebuildPage();
                return;
            case 13:
                activity.refreshPage();
                return;
            default:
                // Cold start: pick the first page from the stored token, then refresh.
                activity.currentPage = !AppHelpers.hasVisibleText(activity.prefs.getString("accessToken", "")) ? "login" : "home";
                activity.rebuildPage();
                activity.refreshAll("cold-start", false);
                return;
        }
    }
}
