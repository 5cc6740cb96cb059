/*
 * Loads the video models and shows them in CreationStudioActivity in two steps. Mode 0 runs off
 * the UI thread: it fetches the model list, rebuilds the activity's shared modelList, and then
 * posts mode 1 with runOnUiThread. Mode 1 reads that list to fill the model spinner and select the
 * first entry. Any other mode only shows a saved-image toast. A failure in mode 0 is reported
 * through postError, and mode 1 is not posted.
 */
package app.core;

import cn.brarolix.app.CreationStudioActivity;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public final class CreationStudioTask
        implements Runnable {
    public final int mode;
    public final CreationStudioActivity activity;

    public CreationStudioTask(CreationStudioActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                JSONArray models;
                try {
                    ApiResponse response = activity.sendRequest("GET", "/api/v1/video-models", null, false, null);
                    // A non-2xx reply is turned into an exception carrying the server message, so
                    // the one catch below reports both HTTP and parse failures.
                    if (!response.isSuccess()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    // The list is expected at data.models; a missing key throws JSONException and
                    // ends up in the catch.
                    models = new JSONObject(response.body).getJSONObject("data").getJSONArray("models");
                } catch (Exception e) {
                    activity.postError("视频模型读取失败", e);
                    return;
                }
                ArrayList modelList = activity.modelList;
                try {
                    // The list is cleared before the rebuild, so an exception partway leaves it
                    // partly filled and the spinner is not refreshed.
                    modelList.clear();
                    for (int i = 0; i < models.length(); i++) {
                        JSONObject item = models.optJSONObject(i);
                        JSONObject capability = item == null ? null : item.optJSONObject("capability");
                        JSONArray modes = capability == null ? null : capability.optJSONArray("modes");
                        // Entries that are not objects or have no capability.modes array are
                        // skipped.
                        if (item == null || modes == null) {
                            continue;
                        }
                        // A model is added only if some mode is "text_to_video"; the break adds it
                        // once even if that mode appears twice.
                        for (int m = 0; m < modes.length(); m++) {
                            if (!"text_to_video".equals(modes.optString(m))) {
                                continue;
                            }
                            ArrayList modeList = new ArrayList<>();
                            // The full mode list is copied, not just text_to_video, e.g.
                            // ["image_to_video","text_to_video"] keeps both.
                            for (int k = 0; k < modes.length(); k++) {
                                modeList.add(modes.optString(k));
                            }
                            ArrayList durations = new ArrayList<>();
                            JSONArray durationArray = capability.optJSONArray("durations");
                            if (durationArray != null) {
                                for (int k = 0; k < durationArray.length(); k++) {
                                    // optInt gives 0 for a value that is not numeric.
                                    durations.add(Integer.valueOf(durationArray.optInt(k)));
                                }
                            }
                            ArrayList ratios = new ArrayList<>();
                            JSONArray ratioArray = capability.optJSONArray("ratios");
                            if (ratioArray != null) {
                                for (int k = 0; k < ratioArray.length(); k++) {
                                    ratios.add(ratioArray.optString(k));
                                }
                            }
                            // Defaults when keys are missing: displayName falls back to model,
                            // coinCost to 0, reference images to 9, and reference videos and
                            // audios to 0.
                            modelList.add(new AssetPage(item.optString("routeId"), item.optString("model"),
                                    item.optString("displayName", item.optString("model")),
                                    item.optInt("coinCost", 0), modeList, durations, ratios,
                                    capability.optInt("maxReferenceImages", 9),
                                    capability.optInt("maxReferenceVideos", 0),
                                    capability.optInt("maxReferenceAudios", 0)));
                            break;
                        }
                    }
                    activity.runOnUiThread(new CreationStudioTask(activity, 1));
                } catch (Exception e) {
                    activity.postError("视频模型读取失败", e);
                }
                return;
            }
            case 1: {
                ArrayList arrayList = new ArrayList();
                Iterator it = activity.modelList.iterator();
                while (it.hasNext()) {
                    AssetPage model = (AssetPage) it.next();
                    arrayList.add(model.displayName + " · " + model.coinCost + " 爆爆币");
                }
                // A placeholder row keeps the spinner from being empty when no model qualifies;
                // updateModelOptions(0) is still called either way.
                if (arrayList.isEmpty()) {
                    arrayList.add("当前暂无可用视频模型");
                }
                activity.modelSpinner.setAdapter(activity.createAdapter(arrayList));
                // SpinnerSelectionListener mode 1 sends each later selection to
                // updateModelOptions.
                activity.modelSpinner.setOnItemSelectedListener(new SpinnerSelectionListener(1, new SpinnerHolder(activity)));
                activity.updateModelOptions(0);
                return;
            }
            default: {
                activity.showToast("图片已保存到相册 Brarolix");
                return;
            }
        }
    }
}
