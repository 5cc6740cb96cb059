/*
 * Runs one of several account-page jobs, chosen by the mode given to the constructor. Modes 0 to 3
 * each GET one endpoint through the activity's apiClient with the token. They pull an array or
 * object out of the response's data field and post a runnable with the result via runOnUiThread.
 * Any failure, including a non-success status, instead posts an error-state runnable with its own
 * mode number. Modes 4 and 5 act on the activity directly after a current-page and token check,
 * and any other mode reloads per-asset download states.
 */
package app.ui;

import android.widget.LinearLayout;

import app.core.ActivityTask;
import app.core.ApiResponse;
import app.core.DownloadHistory;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiFetchTask implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 5 falls to the download-state branch.
     */
    public final int mode;
    public final V2PreviewActivity activity;
    public final LinearLayout layout;
    /**
     * Sent with each request; modes 4 and 5 also compare it with the stored accessToken.
     */
    public final String token;

    public ApiFetchTask(V2PreviewActivity activity, LinearLayout layout, String token, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.token = token;
    }

    /**
     * Identical to the constructor above apart from the order of token and layout.
     */
    public ApiFetchTask(V2PreviewActivity activity, String token, LinearLayout layout, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.token = token;
        this.layout = layout;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 1: {
                try {
                    ApiResponse response = activity.apiClient.get("/api/v1/growth-loop", this.token);
                    // Turning a non-success status into an exception routes it to the same catch,
                    // where the extracted message goes no further.
                    if (!response.isSuccessStatus()) throw new IllegalStateException(response.extractErrorMessage());
                    JSONObject daily = new JSONObject(response.body).optJSONObject("data");
                    JSONObject json = daily != null ? daily.optJSONObject("dailyTopics") : null;
                    // A missing data or dailyTopics object leaves this empty, and the empty list
                    // is still rendered rather than treated as an error.
                    JSONArray allTopics = new JSONArray();
                    if (json != null) {
                        // Topics are concatenated in this fixed key order, so 2 industryHit and 3
                        // hotRewrite entries give those 2 first, then the 3; a missing or
                        // non-array key is skipped.
                        String[] keys = new String[]{"industryHit", "hotRewrite", "competitorTeardown"};
                        int count = 3;
                        for (int index = 0; index < count; ++index) {
                            JSONArray arr = json.optJSONArray(keys[index]);
                            if (arr != null) {
                                int i = 0;
                                while (i < arr.length()) {
                                    allTopics.put(arr.optJSONObject(i));
                                    i = i + 1;
                                }
                            }
                        }
                    }
                    activity.runOnUiThread(new ListRenderer(activity, layout, allTopics, 0));
                } catch (Exception ex) {
                    // Each endpoint branch posts its own status mode number on failure; here it is
                    // 1.
                    activity.runOnUiThread(new PreviewStatusTask(activity, layout, 1));
                }
            }
            break;

            case 2: {
                try {
                    ApiResponse response = activity.apiClient.get("/api/v1/feedback", this.token);
                    if (!response.isSuccessStatus()) throw new IllegalStateException(response.extractErrorMessage());
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    JSONArray arr = data != null ? data.optJSONArray("tickets") : null;
                    // An absent tickets array counts as a failure here, unlike the topics branch,
                    // which falls back to an empty list.
                    if (arr == null) throw new IllegalStateException("反馈记录返回为空");
                    activity.runOnUiThread(new ListRenderer(activity, layout, arr, 1));
                } catch (Exception ex) {
                    activity.runOnUiThread(new PreviewStatusTask(activity, layout, 2));
                }
            }
            break;

            case 0: {
                try {
                    ApiResponse response = activity.apiClient.get("/api/v1/sales-leads", this.token);
                    if (!response.isSuccessStatus()) throw new IllegalStateException(response.extractErrorMessage());
                    // A missing data object or leads array yields null, which is handed to the
                    // renderer as is instead of raising an error.
                    JSONArray leads = new JSONObject(response.body).optJSONObject("data") != null
                                            ? new JSONObject(response.body).optJSONObject("data").optJSONArray("leads")
                                            : null;
                    activity.runOnUiThread(new ListRenderer(activity, layout, leads, 2));
                } catch (Exception ex) {
                    activity.runOnUiThread(new PreviewStatusTask(activity, layout, 4));
                }
            }
            break;

            case 3: {
                try {
                    ApiResponse response = activity.apiClient.get("/api/v1/membership", this.token);
                    if (!response.isSuccessStatus()) throw new IllegalStateException(response.extractErrorMessage());
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    JSONObject membership = data != null ? data.optJSONObject("currentMembership") : null;
                    // Without currentMembership there is nothing to show, so this goes to the
                    // failure path.
                    if (membership == null) throw new IllegalStateException("会员信息返回为空");
                    String planName = membership.optString("name", "普通用户");
                    String status = membership.optString("status", "");
                    // Prefers expiresAt, then expires_at, then an empty string.
                    String expires = membership.optString("expiresAt", membership.optString("expires_at", ""));
                    // active, trialing and expired each get their own label; any other value,
                    // including an empty status, gets the generic fallback label.
                    String statusText = "active".equals(status) ? "会员中" : ("trialing".equals(status) ? "试用中" : ("expired".equals(status) ? "已到期" : "查看权益"));
                    // data cannot be null here because membership was read from it; usage may
                    // still be null and is passed on as such.
                    JSONObject usage = data.optJSONObject("usage");
                    String noteText    = V2PreviewActivity.quotaDisplayText(membership, "noteRemaining", usage, "noteQuota");
                    String aiImageText = V2PreviewActivity.quotaDisplayText(membership, "aiImageRemaining", usage, "aiImageQuota");
                    int notePercent    = V2PreviewActivity.quotaPercent (membership, "noteRemaining", usage, "noteQuota");
                    int aiImagePercent = V2PreviewActivity.quotaPercent (membership, "aiImageRemaining", usage, "aiImageQuota");
                    // A missing or JSON-null coinRemaining shows a placeholder instead of a zero
                    // balance; otherwise the number is read with optLong.
                    String coinText = (!membership.has("coinRemaining") || membership.isNull("coinRemaining"))
                                    ? "余额暂未读取"
                                    : ("爆爆币余额 " + membership.optLong("coinRemaining"));
                    activity.runOnUiThread(new MembershipUpdater(activity, planName, statusText, expires, layout, noteText, notePercent, aiImageText, aiImagePercent, coinText));
                } catch (Exception ex) {
                    // Unlike the other fetch branches, a membership failure posts PreviewTask with
                    // mode 5.
                    activity.runOnUiThread(new PreviewTask(activity, 5));
                }
            }
            break;

            case 4: {
                // Acts only while this layout is still the activity's contentLayout, the activity
                // is alive, and the token still matches the stored accessToken, so a task left
                // over from an earlier page or login does nothing.
                if ((this.layout == this.activity.contentLayout) && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.token.equals(this.activity.prefs.getString("accessToken", ""))) {
                    this.activity.showMessage("\u8d44\u4ea7\u5df2\u5220\u9664");
                    // Switches back to the assets page and clears the detail before rebuilding, so
                    // the rebuilt page does not show the deleted asset's detail.
                    this.activity.currentPage = "assets";
                    this.activity.assetDetail = null;
                    this.activity.rebuildPage();
                }
            }
            break;

            case 5: {
                // Same guard as mode 4, but only a message is shown and the page is left
                // unchanged.
                if (this.layout == this.activity.contentLayout && !this.activity.isFinishing() && !this.activity.isDestroyed() && this.token.equals(this.activity.prefs.getString("accessToken", ""))) {
                    this.activity.showMessage("\u5220\u9664\u7ed3\u679c\u672a\u786e\u8ba4\uff0c\u8bf7\u5237\u65b0\u8d44\u4ea7\u6838\u5bf9\u540e\u91cd\u8bd5");
                }
            }
            break;

            default: {
                try {
                    // Any exception from the owner check or the history read is swallowed and
                    // nothing is posted, so the view keeps its current state.
                    String userId = activity.verifyDownloadOwner(token);
                    Map<String, String> states = DownloadHistory.getAssetStates(activity.getApplicationContext(), userId);
                    activity.runOnUiThread(new ActivityTask(activity, layout, token, states, 9));
                } catch (Exception ignored) {
                }
            }
        }
    }
}
