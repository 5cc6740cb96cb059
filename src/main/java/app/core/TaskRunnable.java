/*
 * Bundles many unrelated jobs into one Runnable chosen by kind, so one class can go to executors,
 * runOnUiThread or view callbacks. owner, first and second are untyped slots, and each case casts
 * them to the types it expects. A mismatched combination throws ClassCastException at run time.
 * Kinds 0, 1, 2, 4, 5, 8 and 9 do network, I/O or other blocking work and post view changes back
 * with runOnUiThread. The other kinds change views directly, so they belong on the UI thread.
 * Several of these first check that the screen is still the one that started the work, and drop
 * the result if it is not.
 */
package app.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.AvatarUploadTask;
import app.ui.JobTracker;
import app.ui.PreviewSearchWatcher;
import app.ui.PreviewTask;
import app.ui.QrCodeDecoder;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.NoteCoverActivity;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskRunnable implements Runnable {
    /**
     * Values 0 to 15 each have their own case; any other value, negative ones included, runs the
     * default branch.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object owner;

    /**
     * The argument order is swapped here: remark goes into first and block into second, the
     * reverse of the parameter order.
     */
    public TaskRunnable(Activity activity, Object block, String remark, int type) {
        this.kind = type;
        this.owner = activity;
        this.second = block;
        this.first = remark;
    }

    /**
     * Stores the arguments in the order given, so first is field and second is views.
     */
    public TaskRunnable(Object activity, Object field, Object views, int type) {
        this.kind = type;
        this.owner = activity;
        this.first = field;
        this.second = views;
    }

    @Override
    public final void run() {
        // These locals are shared across cases. agentLevel keeps "" unless case 11 finds a format,
        // and profile and topics stay null unless the response carries them.
        String ticket;
        String agentLevel = "";
        JSONObject profile = null;
        JSONArray topics = null;
        switch (this.kind) {
            case 0: {
                // first holds the industry text and second holds the period. The same industry
                // text is sent as both idea and industry, and the goal is fixed.
                String industry = (String) this.first;
                String demand = (String) this.second;
                BusinessToolsActivity activity = (BusinessToolsActivity) owner;
                try {
                    JSONObject request = new JSONObject();
                    request.put("idea", industry);
                    request.put("industry", industry);
                    request.put("goal", "优化选题");
                    request.put("period", demand);
                    // A non-success status becomes an exception, so the catch below shows the
                    // failure toast instead of rendering.
                    HttpResult result = activity.sendRequest("POST", "/api/v1/topics", request, null);
                    if (!result.isSuccess()) {
                        throw new IllegalStateException(result.errorMessage());
                    }
                    JSONObject data = new JSONObject(result.body).optJSONObject("data");
                    if (data != null) {
                        topics = data.optJSONArray("topics");
                    }
                    // topics is still null when the response has no data object, and it is passed
                    // to ListRenderTask (code 1) as null.
                    activity.runOnUiThread(new ListRenderTask(activity, topics, 1));
                    return;
                } catch (Exception e) {
                    activity.toastOnUiThread("选题生成失败：" + BusinessToolsActivity.errorMessage(e));
                    return;
                }
            }
            case 1: {
                // first holds the request keys and second holds a matching EditText array. Both
                // need at least 11 entries; a shorter array throws, and the error is reported
                // through the save-failure toast.
                String[] fields = (String[]) this.first;
                BusinessToolsActivity activity = (BusinessToolsActivity) owner;
                try {
                    JSONObject request = new JSONObject();
                    int index = 0;
                    while (index < 11) {
                        request.put(fields[index], ((EditText[]) second)[index].getText().toString().trim());
                        index = index + 1;
                    }
                    HttpResult result = activity.sendRequest("PATCH", "/api/v1/profile", request, null);
                    if (!result.isSuccess()) {
                        throw new IllegalStateException(result.errorMessage());
                    }
                    JSONObject data = new JSONObject(result.body).optJSONObject("data");
                    if (data != null) {
                        profile = data.optJSONObject("profile");
                    }
                    String displayName;
                    // Prefers the server's returned displayName and falls back to the trimmed
                    // first field, for example when the response has no profile.
                    if (profile != null) {
                        displayName = profile.optString("displayName", ((EditText[]) second)[0].getText().toString().trim());
                    } else {
                        displayName = ((EditText[]) second)[0].getText().toString().trim();
                    }
                    // Mode 0 is a private preferences file. apply() writes in the background, so
                    // the cached name is updated before the UI task is posted.
                    activity.getSharedPreferences("brarolix-native-session", 0).edit().putString("displayName", displayName).apply();
                    activity.runOnUiThread(new BackgroundTask3(activity, 16));
                    return;
                } catch (Exception e) {
                    activity.toastOnUiThread("保存失败：" + BusinessToolsActivity.errorMessage(e));
                    return;
                }
            }
            case 2: {
                Lead lead = ((Lead) second);
                String note = (String) this.first;
                BusinessToolsActivity activity = (BusinessToolsActivity) owner;
                try {
                    JSONObject request = new JSONObject();
                    // The stage and status values are fixed for every follow-up, and only the note
                    // text varies.
                    request.put("leadId", lead.id);
                    request.put("followupNote", note);
                    request.put("stage", "待跟进");
                    request.put("status", "following");
                    HttpResult result = activity.sendRequest("PATCH", "/api/v1/sales-leads", request, null);
                    if (!result.isSuccess()) {
                        throw new IllegalStateException(result.errorMessage());
                    }
                    activity.runOnUiThread(new BackgroundTask3(activity, 18));
                    return;
                } catch (Exception e) {
                    activity.toastOnUiThread("跟进保存失败：" + BusinessToolsActivity.errorMessage(e));
                    return;
                }
            }
            case 3: {
                CreationStudioActivity creationStudioActivity = (CreationStudioActivity) owner;
                // Kind 3 handles a failure: first is the heading text and second is the Exception
                // whose message is shown under it.
                creationStudioActivity.postStatus(null, false);
                creationStudioActivity.resultLayout.setVisibility(0);
                // Old results are cleared so the error replaces them rather than being added after
                // them.
                creationStudioActivity.resultLayout.removeAllViews();
                ViewGroup viewGroup = creationStudioActivity.resultLayout;
                viewGroup.addView(creationStudioActivity.createTextView((String) this.first, 20, CreationStudioActivity.accentColor, true));
                ViewGroup viewGroup2 = creationStudioActivity.resultLayout;
                String err = ((Exception) second).getMessage();
                // Exceptions without a message still show a fallback line rather than nothing.
                if (err == null) {
                    err = "请稍后重试";
                }
                viewGroup2.addView(creationStudioActivity.createTextView(err, 14, CreationStudioActivity.secondaryTextColor, false), creationStudioActivity.createMargins(0, 8));
                return;
            }
            case 4: {
                // Kind 4 loads a thumbnail for path (first) into the ImageView (second). For
                // example, "img/a.png" and "/img/a.png" both resolve to apiBaseUrl + "/img/a.png".
                String path = (String) this.first;
                ImageView target = ((ImageView) second);
                MainActivity mainActivity = (MainActivity) owner;
                HttpURLConnection connection = null;
                try {
                    // relative paths are resolved against the API base URL
                    String requestUrl = path.startsWith("http://") || path.startsWith("https://")
                            ? path
                            : MainActivity.apiBaseUrl + (path.startsWith("/") ? path : "/".concat(path));
                    connection = ApiClient.openConnection2(requestUrl);
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(15000);
                    connection.setRequestProperty("Accept", "image/*");
                    String accessToken = mainActivity.accessToken;
                    // The loop acts as a blank check: it stops at the first non-whitespace code
                    // point, so an empty or all-whitespace token adds no header. The bearer token
                    // is only attached when the settings treat the URL as the API's own origin.
                    if (accessToken != null) {
                        int offset = 0;
                        while (true) {
                            if (offset < accessToken.length()) {
                                int codePointAt = accessToken.codePointAt(offset);
                                if (!Character.isWhitespace(codePointAt)) {
                                    if (ApiClient.settings.isSameOrigin(requestUrl)) {
                                        connection.setRequestProperty("Authorization", "Bearer " + mainActivity.accessToken);
                                    }
                                    break;
                                }
                                offset = offset + Character.charCount(codePointAt);
                            } else {
                                break;
                            }
                        }
                    }
                    int responseCode = connection.getResponseCode();
                    Log.i("BrarolixImage", "thumbnail status=" + responseCode + " source=" + (path.startsWith("/") ? "relative" : "absolute"));
                    // Only statuses below 400 are decoded. If decoding returns null, the view is
                    // left as it was.
                    if (responseCode < 400) {
                        try (InputStream inputStream = connection.getInputStream()) {
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            if (bitmap != null) {
                                // The decode happens on this worker thread, and only the setBitmap
                                // step is posted to the UI thread.
                                mainActivity.runOnUiThread(new ImageBitmapSetter(target, bitmap, 0));
                            }
                        }
                    }
                    connection.disconnect();
                    return;
                } catch (Exception e) {
                    // Thumbnail failures are silent: no toast or log, just closing the connection
                    // if it was opened.
                    if (connection == null) {
                        return;
                    }
                    connection.disconnect();
                    return;
                } catch (Throwable th) {
                    if (connection != null) {
                        connection.disconnect();
                    }
                    throw th;
                }
            }
            case 5: {
                String email = (String) this.first;
                String code = (String) this.second;
                RegisterActivity activity = (RegisterActivity) owner;
                try {
                    JSONObject request = new JSONObject();
                    request.put("email", email);
                    request.put("code", code);
                    // Kind 5 verifies a registration email code and expects a ticket in the
                    // response data.
                    ApiResponse response = RegisterActivity.postJson("/api/v1/auth/register-code/verify", null, request);
                    if (!response.isSuccessStatus()) {
                        throw new IllegalStateException(response.extractErrorMessage());
                    }
                    JSONObject data = new JSONObject(response.body).optJSONObject("data");
                    if (data != null) {
                        ticket = data.optString("ticket", "");
                    } else {
                        ticket = "";
                    }
                    // The ticket is stored before it is checked, so a blank ticket is saved even
                    // though this step then fails.
                    activity.registrationTicket = ticket;
                    int offset = 0;
                    // Same blank scan as above. An empty or all-whitespace ticket throws, and the
                    // error path posts UiTask code 7 instead of RegisterStepTask.
                    while (true) {
                        if (offset < ticket.length()) {
                            int codePointAt = ticket.codePointAt(offset);
                            if (!Character.isWhitespace(codePointAt)) {
                                break;
                            } else {
                                offset = offset + Character.charCount(codePointAt);
                            }
                        } else {
                            throw new IllegalStateException("邮箱验证成功，但未返回注册凭证");
                        }
                    }
                    activity.runOnUiThread(new RegisterStepTask(activity, 1));
                    return;
                } catch (Exception e) {
                    activity.runOnUiThread(new UiTask(activity, e, 7));
                    return;
                }
            }
            case 6: {
                NoteCoverActivity noteCoverActivity = (NoteCoverActivity) owner;
                // The saving flag is cleared before any other check, so a new save is allowed even
                // if the session check fails.
                noteCoverActivity.saving = false;
                if (noteCoverActivity.isSessionValid()) {
                    noteCoverActivity.downloadButton.setEnabled(true);
                    Uri uri = (Uri) second;
                    // first is the identity captured when saving began. A null Uri or a changed
                    // identity means this result no longer matches the cover, so publishing stays
                    // disabled.
                    if (uri == null || !noteCoverActivity.currentIdentity().equals(first)) {
                        noteCoverActivity.statusText.setText("保存失败，请重试");
                        noteCoverActivity.publishButton.setEnabled(false);
                        noteCoverActivity.publishButton.setAlpha(0.45f);
                        return;
                    }
                    // The Uri and its identity are kept together so later steps can tell which
                    // cover the saved file belongs to.
                    noteCoverActivity.savedImageUri = uri;
                    noteCoverActivity.savedIdentity = (String) first;
                    noteCoverActivity.statusText.setText("✓ 封面已保存到相册");
                    noteCoverActivity.statusText.setTextColor(-14248879);
                    noteCoverActivity.publishButton.setEnabled(true);
                    noteCoverActivity.publishButton.setAlpha(1.0f);
                    return;
                }
                return;
            }
            case 7: {
                V2AgentCenterActivity activity = (V2AgentCenterActivity) owner;
                final Button button = (Button) second;
                // Kind 7 resets the poster button after a save; first holds the saved location
                // shown in the toast.
                button.setEnabled(true);
                button.setText("下载邀请海报");
                Toast.makeText(activity, "邀请海报已保存：" + ((String) this.first), Toast.LENGTH_LONG).show();
                return;
            }
            case 8: {
                // Kind 8 runs one FileStreamWriter request. Several such tasks can share the same
                // error holder and latch.
                FileStreamWriter request = (FileStreamWriter) owner;
                AtomicReference<Exception> error = (AtomicReference<Exception>) first;
                CountDownLatch latch = (CountDownLatch) second;
                try {
                    request.runRequest();
                    return;
                } catch (Exception e) {
                    // keep only the first failure
                    while (!error.compareAndSet(null, e)) {
                        if (error.get() != null) {
                            break;
                        }
                    }
                    return;
                } finally {
                    // Counting down in finally lets the latch reach zero even when runRequest
                    // throws. For example, with a count of 3 and two failures, it still reaches
                    // zero after all three tasks finish.
                    latch.countDown();
                }
            }
            case 9: {
                Uri uri = ((Uri) this.first);
                ImageView target = ((ImageView) second);
                V2PreviewActivity activity = (V2PreviewActivity) owner;
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The first pass reads only the image size and allocates no pixels.
                    options.inJustDecodeBounds = true;
                    try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                        BitmapFactory.decodeStream(stream, null, options);
                    }
                    options.inSampleSize = 1;
                    // Doubles the sample size until the longer side fits 480. For example,
                    // 2000x1500 tries 2000, 1000, 500, then 250, giving inSampleSize 8. If the
                    // size is unknown, outWidth is negative, so the sample size stays 1.
                    while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > 480) {
                        options.inSampleSize = options.inSampleSize * 2;
                    }
                    options.inJustDecodeBounds = false;
                    // The stream is opened again because the bounds pass has already consumed the
                    // first one.
                    try (InputStream stream = activity.getContentResolver().openInputStream(uri)) {
                        Bitmap bitmap = BitmapFactory.decodeStream(stream, null, options);
                        activity.runOnUiThread(new ImageBitmapSetter(target, bitmap, 2));
                        return;
                    }
                } catch (Exception e) {
                    // Any read or decode failure is reported through PreviewTask code 10.
                    activity.runOnUiThread(new PreviewTask(activity, 10));
                    return;
                }
            }
            case 10: {
                V2PreviewActivity activity = (V2PreviewActivity) owner;
                // Acts only if the activity is alive, the same content layout instance is still
                // shown and the login page is current; otherwise a late callback is dropped.
                if (!activity.isFinishing() && !activity.isDestroyed() && activity.contentLayout == ((LinearLayout) first) && "login".equals(activity.currentPage)) {
                    final Button button = (Button) second;
                    button.setEnabled(true);
                    final LinearLayout root = (LinearLayout) first;
                    new AlertDialog.Builder(activity)
                        .setTitle("请确认登录或注册入口")
                        .setMessage("该邮箱不能通过登录验证码继续。新用户请前往注册，填写昵称和图形验证码后发送注册邮件；已有账号请核对邮箱或使用密码登录。")
                        .setPositiveButton("前往注册", new DialogActionListener(activity, root, 7))
                        .setNegativeButton("返回登录", null)
                        .show();
                }
                return;
            }
            case 11: {
                // Kind 11 fills an invite summary only while the register page is showing.
                if ("register".equals(((V2PreviewActivity) owner).currentPage)) {
                    // cachedFormat "first" selects the first-level label, any other non-null value
                    // the second-level one, and null leaves the label empty.
                    final String format = (String) ((QrCodeDecoder) first).cachedFormat;
                    if (format != null) {
                        agentLevel = "first".equals(format) ? "一级代理" : "二级代理";
                    }
                    // The QrCodeDecoder fields executor and cache are printed as the invite code
                    // and the referrer.
                    String prefix = "邀请码：" + (String) ((QrCodeDecoder) first).executor
                            + " · 推荐人：" + (String) ((QrCodeDecoder) first).cache
                            + "（" + agentLevel;
                    // closed chooses between the notice saying the referrer will be bound and the
                    // one saying no referrer will be bound.
                    if (((QrCodeDecoder) first).closed) {
                        ((TextView) second).setText(prefix + "）\n注册后首次登录自动绑定，不可更改。");
                    } else {
                        ((TextView) second).setText(prefix + "）\n该邀请码的邀请人暂无推荐权限，注册后将不绑定推荐人。");
                    }
                }
                return;
            }
            case 12: {
                // second runs only while the JobTracker is still the activity's current result, so
                // results from replaced jobs are dropped.
                if (((V2PreviewActivity) owner).isResultCurrent(((JobTracker) first))) {
                    ((Runnable) second).run();
                    return;
                }
                return;
            }
            case 13: {
                ((boolean[]) owner)[0] = true;
                ((View) first).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                ((AvatarUploadTask) second).run();
                return;
            }
            case 14: {
                V2PreviewActivity activity = (V2PreviewActivity) owner;
                ((AlertDialog) first).dismiss();
                activity.attachSyncStatus(((LinearLayout) second));
                return;
            }
            case 15: {
                V2PreviewActivity activity = (V2PreviewActivity) owner;
                ((AlertDialog) first).getButton(-1).setEnabled(true);
                activity.showToast("保存失败：".concat(V2PreviewActivity.errorMessageOf(((Exception) second))));
                return;
            }
            default: {
                PreviewSearchWatcher explorePostEditor = (PreviewSearchWatcher) owner;
                LinearLayout contentLayout = ((LinearLayout) first);
                LinearLayout assetLinearLayout = ((LinearLayout) second);
                // Loads the next page only if the same content layout is still shown, the assets
                // page is current and the activity is alive.
                if (explorePostEditor.activity.contentLayout == contentLayout && "assets".equals(explorePostEditor.activity.currentPage)) {
                    if (explorePostEditor.activity.isFinishing() || explorePostEditor.activity.isDestroyed()) {
                        return;
                    }
                    // assetsLoading is set to true before loadNextPage is called with the asset
                    // list layout.
                    explorePostEditor.activity.assetsLoading = true;
                    explorePostEditor.activity.loadNextPage(assetLinearLayout);
                    return;
                }
                return;
            }
        }
    }
}
