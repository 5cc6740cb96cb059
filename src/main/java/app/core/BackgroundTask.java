/*
 * Runs one of several account, content-generation, upload and save jobs, chosen by an integer
 * kind, and hands results back to the owning activity. Each constructor fixes the kind and spreads
 * its arguments over one shared text slot and four untyped object slots. run() switches on kind
 * and casts those slots back to the types that kind expects, so a slot's meaning depends entirely
 * on kind. Most branches build a JSON request, send it through an API helper, turn an unsuccessful
 * response into an exception, and post both success and failure to a UI-thread runnable. Several
 * branches first check that the activity is alive and the stored access token still matches, and
 * drop the work if not.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import app.ui.ApiClient;
import app.ui.PreviewTask5;
import app.ui.DraftUpdater;
import app.ui.ErrorToastTask;
import app.ui.JobTracker;
import app.ui.PreviewErrorTask;
import app.ui.PreviewTask;

import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.GalleryTransferService;
import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every field is final and set once in a constructor, so an instance describes exactly one job;
 * running it twice repeats the same request.
 */
public final class BackgroundTask implements Runnable {
    // Selects which task run() performs.
    public final int kind;
    /**
     * The activity that supplies helpers and receives results. run() casts it to the concrete
     * activity each kind expects, so pairing a kind with the wrong activity fails with
     * ClassCastException.
     */
    public final Activity context;
    /**
     * Shared string slot. Depending on kind, it holds an email, prompt, topic, access token, note
     * or display name.
     */
    public final String text;
    /**
     * The first to fourth slots are untyped; their contents come from the constructor used, and
     * each case in run() casts them back in its own order.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;


    /**
     * General constructor that stores arguments exactly as given. Kinds 0, 2, 3, 4 and 8 are
     * reachable only through it, so callers must put values in the slots those cases cast.
     */
    public BackgroundTask(Activity activity, String text, Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.context = activity;
        this.text = text;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    /**
     * Kind 7. The layout goes into fourth so that run() can compare it by identity with the
     * activity's current content layout.
     */
    public BackgroundTask(LinearLayout layout, V2PreviewActivity activity, String accessToken, String displayName, String avatarUrl, String email) {
        this.kind = 7;
        this.context = activity;
        this.fourth = layout;
        this.text = accessToken;
        this.first = displayName;
        this.second = avatarUrl;
        this.third = email;
    }

    /**
     * Kind 1 image generation. The mode label lands in first and the two spinners in second and
     * fourth, which is the order case 1 reads them back.
     */
    public BackgroundTask(CreationStudioActivity activity, String prompt, Spinner styleSpinner, EditText brandInput, String modeLabel, Spinner ratioSpinner) {
        this.kind = 1;
        this.context = activity;
        this.text = prompt;
        this.second = styleSpinner;
        this.third = brandInput;
        this.first = modeLabel;
        this.fourth = ratioSpinner;
    }

    /**
     * Kind 5 note generation, tied to a job tracker that the activity uses to decide whether a
     * result still applies.
     */
    public BackgroundTask(V2PreviewActivity activity, JobTracker jobTracker, String topic, HashMap answers, String accessToken, Button button) {
        this.kind = 5;
        this.context = activity;
        this.second = jobTracker;
        this.text = topic;
        this.third = answers;
        this.first = accessToken;
        this.fourth = button;
    }

    /**
     * Kind 6 file upload, carried out by uploadFile().
     */
    public BackgroundTask(V2PreviewActivity activity, String accessToken, LinearLayout layout, Uri uri, String fileName, String description) {
        this.kind = 6;
        this.context = activity;
        this.text = accessToken;
        this.third = layout;
        this.fourth = uri;
        this.first = fileName;
        this.second = description;
    }

    /**
     * Kind 9 has no case label, so run() handles it in the default branch as a sales-lead
     * follow-up update.
     */
    public BackgroundTask(V2PreviewActivity activity, JSONObject lead, String note, String accessToken, AlertDialog dialog, LinearLayout layout) {
        this.kind = 9;
        this.context = activity;
        this.second = lead;
        this.text = note;
        this.first = accessToken;
        this.third = dialog;
        this.fourth = layout;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                Activity activity = this.context;
                String firstValue = (String) this.first;
                String secondValue = (String) this.second;
                String thirdValue = (String) this.third;
                // recordId may be null, in which case no download-history entry is touched on
                // failure.
                String recordId = (String) this.fourth;
                try {
                    // Any exception from the download is caught here. The record is marked failed
                    // only when an id exists, and a toast is then posted on the UI thread.
                    AssetDownloader.downloadWithManager(activity, this.text, firstValue, secondValue, thirdValue, recordId);
                } catch (Exception e) {
                    if (recordId != null) {
                        try {
                            DownloadHistory.updateEntry(activity, "", recordId, "failed", null, 0L);
                        } catch (Exception ignored) {
                            // Marking the record as failed is best effort.
                        }
                    }
                    activity.runOnUiThread(new ToastRunnable(activity, 0));
                }
                return;
            }
            case 1: {
                String prompt = this.text;
                Spinner styleSpinner = (Spinner) this.second;
                EditText brandInput = (EditText) this.third;
                String modeLabel = (String) this.first;
                Spinner ratioSpinner = (Spinner) this.fourth;
                CreationStudioActivity creationStudioActivity = (CreationStudioActivity) this.context;
                try {
                    // Two specific mode labels map to text_to_image and image_edit; every other
                    // label, including null, falls through to style_reference.
                    String generationMode = "文生图".equals(modeLabel) ? "text_to_image" : "参考图重绘".equals(modeLabel) ? "image_edit" : "style_reference";
                    // The title is the prompt cut to at most 36 chars: a 50-char prompt gives its
                    // first 36, a 10-char prompt is kept whole. The style name is appended to the
                    // prompt after a full-width comma, and batchSize is fixed at 1.
                    JSONObject request = new JSONObject().put("title", prompt.substring(0, Math.min(36, prompt.length()))).put("prompt", prompt + "，" + styleSpinner.getSelectedItem().toString()).put("brand", brandInput.getText().toString().trim()).put("style", styleSpinner.getSelectedItem().toString()).put("generationMode", generationMode).put("ratio", ratioSpinner.getSelectedItem().toString()).put("batchSize", 1).put("renderMode", "ai_image");
                    // Reference images are sent only when referenceUri is set and the mode is not
                    // text_to_image. style_reference sends the whole referenceImages list, while
                    // image_edit sends only referenceUri, each converted to a data URL.
                    if (creationStudioActivity.referenceUri != null && !"text_to_image".equals(generationMode)) {
                        if ("style_reference".equals(generationMode)) {
                            JSONArray referenceImages = new JSONArray();
                            for (Uri uri : (ArrayList<Uri>) creationStudioActivity.referenceImages) {
                                referenceImages.put(creationStudioActivity.toDataUrl(uri));
                            }
                            request.put("referenceImages", referenceImages);
                        } else {
                            request.put("referenceImage", creationStudioActivity.toDataUrl(creationStudioActivity.referenceUri));
                        }
                    }
                    // A response the helper reports as unsuccessful becomes an exception, so it
                    // reaches the same postError path as network and JSON failures.
                    ApiResponse response = creationStudioActivity.requestWithRetry("POST", "/api/v1/covers", request, true);
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    // data.image is preferred, then the first element of data.images. If any level
                    // is missing, image stays null, dataUrl becomes empty, and the blank check
                    // below throws.
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    JSONObject image = data == null ? null : data.optJSONObject("image");
                    if (image == null && data != null) {
                        JSONArray images = data.optJSONArray("images");
                        image = images == null ? null : images.optJSONObject(0);
                    }
                    String dataUrl;
                    if (image == null) {
                        dataUrl = "";
                    } else {
                        dataUrl = image.optString("dataUrl", "");
                    }
                    if (isBlank(dataUrl)) {
                        throw new IllegalStateException("图片生成完成，但未返回可预览结果");
                    }
                    // A null bitmap means the data URL could not be decoded into an image, and it
                    // is reported as a failure, like an empty result.
                    Bitmap bitmap = CreationStudioActivity.loadBitmap(dataUrl);
                    if (bitmap == null) {
                        throw new IllegalStateException("图片结果解析失败");
                    }
                    // Saving or showing the bitmap is left to SaveImageTask on the UI thread; this
                    // thread only fetches and decodes.
                    creationStudioActivity.runOnUiThread(new SaveImageTask(creationStudioActivity, bitmap, 0));
                    return;
                } catch (Exception e) {
                    creationStudioActivity.postError("图片生成失败", e);
                    return;
                }
            }
            case 2: {
                String topic = this.text;
                EditText industryInput = (EditText) this.first;
                EditText identityInput = (EditText) this.second;
                EditText audienceInput = (EditText) this.third;
                EditText goalInput = (EditText) this.fourth;
                CreationStudioActivity creationStudioActivity = (CreationStudioActivity) this.context;
                try {
                    // The topic fills both topic and business, and the goal fills both goal and
                    // purpose. Every input is trimmed, and noteType is a fixed label.
                    JSONObject request = new JSONObject().put("topic", topic).put("business", topic).put("industry", industryInput.getText().toString().trim()).put("identity", identityInput.getText().toString().trim()).put("audience", audienceInput.getText().toString().trim()).put("goal", goalInput.getText().toString().trim()).put("purpose", goalInput.getText().toString().trim()).put("noteType", "线索获客");
                    ApiResponse response = creationStudioActivity.requestWithRetry("POST", "/api/v1/contents", request, true);
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    if (data == null) {
                        throw new IllegalStateException("生成结果为空");
                    }
                    // Missing fields fall back to a default title and an empty body instead of
                    // failing.
                    String title = data.optString("title", "AI 生成笔记");
                    String content = data.optString("body", "");
                    JSONArray tags = data.optJSONArray("tags");
                    StringBuilder tagText = new StringBuilder();
                    if (tags != null) {
                        // Each tag becomes '#' plus its text plus a space. For example, tags
                        // ["a","b"] give "#a #b ", which is trimmed to "#a #b" for the combined
                        // text.
                        for (int i = 0; i < tags.length(); i++) {
                            tagText.append("#").append(tags.optString(i)).append(" ");
                        }
                    }
                    String trimmedTags = tagText.toString().trim();
                    // Title, body and tags are joined with blank lines between them, giving the
                    // text handed to ActivityTask on the UI thread.
                    String fullText = title + "\n\n" + content + "\n\n" + trimmedTags;
                    creationStudioActivity.runOnUiThread(new ActivityTask(creationStudioActivity, title, content, tagText, fullText));
                    return;
                } catch (Exception e) {
                    creationStudioActivity.postError("笔记生成失败", e);
                    return;
                }
            }
            case 3: {
                String nickname = (String) this.first;
                String phoneNumber = (String) this.second;
                String password = (String) this.third;
                RegisterActivity registerActivity = (RegisterActivity) this.context;
                try {
                    // The request uses the ticket held by the activity. Only the phone number is
                    // trimmed; the password is sent exactly as entered.
                    JSONObject request = new JSONObject().put("email", this.text).put("ticket", registerActivity.registrationTicket).put("nickname", nickname).put("phoneNumber", phoneNumber.trim()).put("password", password);
                    String inviteCode = (String) this.fourth;
                    // An invite code is added only when it is non-null and non-empty, so a blank
                    // field sends no inviteCode key.
                    if (inviteCode != null && !inviteCode.isEmpty()) {
                        request.put("inviteCode", inviteCode);
                    }
                    ApiResponse response = RegisterActivity.postJson("/api/v1/auth/register-code/complete", null, request);
                    // A 409 is checked before the general success test and goes to RegisterTask
                    // mode 1 with the server's message, not to the generic error path.
                    if (response.statusCode == 409) {
                        registerActivity.runOnUiThread(new RegisterTask(registerActivity, response.errorMessage(), 1));
                        return;
                    }
                    if (!response.isSuccessful()) {
                        String message = response.errorMessage();
                        // A 5xx whose message contains one specific server phrase goes to
                        // RegisterTask mode 2. Any other failure is thrown into the catch block.
                        if (response.statusCode >= 500 && message.contains("注册成功但登录会话创建失败")) {
                            registerActivity.runOnUiThread(new RegisterTask(registerActivity, message, 2));
                            return;
                        }
                        throw new IllegalStateException(message);
                    }
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    // Even on a successful response, a sessionFailed flag stops here with step 3,
                    // and no tokens are stored.
                    if (data != null && data.optBoolean("sessionFailed", false)) {
                        registerActivity.runOnUiThread(new RegisterStepTask(registerActivity, 3));
                        return;
                    }
                    String accessToken;
                    if (data == null) {
                        accessToken = "";
                    } else {
                        accessToken = data.optString("accessToken", "");
                    }
                    String refreshToken;
                    if (data != null) {
                        refreshToken = data.optString("refreshToken", "");
                    } else {
                        refreshToken = "";
                    }
                    // inviteBound defaults to false when data is absent, and it is passed on to
                    // the success screen.
                    boolean inviteBound = data != null && data.optBoolean("inviteBound", false);
                    // A blank access token ends the flow with step 4, and nothing is stored.
                    if (isBlank(accessToken)) {
                        registerActivity.runOnUiThread(new RegisterStepTask(registerActivity, 4));
                        return;
                    }
                    // The token is confirmed with the session endpoint before anything is
                    // persisted. Only on that success are tokens, email and nickname written,
                    // using mode 0 (private) and an asynchronous apply().
                    if (RegisterActivity.postJson("/api/v1/auth/session", accessToken, null).isSuccessful()) {
                        registerActivity.getSharedPreferences("brarolix-native-session", 0).edit().putString("accessToken", accessToken).putString("refreshToken", refreshToken).putString("userEmail", this.text).putString("displayName", nickname).apply();
                        registerActivity.runOnUiThread(new RegisterUiTask(registerActivity, inviteBound, 1));
                        return;
                    }
                    // A failed session check lands in the catch block and is shown through UiTask
                    // kind 7.
                    throw new IllegalStateException("注册成功，但登录状态同步失败，请返回登录页重新登录");
                } catch (Exception e) {
                    registerActivity.runOnUiThread(new UiTask(registerActivity, e, 7));
                    return;
                }
            }
            case 4: {
                String fileName = (String) this.third;
                Bitmap bitmap = (Bitmap) this.fourth;
                V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
                // Stale work is dropped when the activity is going away or the stored token
                // differs from the one captured. paused is cleared on each exit path that does not
                // start the service.
                if (v2PreviewActivity.isFinishing() || v2PreviewActivity.isDestroyed() || !this.text.equals(v2PreviewActivity.prefs.getString("accessToken", ""))) {
                    v2PreviewActivity.paused = false;
                    return;
                }
                String mediaType = (String) this.first;
                v2PreviewActivity.showToast("video".equals(mediaType) ? "正在下载原视频，文件较大时需要等一会儿" : "正在保存到相册…");
                String sourceUrl = (String) this.second;
                String recordId;
                // The record id comes from the source URL's recordId query parameter. A null URL
                // gives an empty string, and a URL without that parameter gives null.
                if (sourceUrl == null) {
                    recordId = "";
                } else {
                    recordId = Uri.parse(sourceUrl).getQueryParameter("recordId");
                }
                try {
                    // The whole transfer is packed into one PreviewTask5 and parked in the
                    // service's shared map under a random UUID. The service, started with that id
                    // as the "transfer" extra, looks it up there.
                    PreviewTask5 task = new PreviewTask5(v2PreviewActivity, this.text, fileName, mediaType, recordId, bitmap, sourceUrl);
                    String transferId = UUID.randomUUID().toString();
                    ConcurrentHashMap transfers = GalleryTransferService.transfers;
                    transfers.put(transferId, task);
                    try {
                        // If starting the foreground service throws, the map entry is removed so
                        // it does not linger. The exception is then rethrown to the outer catch.
                        v2PreviewActivity.startForegroundService(new Intent(v2PreviewActivity, GalleryTransferService.class).putExtra("transfer", transferId));
                        return;
                    } catch (RuntimeException e) {
                        transfers.remove(transferId);
                        throw e;
                    }
                } catch (RuntimeException e) {
                    // Any runtime failure while setting up clears paused and tells the user to
                    // retry.
                    v2PreviewActivity.paused = false;
                    v2PreviewActivity.showToast("暂时无法开始后台保存，请重试");
                    return;
                }
            }
            case 5: {
                String topic = this.text;
                JobTracker jobTracker = (JobTracker) this.second;
                HashMap<String, String> answers = (HashMap) this.third;
                String accessToken = (String) this.first;
                Button button = (Button) this.fourth;
                V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
                // Checked before the network call so that a superseded job does no work at all.
                if (!v2PreviewActivity.isResultCurrent(jobTracker)) {
                    return;
                }
                try {
                    // Each answer falls back to a default when its key is absent, and the goal
                    // answer fills both goal and purpose.
                    JSONObject request = new JSONObject().put("topic", topic).put("business", topic).put("industry", answers.getOrDefault("所属行业", "旅游 · 生活方式")).put("identity", answers.getOrDefault("创作身份", "旅行博主")).put("audience", answers.getOrDefault("目标受众", "年轻人（18-35岁）")).put("goal", answers.getOrDefault("创作目标", "获取客户线索")).put("purpose", answers.getOrDefault("创作目标", "获取客户线索")).put("noteType", answers.getOrDefault("笔记类型", "图文笔记"));
                    // A new request id is generated on every run and passed to the refreshing
                    // request helper.
                    String requestId = UUID.randomUUID().toString();
                    ApiResponse response = ApiClient.requestWithRefresh("POST", "/api/v1/contents", request, accessToken, requestId);
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    if (data == null) {
                        throw new IllegalStateException("生成结果为空");
                    }
                    String title = data.optString("title", "AI 生成笔记");
                    String content = data.optString("body", "");
                    JSONArray tags = data.optJSONArray("tags");
                    StringBuilder tagText = new StringBuilder();
                    if (tags != null) {
                        for (int i = 0; i < tags.length(); i++) {
                            tagText.append('#').append(tags.optString(i)).append(' ');
                        }
                    }
                    String trimmedTags = tagText.toString().trim();
                    // Both the result and the error are delivered through runOnMainThread with the
                    // tracker, rather than through a plain runOnUiThread.
                    v2PreviewActivity.runOnMainThread(jobTracker, new DraftUpdater(v2PreviewActivity, title, content, trimmedTags, button, 0));
                    return;
                } catch (Exception e) {
                    v2PreviewActivity.runOnMainThread(jobTracker, new PreviewErrorTask(v2PreviewActivity, button, e, 2));
                    return;
                }
            }
            case 6:
                uploadFile();
                return;
            case 7: {
                V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
                // Proceeds only if the activity still shows the same layout instance, is not
                // finishing or destroyed, and still holds the same access token.
                if (v2PreviewActivity.contentLayout != this.fourth || v2PreviewActivity.isFinishing() || v2PreviewActivity.isDestroyed() || !this.text.equals(v2PreviewActivity.prefs.getString("accessToken", ""))) {
                    return;
                }
                // Name and avatar URL are persisted first. Views are then updated only when they
                // exist, so a screen without them is skipped without error.
                v2PreviewActivity.prefs.edit().putString("displayName", (String) this.first).putString("avatarUrl", (String) this.second).apply();
                if (v2PreviewActivity.nameView != null) {
                    v2PreviewActivity.nameView.setText((String) this.first);
                }
                if (v2PreviewActivity.emailView != null) {
                    v2PreviewActivity.emailView.setText((String) this.third);
                }
                // The avatar URL, not the display name, is what redeemPending receives.
                v2PreviewActivity.redeemPending((String) this.second);
                return;
            }
            case 8:
                saveProfile();
                return;
            // Catches kind 9 and every other kind not listed above.
            default: {
                String note = this.text;
                JSONObject lead = (JSONObject) this.second;
                String accessToken = (String) this.first;
                AlertDialog alertDialog = (AlertDialog) this.third;
                LinearLayout linearLayout = (LinearLayout) this.fourth;
                V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
                try {
                    // A lead without an id sends an empty leadId, because optString defaults to an
                    // empty string. Stage and status are fixed values.
                    JSONObject request = new JSONObject().put("leadId", lead.optString("id")).put("followupNote", note).put("stage", "待跟进").put("status", "following");
                    ApiResponse response = ApiClient.requestWithRefresh("PATCH", "/api/v1/sales-leads", request, accessToken, null);
                    if (!response.isSuccessful()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    // TaskRunnable 14 receives the dialog and layout on success; 15 receives the
                    // dialog and the exception on failure.
                    v2PreviewActivity.runOnUiThread(new TaskRunnable(v2PreviewActivity, alertDialog, linearLayout, 14));
                    return;
                } catch (Exception e) {
                    v2PreviewActivity.runOnUiThread(new TaskRunnable(v2PreviewActivity, alertDialog, e, 15));
                    return;
                }
            }
        }
    }

