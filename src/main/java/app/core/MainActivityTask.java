/*
 * Runs one MainActivity step picked by the action code. Codes 3, 4 and 5 call requestWithRefresh,
 * write the parsed results into MainActivity fields, and then post a new task with code 1 or 9
 * through runOnUiThread so rendering runs on the UI thread. Codes 0, 1, 2 and 6 to 11 adjust login
 * state, tab, loading state, toasts and dialogs directly. Any code above 11 behaves like 11.
 */
package app.core;

import cn.brarolix.app.MainActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivityTask implements Runnable {
    public final int action;
    public final MainActivity activity;

    public MainActivityTask(MainActivity mainActivity, int i) {
        this.action = i;
        this.activity = mainActivity;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        switch (this.action) {
            case 0:
                // A null or whitespace-only token sends the user to login; otherwise the main
                // layout is built before data is reloaded.
                if (isBlank(mainActivity.accessToken)) {
                    mainActivity.showLoginPage();
                    return;
                } else {
                    mainActivity.buildMainLayout();
                    mainActivity.reloadData();
                    return;
                }
            case 1:
                mainActivity.renderPage();
                return;
            case 2:
                mainActivity.accessToken = null;
                mainActivity.refreshToken = null;
                // Only the two token keys are removed, unlike the full clear on logout in
                // MainActivityClickListener, so stored profile values survive.
                mainActivity.prefs.edit().remove("accessToken").remove("refreshToken").apply();
                mainActivity.showLoginPage();
                mainActivity.showToast("\u767b\u5f55\u72b6\u6001\u5df2\u8fc7\u671f\uff0c\u8bf7\u91cd\u65b0\u767b\u5f55");
                return;
            case 3:
                try {
                    ApiResponse resp = mainActivity.requestWithRefresh("GET", "/api/v1/profile", null, true);
                    if (resp.isSuccessful()) {
                        JSONObject data = new JSONObject(resp.body).optJSONObject("data");
                        JSONObject profile = data == null ? null : data.optJSONObject("profile");
                        if (profile != null) {
                            // The name falls back to nickname, then to empty text. A blank name
                            // keeps the current displayName, while the avatar is stored even when
                            // it is empty.
                            String name = profile.optString("displayName", profile.optString("nickname", ""));
                            String avatar = profile.optString("avatarUrl", profile.optString("avatar_url", ""));
                            if (!isBlank(name)) {
                                mainActivity.displayName = name;
                            }
                            mainActivity.avatarUrl = avatar;
                            // Stores the current field values, so a skipped name is saved again as
                            // its previous value.
                            mainActivity.prefs.edit()
                                    .putString("displayName", mainActivity.displayName)
                                    .putString("avatarUrl", mainActivity.avatarUrl)
                                    .apply();
                            mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 1));
                        }
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 4:
                try {
                    ApiResponse resp = mainActivity.requestWithRefresh("GET", "/api/v1/membership", null, true);
                    if (resp.isSuccessful()) {
                        JSONObject data = new JSONObject(resp.body).optJSONObject("data");
                        if (data != null) {
                            JSONObject membership = data.optJSONObject("currentMembership");
                            int rem;
                            if (membership == null) {
                                // Without currentMembership, data's dailyRemaining is read, then
                                // remaining. With it, its own dailyRemaining falls back to data's.
                                // -1 marks a missing value.
                                rem = data.optInt("dailyRemaining", data.optInt("remaining", -1));
                            } else {
                                rem = membership.optInt("dailyRemaining", data.optInt("dailyRemaining", -1));
                            }
                            // Any negative count shows as "--"; for example, 5 shows "5".
                            mainActivity.remainingQuota = rem >= 0 ? String.valueOf(rem) : "--";
                            mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 1));
                        }
                    }
                    return;
                } catch (Exception ignored) {
                    return;
                }
            case 5:
                try {
                    ApiResponse assetResp = mainActivity.requestWithRefresh("GET", "/api/v1/content-assets?status=all", null, true);
                    ApiResponse histResp = mainActivity.requestWithRefresh("GET", "/api/v1/content-assets/history?page=1&pageSize=24&feature=all", null, true);
                    // Both requests finish before either status is checked. A failed status or an
                    // unparsable asset body aborts before the shared list is cleared, so the
                    // previous assets stay.
                    if (!assetResp.isSuccessful()) throw new IllegalStateException(assetResp.getErrorMessage());
                    if (!histResp.isSuccessful()) throw new IllegalStateException(histResp.getErrorMessage());
                    JSONObject assetData = new JSONObject(assetResp.body).optJSONObject("data");
                    JSONArray assetsArr = assetData == null ? null : assetData.optJSONArray("assets");
                    ArrayList list = mainActivity.assets;
                    list.clear();
                    if (assetsArr != null) {
                        JSONObject obj;
                        for (int i = 0; i < assetsArr.length(); ++i) {
                            if ((obj = assetsArr.optJSONObject(i)) != null) {
                                // Assets become note snippets with an empty URL, using empty text
                                // or a default title for missing fields.
                                list.add(new DraftSnippet(obj.optString("id", ""), "note", obj.optString("title", "未命名资产"), obj.optString("body", ""), obj.optString("createdAt", ""), ""));
                            }
                        }
                    }
                    // A parse failure here comes after the list was cleared and refilled with
                    // assets, so only assets remain when the toast is posted.
                    JSONObject histData = new JSONObject(histResp.body).optJSONObject("data");
                    JSONArray histArr = histData == null ? null : histData.optJSONArray("records");
                    // records is preferred; images is read only when records is missing.
                    if (histArr == null && histData != null) {
                        histArr = histData.optJSONArray("images");
                    }
                    if (histArr != null) {
                        for (int i = 0; i < histArr.length(); ++i) {
                            JSONObject rec = histArr.optJSONObject(i);
                            // A record without a status counts as completed; only records with
                            // some other explicit status are skipped.
                            if (rec != null && "completed".equals(rec.optString("status", "completed"))) {
                                String feat = rec.optString("feature", "");
                                String type = "note";
                                // video_generation maps to video and cover_generation to image;
                                // every other feature, including an empty one, stays note.
                                if ("video_generation".equals(feat)) type = "video";
                                else if ("cover_generation".equals(feat)) type = "image";
                                JSONObject image = rec.optJSONObject("image");
                                JSONObject meta = rec.optJSONObject("metadata");
                                String url = image == null ? "" : image.optString("signedUrl", "");
                                if ("video".equals(type) && meta != null) {
                                    // For videos with metadata, videoUrl, then downloadUrl, then
                                    // the record's outputText replaces the signed image URL. A
                                    // video without metadata keeps the image URL or empty text.
                                    url = meta.optString("videoUrl", meta.optString("downloadUrl", rec.optString("outputText", "")));
                                }
                                String title = type.equals("image") ? "AI 生图" : (type.equals("video") ? "AI 视频" : "AI 笔记");
                                // The type-based title is used only when the record has no title;
                                // the body is the prompt, falling back to outputText.
                                list.add(new DraftSnippet(rec.optString("id", ""), type, rec.optString("title", title), rec.optString("prompt", rec.optString("outputText", "")), rec.optString("createdAt", ""), url));
                            }
                        }
                    }
                    // Counts assets plus completed history records, so 3 assets and 2 completed
                    // records give 5.
                    mainActivity.assetCount = list.size();
                    // Code 9 ends the loading state and rerenders on the UI thread.
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 9));
                    return;
                } catch (Exception e) {
                    // The failure message from MainActivity.errorMessage is appended to a fixed
                    // prefix and posted as a toast.
                    mainActivity.postToast("资产加载失败：".concat(MainActivity.errorMessage(e)));
                    return;
                }
            case 6:
                mainActivity.currentTab = 2;
                mainActivity.renderPage();
                return;
            case 7:
                // Loading ends and the tab changes to 3 without a renderPage call here; loadAssets
                // follows.
                mainActivity.setLoading(false);
                mainActivity.showToast("已生成并保存到内容资产");
                mainActivity.currentTab = 3;
                mainActivity.loadAssets();
                return;
            case 8:
                mainActivity.setLoading(false);
                mainActivity.showToast("验证码已发送，请查看邮箱");
                return;
            case 9:
                mainActivity.setLoading(false);
                mainActivity.renderPage();
                return;
            case 10:
                // After a deletion the toast shows first, then the assets are reloaded.
                mainActivity.showToast("资产已删除");
                mainActivity.loadAssets();
                return;
            case 11:
            default:
                mainActivity.setLoading(false);
                mainActivity.showInfoDialog("反馈已提交", "你的问题已经进入线上反馈工单。\n\n后台会在反馈列表中跟进处理。");
        }
    }

    // True for null or text that holds only whitespace code points.
    private static boolean isBlank(String text) {
        if (text == null) {
            return true;
        }
        int length = text.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
