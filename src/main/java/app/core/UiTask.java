/*
 * Groups unrelated small jobs in one Runnable class; kind picks the job. Each branch casts target
 * and payload to its own expected types, so a mismatched pair throws ClassCastException. Kinds 0,
 * 2, 5 and 11 do network calls and report back through runOnUiThread, so they belong on a
 * background thread. Kinds 1, 4, 6, 7, 8, 10 and the default branch touch views directly and so
 * must run on the UI thread. Kind 3 wraps another runnable for a service, and kind 9 drains queued
 * work held by a decoder.
 */
package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import app.ui.ApiClient;
import app.ui.PreviewSearchWatcher;
import app.ui.PreviewTask;
import app.ui.QrCodeDecoder;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.GalleryTransferService;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.UUID;

import org.json.JSONObject;

// Shared runnable whose work is chosen by kind; target is the owning object, payload the argument.
public final class UiTask implements Runnable {
    public final Object payload;
    public final Object target;
    public final int kind;

    public UiTask(Object target, Object payload, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch (kind) {

                case 0: {
                    byte[] bytes = (byte[]) payload;
                    BusinessToolsActivity outer = (BusinessToolsActivity) target;
                    try {
                        // The upload is always labelled image/jpeg, whatever the bytes hold.
                        HttpResult result = outer.uploadAvatar("image/jpeg", bytes);
                        // A 401 gets exactly one retry, and only if refreshSession reports
                        // success. A second 401 falls through to the failure path.
                        if (result.code == 401 && outer.refreshSession()) {
                            result = outer.uploadAvatar("image/jpeg", bytes);
                        }
                        if (!result.isSuccess()) {
                            throw new IllegalStateException(result.errorMessage());
                        }
                        JSONObject data = new JSONObject(result.body).optJSONObject("data");
                        String avatarUrl = data == null ? "" : data.optString("avatarUrl", "");
                        // strip() removes Unicode whitespace, so a blank or whitespace-only URL
                        // leaves the previously stored avatarUrl untouched.
                        if (avatarUrl.strip().length() > 0) {
                            outer.getSharedPreferences("brarolix-native-session", Context.MODE_PRIVATE)
                                    .edit()
                                    .putString("avatarUrl", avatarUrl)
                                    .apply();
                        }
                        // The follow-up UI task is posted even when no URL was stored.
                        outer.runOnUiThread(new BackgroundTask3(outer, 3));
                    } catch (Exception error) {
                        outer.toastOnUiThread("头像上传失败：" + BusinessToolsActivity.errorMessage(error));
                    }
                    break;
                }

                case 1: {
                    BusinessToolsActivity outer = (BusinessToolsActivity) target;
                    // The raw list goes straight into the adapter, which displays each element's
                    // toString().
                    ArrayList titles = (ArrayList) payload;
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(outer, android.R.layout.simple_spinner_item, titles);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    outer.topicSpinner.setAdapter(adapter);
                    break;
                }

                case 2: {
                    Lead lead = (Lead) payload;
                    BusinessToolsActivity outer = (BusinessToolsActivity) target;
                    try {
                        JSONObject request = new JSONObject();
                        String message = lead.message;
                        String leadId = lead.id;
                        request.put("message", message);
                        request.put("scene", lead.source);
                        request.put("productContext", lead.name);
                        // The last argument is a new string on every call, built from the lead id
                        // plus a random UUID. Two runs for the same lead therefore never share it.
                        HttpResult result = outer.sendWithRefresh("POST", "/api/v1/sales-assistant", request,
                                "sales-" + leadId + "-" + UUID.randomUUID());
                        if (!result.isSuccess()) { throw new IllegalStateException(result.errorMessage()); }
                        JSONObject data = new JSONObject(result.body).optJSONObject("data");
                        if (data == null) {
                            throw new IllegalStateException("成交建议返回为空");
                        }
                        // The assistant's answer is copied into a lead update. optString turns any
                        // missing field into an empty string.
                        JSONObject update = new JSONObject();
                        update.put("leadId", leadId);
                        update.put("intent", data.optString("intent"));
                        update.put("stage", data.optString("stage"));
                        update.put("reply", data.optString("reply"));
                        // optJSONArray returns null when the field is absent, and put with a null
                        // value removes the key, so the update then has no nextQuestions at all.
                        update.put("nextQuestions", data.optJSONArray("nextQuestions"));
                        update.put("risk", data.optString("risk"));
                        // The lead is patched only after the assistant call succeeds. If this
                        // PATCH fails, the generated suggestion is discarded and the same failure
                        // toast is shown.
                        HttpResult saved = outer.sendWithRefresh("PATCH", "/api/v1/sales-leads", update, null);
                        if (!saved.isSuccess()) { throw new IllegalStateException(saved.errorMessage()); }
                        outer.runOnUiThread(new BackgroundTask3(outer, 17));
                    } catch (Exception error) {
                        outer.toastOnUiThread("成交建议生成失败：" + BusinessToolsActivity.errorMessage(error));
                    }
                    break;
                }

                case 3: {
                    Runnable task = (Runnable) payload;
                    GalleryTransferService service = (GalleryTransferService) target;
                    Handler handler = service.mainHandler;
                    try {
                        task.run();
                    } finally {
                        // ActionRunnable 0 is posted even when the task throws; the exception
                        // still propagates after the post.
                        handler.post(new ActionRunnable(0, service));
                    }
                    break;
                }

                // Focus moves to the layout first, then the scroll view jumps back to the top.
                case 4:
                    ((LinearLayout) target).requestFocus();
                    ((ScrollView) payload).scrollTo(0, 0);
                    break;

                case 5: {
                    DraftSnippet asset = (DraftSnippet) payload;
                    MainActivity outer = (MainActivity) target;
                    try {
                        JSONObject request = new JSONObject();
                        request.put("assetId", asset.id);
                        request.put("assetKind", asset.type);
                        // The asset to delete is named in a JSON body, not in the URL.
                        ApiResponse result = outer.sendRequest("DELETE", "/api/v1/content-assets", request, true);
                        if (!result.isSuccess()) { throw new IllegalStateException(result.errorMessage()); }
                        // The success task is posted only after a successful result. Failures go
                        // to postToast instead.
                        outer.runOnUiThread(new MainActivityTask(outer, 10));
                    } catch (Exception error) {
                        outer.postToast("删除失败：".concat(MainActivity.errorMessage(error)));
                    }
                    break;
                }

                // This sets an ImageView, so it must run on the UI thread.
                case 6:
                    ((RegisterActivity) target).captchaImage.setImageBitmap((Bitmap) payload);
                    break;

                case 7: {
                    RegisterActivity outer = (RegisterActivity) target;
                    // Loading is cleared before the toast, so the form becomes usable again even
                    // though the request failed.
                    outer.setLoading(false);
                    Exception error = (Exception) payload;
                    outer.showToast(error.getMessage() == null ? "请求失败，请稍后重试" : error.getMessage());
                    break;
                }

                case 8: {
                    RegisterActivity outer = (RegisterActivity) target;
                    if (outer.inviteHintView != null) {
                        QrCodeDecoder info = (QrCodeDecoder) payload;
                        // Here cachedFormat holds the inviter role. "first" maps to the
                        // first-level agent label, any other non-null role maps to the
                        // second-level label, and null leaves empty parentheses.
                        String role = (String) info.cachedFormat;
                        String inviteRole = role == null ? "" :
                                ("first".equals(role) ? "一级代理" : "二级代理");
                        // The closed flag picks the closing sentence. When true, the hint says the
                        // referrer will be bound on first login. When false, it says this inviter
                        // cannot refer, so no referrer will be bound.
                        String hintText = info.closed
                                ? "邀请码：" + info.executor + " · 推荐人：" + info.cache + "（" + inviteRole + "）\n注册后首次登录自动绑定，不可更改。"
                                : "邀请码：" + info.executor + " · 推荐人：" + info.cache + "（" + inviteRole + "）\n该邀请码的邀请人暂无推荐权限，注册后将不绑定推荐人。";
                        outer.inviteHintView.setText(hintText);
                    }
                    break;
                }

                case 9: {
                    QrCodeDecoder decoder = (QrCodeDecoder) target;
                    String scene = (String) payload;
                    // Drains the work queued under this key until none is left, then clears the key.
                    while (true) {
                        Runnable render;
                        // Taking the next runnable and clearing the key from the set happen in one
                        // synchronized block on the decoder. The queued runnable itself runs
                        // outside the lock.
                        synchronized (decoder) {
                            render = (Runnable) ((HashMap) decoder.cache).remove(scene);
                            if (render == null) {
                                ((HashSet) decoder.cachedFormat).remove(scene);
                                break;
                            }
                        }
                        // A RuntimeException from one render is swallowed, so the loop keeps
                        // draining entries queued under the same key.
                        try { render.run(); } catch (RuntimeException ignore) { }
                    }
                    break;
                }

                case 10: {
                    V2AgentCenterActivity outer = (V2AgentCenterActivity) target;
                    Button downloadButton = (Button) payload;
                    // The button is re-enabled and its label restored before the failure toast, so
                    // the user can try the download again.
                    downloadButton.setEnabled(true);
                    downloadButton.setText("下载邀请海报");
                    Toast.makeText(outer, "海报下载失败，请稍后重试", Toast.LENGTH_SHORT).show();
                    break;
                }

                case 11: {
                    ImageView holder = (ImageView) payload;
                    V2PreviewActivity outer = (V2PreviewActivity) target;
                    try {
                        Bitmap captcha = ApiClient.fetchCaptchaImage(
                                "/api/v1/auth/register-code/captcha?v=" + System.currentTimeMillis(), null);
                        outer.runOnUiThread(new ImageBitmapSetter(holder, captcha, 1));
                    } catch (Exception error) {
                        // Any failure, whether network or decoding, hands off to PreviewTask kind
                        // 9 on the UI thread instead of setting an image.
                        outer.runOnUiThread(new PreviewTask(outer, 9));
                    }
                    break;
                }

                // Every kind not listed above ends here, so such a task needs a
                // PreviewSearchWatcher target and an EditText payload.
                default: {
                    PreviewSearchWatcher outer = (PreviewSearchWatcher) target;
                    outer.activity.showReferencePicker((EditText) payload);
                    break;
                }
            }
    }
}
