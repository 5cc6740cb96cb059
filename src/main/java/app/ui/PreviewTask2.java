/*
 * Preview-screen jobs packed into one Runnable whose mode is fixed by the constructor used. Every
 * constructor stores its arguments in the same generic fields, and run casts them back by mode, so
 * a field's meaning depends on mode. Mode 0 posts a sales lead and mode 1 saves a content asset,
 * each reporting its outcome through a UI task. Mode 2 prepares a system create-document request
 * for a pending download. Mode 3 marks a balance sync as failed and installs a retry click.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.ActionClickListener7;
import app.core.ApiResponse;

import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreviewTask2 implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    /**
     * The generic fields are reused across modes. For example, container is a LinearLayout in
     * modes 0, 2 and 3 but the draft id string in mode 1. Any change must keep each constructor
     * and the matching cast in run in step.
     */
    public final Object container;
    public final String text;
    public final Serializable payload;
    public final Object target;
    public final Object extra;
    public final Object detail;
    public final Object option;
    public final Object value;

    /**
     * Mode 2. The access token is compared with the stored one at run time, and a null fileName
     * makes run derive a name from the title.
     */
    public PreviewTask2(V2PreviewActivity activity, LinearLayout container, String accessToken, String noteText,
            Bitmap bitmap, String url, String title, String kind, String fileName) {
        this.mode = 2;
        this.activity = activity;
        this.container = container;
        this.text = accessToken;
        this.payload = noteText;
        this.target = bitmap;
        this.extra = url;
        this.detail = title;
        this.option = kind;
        this.value = fileName;
    }

    /**
     * Mode 1. The session is checked with isResultCurrent before any request is made.
     */
    public PreviewTask2(V2PreviewActivity activity, JobTracker session, String title, String body, String industry,
            String tags, String accessToken, String draftId, Button button) {
        this.mode = 1;
        this.activity = activity;
        this.option = session;
        this.text = title;
        this.payload = body;
        this.extra = industry;
        this.detail = tags;
        this.value = accessToken;
        this.container = draftId;
        this.target = button;
    }

    /**
     * Mode 0. Name, source and message become the JSON body of the lead request.
     */
    public PreviewTask2(V2PreviewActivity activity, String name, String source, String message, String accessToken,
            Button button, EditText nameInput, EditText messageInput, LinearLayout layout) {
        this.mode = 0;
        this.activity = activity;
        this.text = name;
        this.payload = source;
        this.extra = message;
        this.detail = accessToken;
        this.target = button;
        this.option = nameInput;
        this.value = messageInput;
        this.container = layout;
    }

    /**
     * Mode 3. The finished flag is read only when run executes, so setting it to true beforehand
     * suppresses the failure display.
     */
    public PreviewTask2(V2PreviewActivity activity, AtomicBoolean finished, LinearLayout container, String accessToken,
            TextView titleView, TextView statusView, LinearLayout panel, TextView amountView, LinearLayout section) {
        this.mode = 3;
        this.activity = activity;
        this.payload = finished;
        this.container = container;
        this.text = accessToken;
        this.extra = titleView;
        this.detail = statusView;
        this.target = panel;
        this.option = amountView;
        this.value = section;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                String source = (String) payload;
                String message = (String) extra;
                String accessToken = (String) detail;
                Button button = (Button) target;
                EditText nameInput = (EditText) option;
                EditText messageInput = (EditText) value;
                LinearLayout linearLayout = (LinearLayout) container;
                try {
                    JSONObject leadBody = new JSONObject();
                    leadBody.put("name", text);
                    leadBody.put("source", source);
                    leadBody.put("message", message);
                    // A non-success status is turned into an exception, so every failure reaches
                    // PreviewErrorTask mode 1. Success goes to the form reset task.
                    ApiResponse leadResponse = ApiClient.post("/api/v1/sales-leads", accessToken, leadBody);
                    if (!leadResponse.isSuccessStatus()) {
                        throw new IllegalStateException(leadResponse.extractErrorMessage());
                    }
                    activity.runOnUiThread(new PreviewFormResetTask(activity, button, nameInput, messageInput, linearLayout, 1));
                } catch (Exception error) {
                    activity.runOnUiThread(new PreviewErrorTask(activity, button, error, 1));
                }
                return;
            }
            case 1: {
                String body = (String) payload;
                String industry = (String) extra;
                String tags = (String) detail;
                String accessToken = (String) value;
                String draftId = (String) container;
                Button button = (Button) target;
                JobTracker session = (JobTracker) option;
                // A stale session skips everything: no request is sent and no UI task is queued.
                if (activity.isResultCurrent(session)) {
                    try {
                        JSONObject creativeBody = new JSONObject();
                        creativeBody.put("title", text);
                        creativeBody.put("body", body);
                        creativeBody.put("industry", industry);
                        JSONArray tagArray = new JSONArray();
                        // Tags are split on whitespace runs, and one leading # is stripped from
                        // each. For "#food  travel" the array becomes ["food","travel"]. A leading
                        // space yields an empty first piece, which the check below drops.
                        for (String rawTag : tags.split("\\s+")) {
                            // keep only tags that contain a non-whitespace character
                            int length = rawTag.length();
                            int codePoint;
                            for (int index = 0; index < length; index += Character.charCount(codePoint)) {
                                codePoint = rawTag.codePointAt(index);
                                if (!Character.isWhitespace(codePoint)) {
                                    // A tag made only of # still passes the check and is stored as
                                    // an empty string.
                                    tagArray.put(rawTag.replaceFirst("^#", ""));
                                    break;
                                }
                            }
                        }
                        creativeBody.put("tags", tagArray);
                        ApiResponse creativeResponse = ApiClient.post("/api/v1/content-assets", accessToken, creativeBody);
                        if (!creativeResponse.isSuccessStatus()) {
                            throw new IllegalStateException(creativeResponse.extractErrorMessage());
                        }
                        activity.runOnMainThread(session, new DraftUpdater(activity, text, body, draftId, button, 1));
                    } catch (Exception error2) {
                        activity.runOnMainThread(session, new PreviewErrorTask(activity, button, error2, 4));
                    }
                }
                return;
            }
            case 2: {
                // The pending flag is cleared first, so it is reset even when the checks below
                // fail.
                activity.downloadPending = false;
                // Proceeds only when the same content layout is still shown, the activity is alive
                // and the stored access token equals the captured one. Otherwise the request is
                // dropped without any message.
                if (activity.contentLayout == (LinearLayout) container && !activity.isFinishing()
                        && !activity.isDestroyed() && text.equals(activity.prefs.getString("accessToken", ""))) {
                    // The pending fields hold the download data while the create-document screen
                    // is open. The catch below resets them if no app can handle the request.
                    activity.pendingDownloadText = (String) payload;
                    activity.pendingDownloadBitmap = (Bitmap) target;
                    activity.pendingDownloadToken = text;
                    activity.pendingDownloadUrl = (String) extra;
                    String title = activity.pendingDownloadTitle = (String) detail;
                    String kind = (String) option;
                    activity.pendingDownloadKind = kind;
                    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
                    String mimeType;
                    switch (kind) {
                        case "note":
                            mimeType = "text/plain";
                            break;
                        case "image":
                            mimeType = "image/png";
                            break;
                        case "video":
                            mimeType = "video/mp4";
                            break;
                        default:
                            // Any kind other than note, image or video throws
                            // IllegalArgumentException out of run, after the pending fields above
                            // have already been set.
                            throw new IllegalArgumentException("Unknown download kind");
                    }
                    Intent documentIntent = intent.setType(mimeType);
                    documentIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                            | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                            | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    // Backslash, slash, colon, asterisk, question mark, quote, angle brackets,
                    // pipe and control characters each become an underscore, so "a/b:c" becomes
                    // "a_b_c".
                    String safeName = title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
                    // fall back to a default name when the sanitized title is blank
                    int length = safeName.length();
                    int index = 0;
                    // Scans code points for a non-whitespace one. If none is found, including for
                    // an empty title, the fixed default name replaces it.
                    while (true) {
                        if (index >= length) {
                            safeName = "星禾资产";
                            break;
                        }
                        int codePoint = safeName.codePointAt(index);
                        if (!Character.isWhitespace(codePoint)) {
                            break;
                        }
                        index += Character.charCount(codePoint);
                    }
                    String fileName = (String) value;
                    // A supplied fileName is used unchanged. Otherwise the sanitized name is cut
                    // to at most 80 chars and given a .png suffix, whatever the kind.
                    documentIntent.putExtra(Intent.EXTRA_TITLE,
                            fileName == null ? safeName.substring(0, Math.min(safeName.length(), 80)) + ".png" : fileName);
                    try {
                        // Notes use request code 9106; images and videos use 9105.
                        activity.startActivityForResult(documentIntent, "note".equals(kind) ? 9106 : 9105);
                        return;
                    } catch (ActivityNotFoundException error3) {
                        // With no app able to create the document, the pending state is reset:
                        // text and bitmap to null, the other fields to empty strings.
                        activity.pendingDownloadText = null;
                        activity.pendingDownloadBitmap = null;
                        activity.pendingDownloadToken = "";
                        activity.pendingDownloadUrl = "";
                        activity.pendingDownloadTitle = "";
                        activity.pendingDownloadKind = "";
                        activity.showMessage("未找到系统文件保存服务");
                        return;
                    }
                }
                return;
            }
            default: {
                // Once finished is true, nothing is changed.
                if (!((AtomicBoolean) payload).get()) {
                    LinearLayout current = activity.contentLayout;
                    LinearLayout layout = (LinearLayout) container;
                    // Requiring the same layout and stored token keeps a failure from an earlier
                    // screen or account off the current views.
                    if (current == layout && text.equals(activity.prefs.getString("accessToken", ""))) {
                        TextView titleView = (TextView) extra;
                        titleView.setText("同步失败");
                        TextView statusView = (TextView) detail;
                        statusView.setText("额度同步失败 · 点击重试");
                        // Tapping the status line retries through ActionClickListener7 mode 4 (its default).
                        statusView.setOnClickListener(new ActionClickListener7(activity, layout, (LinearLayout) target,
                                statusView, (TextView) option, titleView, (LinearLayout) value, 4));
                    }
                }
                return;
            }
        }
    }
}
