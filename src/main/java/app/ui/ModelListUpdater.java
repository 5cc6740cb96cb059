/*
 * Both branches clear the matching loading flag before rebuilding, so the rebuilt page no longer
 * shows a loading state. The page is rebuilt only if the user is on the matching input page.
 */
package app.ui;

import cn.brarolix.app.v2.V2PreviewActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stores a fetched array on the activity. Mode 0 stores the video models and any other mode stores the image models.
 */
public final class ModelListUpdater implements Runnable {

    public final JSONArray array;

    public final V2PreviewActivity activity;

    public final int mode;

    public ModelListUpdater(V2PreviewActivity activity, JSONArray array, int mode) {
        
        this.mode = mode;
        this.activity = activity;
        this.array = array;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                JSONArray videoModels = this.array;
                activity.videoModels = videoModels;
                activity.videoModelsLoading = false;
                activity.applyVideoCapability();
                if ("video_input".equals(activity.currentPage)) {
                    activity.rebuildPage();
                }
                return;
            }
            default: {
                V2PreviewActivity activity2 = this.activity;
                activity2.imageModelsLoading = false;
                JSONArray models = this.array;
                activity2.imageModels = models;
                // An empty list sets a refresh hint as the status. A non-empty list clears the
                // status and selects the first model by default.
                activity2.imageModelStatus = models.length() == 0 ? "暂无开放模型 · 点击刷新" : "";
                if (models.length() > 0) {
                    JSONObject firstModel = models.optJSONObject(0);
                    activity2.applyImageModel(firstModel);
                }
                if ("image_input".equals(activity2.currentPage)) {
                    activity2.rebuildPage();
                }
            }
        }
    }
}