    /**
     * Reads the chosen file fully into memory, checks its size, and uploads it with its MIME type.
     * The session is checked before and after the read.
     */
    private final void uploadFile() {
        Uri uri = (Uri) this.fourth;
        String fileName = (String) this.first;
        String description = (String) this.second;
        String accessToken = this.text;
        LinearLayout linearLayout = (LinearLayout) this.third;
        V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
        // Returns silently, with no UI callback, if the screen or token changed before the read
        // started.
        if (!v2PreviewActivity.isCurrentSession(linearLayout, accessToken)) {
            return;
        }
        // try-with-resources closes both streams on every exit; a null input stream is allowed
        // here and is rejected just below.
        try (InputStream inputStream = v2PreviewActivity.getContentResolver().openInputStream(uri);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            if (inputStream == null) {
                throw new IllegalStateException("资料文件无法读取");
            }
            // Reads in 8192-byte chunks and checks the size after each write. The limit is 8388608
            // bytes (8 MiB): a file of exactly that size passes, and one byte more throws once
            // that chunk is written.
            byte[] buffer = new byte[8192];
            while (true) {
                int read = inputStream.read(buffer);
                if (read < 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
                if (outputStream.size() > 8388608) {
                    throw new IllegalStateException("资料文件请控制在 8MB 以内");
                }
            }
            // A file that yields zero bytes is rejected before any network call.
            if (outputStream.size() == 0) {
                throw new IllegalStateException("不能上传空文件");
            }
            String type = v2PreviewActivity.getContentResolver().getType(uri);
            // Checked again because the read may take a while. If the session changed meanwhile,
            // the method ends with no upload and no callback.
            if (v2PreviewActivity.isCurrentSession(linearLayout, accessToken)) {
                // A provider that reports no MIME type gets the generic binary type.
                if (type == null) {
                    type = "application/octet-stream";
                }
                byte[] bytes = outputStream.toByteArray();
                ApiResponse response = ApiClient.uploadKnowledge(fileName, type, bytes, description, accessToken);
                if (!response.isSuccessful()) {
                    throw new IllegalStateException(response.errorMessage());
                }
                // Success posts ActivityTask kind 7 with the response. Any failure, including
                // size, read and upload errors, posts kind 8 with the exception.
                v2PreviewActivity.runOnUiThread(new ActivityTask(v2PreviewActivity, accessToken, linearLayout, response, 7));
            }
        } catch (Exception e) {
            v2PreviewActivity.runOnUiThread(new ActivityTask(v2PreviewActivity, accessToken, linearLayout, e, 8));
        }
    }

    /**
     * Sends the trimmed profile fields, updates the local name, and reports the outcome on the UI
     * thread. A null field throws on trim() and is shown as an error.
     */
    private void saveProfile() {
        String displayName = this.text;
        String industry = (String) this.first;
        String defaultGoal = (String) this.second;
        String defaultTone = (String) this.third;
        String accessToken = (String) this.fourth;
        V2PreviewActivity v2PreviewActivity = (V2PreviewActivity) this.context;
        try {
            JSONObject request = new JSONObject().put("displayName", displayName.trim()).put("industry", industry.trim()).put("defaultGoal", defaultGoal.trim()).put("defaultTone", defaultTone.trim());
            ApiResponse response = ApiClient.requestWithRefresh("PATCH", "/api/v1/profile", request, accessToken, null);
            if (!response.isSuccessful()) {
                throw new IllegalStateException(response.errorMessage());
            }
            // The local display name changes only after the server accepts the update.
            v2PreviewActivity.prefs.edit().putString("displayName", displayName.trim()).apply();
            // PreviewTask 12 signals success; failures go to ErrorToastTask kind 2.
            v2PreviewActivity.runOnUiThread(new PreviewTask(v2PreviewActivity, 12));
        } catch (Exception e) {
            v2PreviewActivity.runOnUiThread(new ErrorToastTask(v2PreviewActivity, e, 2));
        }
    }

    // True when the text has no code point that Character.isWhitespace rejects.
    private static boolean isBlank(String value) {
        // Walks by code point, so a surrogate pair advances two chars at once. A string with no
        // characters is counted as blank, and null throws.
        int length = value.length();
        int codePoint;
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = value.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }
}
