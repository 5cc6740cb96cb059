/*
 * Runs one of five jobs for the preview activity, chosen by mode: 0 queues a balance load for the
 * gold panel, 1 checks a download's owner and posts a preview, 2 applies a refreshed asset status,
 * and 3 completes registration. Any other mode writes an exported note or image and records it in
 * the download history. The untyped slots hold different things per mode, and each case casts them
 * back. The constructor used must therefore place values where that case reads them, or a
 * ClassCastException follows.
 */
package app.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.core.DownloadHistory;
import app.core.TaggedValue;
import cn.brarolix.app.v2.V2InvitationActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class MediaTask implements Runnable {
    /**
     * Selects the branch in run(); the third constructor always sets 1.
     */
    public final int mode;

    public final V2PreviewActivity activity;
    /**
     * These slots have no fixed meaning; each case of run() defines its own by the casts it
     * applies.
     */
    public final Object layout;
    public final Object slot1;
    public final Object slot2;
    public final Object text;
    public final Object button;
    public final Object extra1;
    public final Object extra2;

    /**
     * The parameter types fix layout as a LinearLayout, text and extra1 as Strings and button as a
     * Button, the shapes that case 2 reads.
     */
    public MediaTask(V2PreviewActivity activity, LinearLayout layout, Object slot1,
              Object slot2, String text, String extra1, Object extra2,
              Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.layout = layout;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.text = text;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.button = button;
    }

    /**
     * Fully untyped, so it can build any mode; the caller must match the casts of the chosen case.
     */
    public MediaTask(V2PreviewActivity activity, Object slot1, Object slot2,
              Object layout, Object text, Object button, Object extra1,
              Object extra2, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.slot1 = slot1;
        this.slot2 = slot2;
        this.layout = layout;
        this.text = text;
        this.button = button;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    /**
     * Fixed to mode 1; the preview Bitmap goes into text and the kind string into button, as case
     * 1 reads them.
     */
    public MediaTask(V2PreviewActivity activity, String slot1, LinearLayout layout,
              String slot2, Bitmap text, String button, String extra1,
              String extra2) {
        this.mode = 1;
        this.activity = activity;
        this.slot1 = slot1;
        this.layout = layout;
        this.slot2 = slot2;
        this.text = text;
        this.button = button;
        this.extra1 = extra1;
        this.extra2 = extra2;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                TextView goldRetry = (TextView) this.slot1;
                TextView goldTitle = (TextView) this.slot2;
                LinearLayout page = (LinearLayout) this.layout;

                LinearLayout buttonRow = (LinearLayout) this.text;
                Button goldOpen = (Button) this.button;
                Button goldAgent = (Button) this.extra1;
                ImageView logoView = (ImageView) this.extra2;

                // The incremented generation is handed to the loader as this render's token.
                long renderToken = ++activity.generation;
                String token = activity.prefs.getString("accessToken", "");
                // The skip-cache flag is consumed once: it is read, then cleared so only this load
                // bypasses the cache.
                boolean skipCache = activity.goldSkipCache;
                activity.goldSkipCache = false;

                String cacheKey = V2PreviewActivity.buildKeyWithSuffix(token, "gold");
                goldRetry.setVisibility(View.GONE);
                boolean emptyToken = true;

                // Scans code points for any non-whitespace; e.g. "" or "  " leaves emptyToken true
                // and shows the log-in title.
                for (int i = 0, size = token.length(); i < size; ) {
                    int codePoint = token.codePointAt(i);

                    if (!Character.isWhitespace(codePoint)) {
                        emptyToken = false;
                        break;
                    }

                    i += Character.charCount(codePoint);
                }
                goldTitle.setText(emptyToken ? "可用余额 · 登录查看" : "可用余额 · 待确认");

                // The balance is only requested for a non-blank token.
                for (int i = 0, size = token.length(); i < size; ) {
                    int codePoint = token.codePointAt(i);

                    if (!Character.isWhitespace(codePoint)) {
                        // The load is queued under the "gold" key with every view it will update.
                        // Returning at the first non-whitespace code point enqueues it at most
                        // once.
                        activity.pageLoadQueue.enqueue("gold", new PreviewLoader2(activity,
                                page, renderToken, token, skipCache,
                                cacheKey, buttonRow, goldOpen, goldAgent, goldTitle,
                                goldRetry, logoView));
                        return;
                    }

                    i += Character.charCount(codePoint);
                }
                // A blank token only updates the title and never starts a load.
                return;
            }
            case 1: {
                String source = (String) this.slot1;
                LinearLayout root = (LinearLayout) this.layout;
                String title = (String) this.slot2;
                Bitmap preview = (Bitmap) this.text;
                String kind = (String) this.button;
                String note = (String) this.extra1;
                String extra = (String) this.extra2;

                try {
                    // verifyDownloadOwner may throw; any failure posts status task 5 instead of
                    // the preview.
                    String owner = activity.verifyDownloadOwner(source);
                    activity.runOnUiThread(new PreviewTask2(activity,
                            root, source, title, preview, owner, kind,
                            note, extra));
                } catch (Exception error) {
                    activity.runOnUiThread(new PreviewStatusTask(activity,
                            root, 5));
                }
                return;
            }
            case 2: {
                String result = (String) this.text;
                String mediaUrl = (String) this.extra1;
                JSONObject refundDetail = (JSONObject) this.extra2;
                V2PreviewActivity activity2 = this.activity;

                LinearLayout bodyLayout = (LinearLayout) this.layout;
                JSONObject data = (JSONObject) this.slot1;

                // The result is applied only if the detail page still shows this asset; otherwise
                // it is dropped.
                if (activity2.isAssetDetailCurrent(bodyLayout, data, (String) this.slot2)) {
                    try {
                        data.put("status", result);
                        data.put("mediaUrl", mediaUrl);
                        // Missing refund fields default to false and the empty string.
                        data.put("coinRefunded", refundDetail.optBoolean("coinRefunded"));
                        data.put("errorMessage", refundDetail.optString("errorMessage", ""));

                        activity2.rebuildPage();
                    } catch (Exception ex) {
                        // If updating the JSON or rebuilding the page fails, the refresh button is
                        // re-enabled so the user can try again.
                        Button refreshButton = (Button) this.button;
                        refreshButton.setEnabled(true);
                        refreshButton.setText("刷新任务及退款状态");
                    }
                }
                return;
            }
            case 3: {
                String[] planLabels2 = V2PreviewActivity.planLabels;
                V2PreviewActivity this_1 = this.activity;
                // The result is dropped if the activity is finishing or destroyed, the page is no
                // longer "register", the root is detached, or the stored access token differs from
                // the one in slot1.
                if (!this_1.isFinishing() && !this_1.isDestroyed() && "register".equals(this_1.currentPage)) {
                    LinearLayout root2 = (LinearLayout) this.layout;
                    if (root2.isAttachedToWindow()) {
                        String current3 = this_1.prefs.getString("accessToken", "");
                        if (((String) this.slot1).equals(current3)) {
                            // slot2 pairs a state code with FieldOptions. On state 1 its hint is
                            // the new access token and its value the refresh token.
                            TaggedValue attemptToken = (TaggedValue) this.slot2;
                            String email2 = (String) this.text;
                            int state2 = attemptToken.tag;
                            FieldOptions data2 = (FieldOptions) attemptToken.value;
                            if (state2 == 1) {
                                // commit() writes synchronously and reports failure; a failed
                                // write shows result 4 instead of entering the workspace.
                                if (!this_1.prefs.edit()
                                        .putString("accessToken", data2.hint)
                                        .putString("refreshToken", data2.value)
                                        .putString("userEmail", email2)
                                        .putString("displayName", (String) this.extra1)
                                        .commit()) {
                                    this_1.showRegisterResult(4, root2, email2, "");
                                } else {
                                    this_1.resetState();
                                    this_1.navigateTo("home");
                                    // extra2 carries an optional message to show and a done flag
                                    // that opens the invitation screen.
                                    CallbackQueue messageBox = (CallbackQueue) this.extra2;
                                    String pendingMsg = (String) messageBox.items;
                                    if (pendingMsg != null && !pendingMsg.isEmpty()) this_1.showMessage(pendingMsg);
                                    if (messageBox.done) {
                                        Intent intent = new Intent(this_1, V2InvitationActivity.class);
                                        this_1.startActivity(intent);
                                    }
                                }
                            } else if (state2 == 2) {
                                // State 2 sends the user back to email verification.
                                this_1.buildVerificationForm(root2);
                                this_1.showMessage("注册请求未获接受，请重新验证邮箱后继续；已有账号请直接登录。");
                            } else if (state2 == 5) {
                                // State 5 means no request was sent, so the submit button is
                                // restored for a retry.
                                Button submit2 = (Button) this.button;
                                submit2.setEnabled(true);
                                submit2.setText("完成注册并进入工作台");
                                this_1.showMessage("本机无法保存恢复记录，未发送注册请求。请检查存储后重试。");
                            } else {
                                // Other states go to showRegisterResult, with the FieldOptions
                                // text as detail or "" when absent.
                                this_1.showRegisterResult(state2, root2, email2, data2 != null ? data2.text : "");
                            }
                        }
                    }
                }
                return;
            }
            default: {
                String userKey = (String) this.slot2;
                String title = (String) this.layout;
                String kind = (String) this.text;
                Uri target = (Uri) this.button;
                String noteText = (String) this.extra1;
                Bitmap image = (Bitmap) this.extra2;
                String current = activity.prefs.getString("accessToken", "");
                String token = (String) this.slot1;
                // The export goes on only if the access token is unchanged since it started;
                // otherwise nothing is written or reported.
                if (token.equals(current)) {
                    boolean saved = true;
                    String recordId = null;
                    try {
                        // History changes are serialized on the DownloadHistory class; the
                        // returned record id is updated after the write.
                        synchronized (DownloadHistory.class) {
                            recordId = DownloadHistory.addEntry(activity, userKey, title, kind, null);
                        }
                    } catch (Exception error) {
                        // If the record cannot be added, the file is never opened.
                        saved = false;
                    }
                    if (saved) {
                        try (OutputStream stream = activity.getContentResolver().openOutputStream(target)) {
                            // openOutputStream can return null, which is treated as a write
                            // failure.
                            if (stream == null) {
                                throw new IllegalStateException("文件不可写");
                            }
                            // Notes are written as UTF-8 text. Any other kind is compressed as
                            // PNG, where the quality value is ignored because PNG is lossless.
                            if ("note".equals(kind)) {
                                stream.write(noteText.getBytes(StandardCharsets.UTF_8));
                            } else if (!image.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                                throw new IllegalStateException("图片保存失败");
                            }
                        } catch (Exception error) {
                            saved = false;
                        }
                        if (saved) {
                            try {
                                // Success marks the record complete with the target Uri and
                                // reports through ExportSavedTask. If this update throws, saved
                                // stays true and the code falls through to the not-synced message.
                                DownloadHistory.updateEntry(activity, userKey, recordId, "complete", target, 0L);
                                activity.runOnUiThread(new ExportSavedTask(activity, token, 0));
                                return;
                            } catch (Exception ignored) {}
                        }
                    }
                    // A failed write marks the started record as failed.
                    if (!saved && recordId != null) {
                        try {
                            DownloadHistory.updateEntry(activity, userKey, recordId, "failed", null, 0L);
                        } catch (Exception ignored) {}
                    }
                    // Here saved true means the file was written but the history update failed;
                    // false means the record or the file failed.
                    String message = saved
                            ? "文件已保存，但记录未同步，请检查本机存储空间"
                            : "保存未完成，请检查文件后重新导出";
                    activity.runOnUiThread(new PreviewStateRunner(activity, token, message, 0));
                }
                return;
            }
        }
    }
}
