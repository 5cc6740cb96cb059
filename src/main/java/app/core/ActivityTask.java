/*
 * Runs one of many small jobs, chosen by an action code, for several activities; the host and
 * three untyped slots are cast to whatever each case expects. Cases that make HTTP requests turn a
 * non-success response into an exception, so one catch handles both network and server failures.
 * They report back through runOnUiThread or a Handler, often by building another task of this or a
 * related class. The remaining cases change views directly, so they need the UI thread. Many UI
 * cases first check that the target view, session or stored access token is still current, so that
 * a late result is dropped.
 */
package app.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.ui.ApiClient;
import app.ui.ApiFetchTask;
import app.ui.JobTracker;
import app.ui.PartnerClient;
import app.ui.PreviewClickListener7;
import app.ui.TaskException;
import app.ui.UiStyles;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.RegisterActivity;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityTask implements Runnable {
    /**
     * Selects the branch in run(); any value without its own case falls to the default branch,
     * which expects a V2PreviewActivity host.
     */
    public final int action;
    /**
     * Cast in each case to the concrete activity that branch needs; a host of the wrong type
     * throws ClassCastException when run.
     */
    public final Activity host;
    /**
     * Meaning of first, second and third depends entirely on the action; the comments in run()
     * give the expected types per case.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    public ActivityTask(Activity host, Object first, Object second, Object third, int action) {
        this.action = action;
        this.host = host;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes action 2: title and content fill the editable fields, and output holds the raw
     * generated text shown below them.
     */
    public ActivityTask(CreationStudioActivity cs, String title, String content, StringBuilder output, String ignored) {
        this.action = 2;
        this.host = cs;
        this.first = title;
        this.second = content;
        this.third = output;
    }

    /**
     * Fixes action 14 and puts the analysis result in first, matching the order case 14 reads the
     * slots.
     */
    public ActivityTask(V2PreviewActivity preview, Button submitButton, LinearLayout resultLayout, JSONObject result) {
        this.action = 14;
        this.host = preview;
        this.second = submitButton;
        this.third = resultLayout;
        this.first = result;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0: {
                ((BusinessToolsActivity) host).applyResult((JSONObject) first, (JSONObject) second, (JSONObject) third);
                return;
            }
            case 1: {
                String name = (String) first;
                String source = (String) second;
                String message = (String) third;
                BusinessToolsActivity activity = (BusinessToolsActivity) host;
                try {
                    JSONObject body = new JSONObject();
                    body.put("name", name);
                    body.put("source", source);
                    body.put("message", message);
                    // Creates a sales lead through the activity's request helper; a non-success
                    // result is thrown so the catch below shows the failure toast.
                    HttpResult response = activity.sendWithRefresh("POST", "/api/v1/sales-leads", body, null);
                    if (!response.isSuccess()) {
                        throw new IllegalStateException(response.errorMessage());
                    }
                    // On success the follow-up UI work runs as BackgroundTask3 action 13 on the UI
                    // thread.
                    activity.runOnUiThread(new BackgroundTask3(activity, 13));
                } catch (Exception exception) {
                    activity.toastOnUiThread("新增线索失败：" + BusinessToolsActivity.errorMessage(exception));
                }
                return;
            }
            case 2: {
                CreationStudioActivity creationActivity = (CreationStudioActivity) host;
                // Trimmed once so the blank check, the displayed text and both button listeners
                // all use the same string.
                String trimmedText = ((StringBuilder) third).toString().trim();
                // The status line is reset before the result panel is rebuilt. The panel is
                // emptied so that repeated generations do not stack up.
                creationActivity.postStatus(null, false);
                creationActivity.resultLayout.setVisibility(0);
                creationActivity.resultLayout.removeAllViews();
                creationActivity.resultLayout.addView(creationActivity.createBadge("生成完成 · 已同步内容资产"));
                EditText titleField = creationActivity.createEditText("笔记标题", false);
                titleField.setText((String) first);
                // Unit 2 is scaled pixels and style 1 is bold, so the title shows at 20sp bold.
                titleField.setTextSize(2, 20.0F);
                titleField.setTypeface(Typeface.DEFAULT, 1);
                creationActivity.resultLayout.addView(titleField, creationActivity.createParams(54, 12));
                EditText bodyField = creationActivity.createEditText("笔记正文", true);
                bodyField.setText((String) second);
                bodyField.setMinLines(8);
                bodyField.setLineSpacing(creationActivity.dp(4), 1.0F);
                creationActivity.resultLayout.addView(bodyField, creationActivity.createParams(250, 10));
                int index = 0;
                // Show the raw model output only when it is non-blank.
                while (index < trimmedText.length()) {
                    int codePoint = trimmedText.codePointAt(index);
                    if (!Character.isWhitespace(codePoint)) {
                        // The break makes sure the raw output view is added at most once, at the
                        // first non-whitespace code point found.
                        creationActivity.resultLayout.addView(creationActivity.createTextView(trimmedText, 13, CreationStudioActivity.accentColor, false), creationActivity.createMargins(0, 12));
                        break;
                    }
                    index += Character.charCount(codePoint);
                }
                Button copyButton = creationActivity.createSecondaryButton("复制内容");
                // Both buttons get the EditText views rather than their current text, with action
                // 0 for copy and 1 for publish.
                copyButton.setOnClickListener(new CopyClickListener(creationActivity, titleField, bodyField, trimmedText, 0));
                Button publishButton = creationActivity.createPrimaryButton("准备发布");
                publishButton.setOnClickListener(new CopyClickListener(creationActivity, titleField, bodyField, trimmedText, 1));
                creationActivity.resultLayout.addView(creationActivity.createButtonRow(copyButton, publishButton), creationActivity.createMargins(0, 16));
                ViewGroup viewGroup = creationActivity.resultLayout;
                Button assetButton = creationActivity.createSecondaryButton("查看内容资产");
                assetButton.setOnClickListener(new ActivityClickListener(creationActivity, 3));
                viewGroup.addView(assetButton, creationActivity.createParams(48, 10));
                return;
            }
            case 3: {
                String feedbackTitle = (String) first;
                String feedbackContent = (String) second;
                String feedbackContact = (String) third;
                MainActivity mainActivity = (MainActivity) host;
                try {
                    JSONObject feedbackBody = new JSONObject();
                    feedbackBody.put("category", "problem");
                    // Each field is trimmed; a null argument throws inside the try and ends in the
                    // failure toast rather than escaping.
                    feedbackBody.put("title", feedbackTitle.trim());
                    feedbackBody.put("content", feedbackContent.trim());
                    feedbackBody.put("contact", feedbackContact.trim());
                    feedbackBody.put("sourcePath", "android-native-app");
                    // The final true is passed through to the activity's refreshing request
                    // helper; a non-success response becomes an exception with the server's
                    // message.
                    ApiResponse feedbackResponse = mainActivity.requestWithRefresh("POST", "/api/v1/feedback", feedbackBody, true);
                    if (!feedbackResponse.isSuccessful()) {
                        throw new IllegalStateException(feedbackResponse.getErrorMessage());
                    }
                    mainActivity.runOnUiThread(new MainActivityTask(mainActivity, 11));
                } catch (Exception exception2) {
                    mainActivity.postToast("反馈提交失败：".concat(MainActivity.errorMessage(exception2)));
                }
                return;
            }
            case 4: {
                String email = (String) first;
                String nickname = (String) second;
                String captchaCode = (String) third;
                RegisterActivity registerActivity = (RegisterActivity) host;
                try {
                    JSONObject body = new JSONObject();
                    body.put("email", email);
                    body.put("nickname", nickname);
                    body.put("captchaCode", captchaCode);
                    // The slot order is email, nickname, captcha, the order ActionClickListener
                    // passes them. The request is sent without a token.
                    ApiResponse response2 = RegisterActivity.postJson("/api/v1/auth/register-code/send", null, body);
                    if (!response2.isSuccessStatus()) {
                        throw new IllegalStateException(response2.extractErrorMessage());
                    }
                    registerActivity.runOnUiThread(new RegisterStepTask(registerActivity, 0));
                } catch (Exception exception3) {
                    // The exception is handed to UiTask action 7 on the UI thread, which reports
                    // the failure.
                    registerActivity.runOnUiThread(new UiTask(registerActivity, exception3, 7));
                }
                return;
            }
            case 5: {
                String accessToken = (String) first;
                String posterId = (String) second;
                Button posterButton = (Button) third;
                V2AgentCenterActivity center = (V2AgentCenterActivity) host;
                Handler posterMainHandler = center.mainHandler;
                try {
                    // Downloads the poster with a partner client built from the captured access
                    // token, then saves it through the activity; either step failing goes to the
                    // catch.
                    String savedPath = center.saveInvitePoster(new PartnerClient(new ApiClient(), accessToken).downloadPoster(posterId));
                    // Results go back through the activity's main-thread Handler: TaskRunnable
                    // action 7 gets the saved path, and UiTask action 10 gets the button on
                    // failure.
                    posterMainHandler.post(new TaskRunnable(center, posterButton, savedPath, 7));
                } catch (Exception exception4) {
                    posterMainHandler.post(new UiTask(center, posterButton, 10));
                }
                return;
            }
            case 6: {
                String captchaCode = (String) first;
                String sessionToken = (String) second;
                ImageView resultImage = (ImageView) third;
                V2PreviewActivity previewActivity = (V2PreviewActivity) host;
                try {
                    Bitmap captchaBitmap = ApiClient.fetchCaptchaImage(captchaCode, sessionToken);
                    // The image is set by case 13 on the UI thread, which gets the view, the code
                    // string and the bitmap in that order.
                    previewActivity.runOnUiThread(new ActivityTask(previewActivity, resultImage, captchaCode, captchaBitmap, 13));
                } catch (Exception exception5) {
                }
                // A failed fetch posts nothing, so the image view keeps whatever it showed before.
                return;
            }
            case 7: {
                V2PreviewActivity previewActivity2 = (V2PreviewActivity) host;
                String sessionKey = (String) first;
                LinearLayout resultView = (LinearLayout) second;
                // isCurrentSession drops the result if the result view or session key has changed
                // since the import started. The button is re-enabled only for the current session.
                if (previewActivity2.isCurrentSession(resultView, sessionKey)) {
                    View resultButton = previewActivity2.actionButton;
                    if (resultButton != null) {
                        resultButton.setEnabled(true);
                    }
                    previewActivity2.showImportResult((ApiResponse) third, sessionKey, resultView);
                }
                return;
            }
            case 8: {
                String sessionKey = (String) first;
                LinearLayout resultView2 = (LinearLayout) second;
                V2PreviewActivity previewActivity3 = (V2PreviewActivity) host;
                if (previewActivity3.isCurrentSession(resultView2, sessionKey)) {
                    View resultButton = previewActivity3.actionButton;
                    if (resultButton != null) {
                        resultButton.setEnabled(true);
                    }
                    previewActivity3.showMessage("入库失败：".concat(V2PreviewActivity.errorMessageOf((Exception) third)));
                }
                return;
            }
            case 9: {
                V2PreviewActivity assetsActivity = (V2PreviewActivity) host;
                LinearLayout contentLayout = assetsActivity.contentLayout;
                LinearLayout ledgerLayout = (LinearLayout) first;
                // The asset list is refreshed only if its layout is still on screen, the "assets"
                // page is still selected and the activity is alive.
                if (contentLayout == ledgerLayout && "assets".equals(assetsActivity.currentPage) && !assetsActivity.isDestroyed()) {
                    String tokenValue = assetsActivity.prefs.getString("accessToken", "");
                    // The token captured at request time must equal the stored one, so a logout or
                    // account switch in between drops the result.
                    if (((String) second).equals(tokenValue)) {
                        assetsActivity.extraParams = (HashMap) third;
                        assetsActivity.refreshAssets(ledgerLayout);
                    }
                }
                return;
            }
            case 10: {
                V2PreviewActivity profileActivity = (V2PreviewActivity) host;
                LinearLayout contentLayout = profileActivity.contentLayout;
                LinearLayout profileCardLayout = (LinearLayout) first;
                if (contentLayout == profileCardLayout) {
                    String tokenValue = profileActivity.prefs.getString("accessToken", "");
                    String responseToken = (String) second;
                    if (responseToken.equals(tokenValue)) {
                        String cacheKeyText = (String) third;
                        PartnerClient partnerClient = profileActivity.responseCache;
                        String cachedResponse = null;
                        ApiResponse profileResponse;
                        try {
                            if (cacheKeyText != null) {
                                // Cache-then-network: a cached profile body, if found, is rendered
                                // at once. Its errors are ignored so the fresh request still runs.
                                cachedResponse = partnerClient.getCached(cacheKeyText);
                            }
                            if (cachedResponse != null) {
                                try {
                                    profileActivity.applyProfileResponse(profileCardLayout, responseToken, cachedResponse);
                                } catch (Exception e9) {
                                }
                            }
                            profileResponse = ApiClient.get("/api/v1/profile", responseToken);
                            if (!profileResponse.isSuccessStatus()) {
                                throw new IllegalStateException(profileResponse.extractErrorMessage());
                            }
                        } catch (Exception e10) {
                            // A failed profile request returns quietly, leaving the cached
                            // rendering, if any, on screen.
                            return;
                        }
                        String freshResponse = profileResponse.body;
                        try {
                            if (cacheKeyText != null) {
                                // The fresh body replaces the cache entry before it is rendered,
                                // so the next visit starts from this response.
                                partnerClient.putCached(cacheKeyText, freshResponse);
                            }
                            profileActivity.applyProfileResponse(profileCardLayout, responseToken, freshResponse);
                        } catch (Exception e11) {
                        }
                    }
                }
                return;
            }
            case 11: {
                V2PreviewActivity listActivity = (V2PreviewActivity) host;
                // The items and token come in one-element arrays filled in by another task; each
                // array must hold at least one entry or this throws.
                JSONArray items = ((JSONArray[]) second)[0];
                String itemsToken = ((String[]) third)[0];
                listActivity.renderLedger((LinearLayout) first, itemsToken, items);
                return;
            }
            case 12: {
                JSONObject assetValue = (JSONObject) first;
                String assetToken = (String) second;
                LinearLayout assetsCardLayout = (LinearLayout) third;
                V2PreviewActivity deleteActivity = (V2PreviewActivity) host;
                try {
                    JSONObject deleteBody = new JSONObject();
                    deleteBody.put("assetId", assetValue.optString("id"));
                    // A missing kind defaults to "note". On success ApiFetchTask action 4 runs, on
                    // failure action 5, both on the UI thread with the same card and token.
                    deleteBody.put("assetKind", assetValue.optString("kind", "note"));
                    ApiResponse deleteResponse = ApiClient.request("DELETE", "/api/v1/content-assets", deleteBody, assetToken, null);
                    if (!deleteResponse.isSuccessStatus()) {
                        throw new IllegalStateException(deleteResponse.extractErrorMessage());
                    }
                    deleteActivity.runOnUiThread(new ApiFetchTask(deleteActivity, assetsCardLayout, assetToken, 4));
                } catch (Exception exception6) {
                    deleteActivity.runOnUiThread(new ApiFetchTask(deleteActivity, assetsCardLayout, assetToken, 5));
                }
                return;
            }
            case 13: {
                ImageView avatarView = ((V2PreviewActivity) host).avatarView;
                ImageView startedImageView = (ImageView) first;
                if (avatarView == startedImageView) {
                    Object tag = startedImageView.getTag();
                    if (((String) second).equals(tag)) {
                        startedImageView.setImageBitmap((Bitmap) third);
                    }
                }
                return;
            }
            case 14: {
                V2PreviewActivity scoreActivity = (V2PreviewActivity) host;

                Button sampleButton = (Button) second;
                // The submit button is restored before the results are drawn, so it works again
                // even when analysis is null.
                sampleButton.setEnabled(true);
                sampleButton.setText("重新生成优化建议");

                LinearLayout historyLayout = (LinearLayout) third;
                historyLayout.removeAllViews();

                int qualityScore = 0;
                JSONObject analysis = (JSONObject) first;

                if (analysis != null) {
                    // A null analysis or a missing "score" gives 0.
                    qualityScore = analysis.optInt("score", 0);
                }

                String statusDescription = "内容综合评分 " + qualityScore;
                // Scores of 80 and up get the praise line and anything lower gets the suggestions
                // line. For example, 85 gets the praise line and 79 the other one.
                String suggestionDescription = qualityScore >= 80
                        ? "表现良好，建议延续高互动主题"
                        : "已生成针对标题与正文的优化建议";

                historyLayout.addView(scoreActivity.createSummaryCard(UiStyles.colorPurple, "▥", statusDescription, suggestionDescription));

                if (analysis != null) {
                    // Suggestion sections are added only when an analysis object exists; the
                    // arrays come from optJSONArray and are passed on as they are.
                    scoreActivity.addSuggestionList(historyLayout, "标题怎么改", analysis.optJSONArray("titleSuggestions"));
                    scoreActivity.addSuggestionList(historyLayout, "正文怎么改", analysis.optJSONArray("contentSuggestions"));
                }

                return;
            }
            case 15: {
                V2PreviewActivity topicActivity = (V2PreviewActivity) host;
                Button searchButton = (Button) first;
                searchButton.setEnabled(true);
                searchButton.setText("搜索");
                LinearLayout topicLayout = (LinearLayout) second;
                topicLayout.removeAllViews();
                topicLayout.addView(topicActivity.createSectionHeader("AI 选题建议", "真实接口结果"));
                JSONArray topicArray = (JSONArray) third;

                // A null or empty topic array shows a hint under the header and ends here.
                if (topicArray == null || topicArray.length() == 0) {
                    topicLayout.addView(topicActivity.createTextView("暂未生成可用选题，请换一个更具体的方向重试",
                            12.0F, UiStyles.colorGray), topicActivity.createMarginParams(0, 16, 0, 0));
                    return;
                }

                for (int topicIndex = 0; topicIndex < topicArray.length(); ++topicIndex) {
                    JSONObject topicObject = topicArray.optJSONObject(topicIndex);

                    // Entries that are not objects are skipped, but numbering follows the array
                    // index. For example, [object, 5, object] gives cards numbered 1 and 3.
                    if (topicObject != null) {
                        String title = topicObject.optString("title", "未命名选题");
                        // The reason falls back to "audience", then to a fixed label.
                        String reason = topicObject.optString("reason", topicObject.optString("audience", "AI 推荐选题"));

                        View topicCard = topicActivity.createTopicCard(topicIndex + 1, title, reason);
                        // Tapping a card hands its title to PreviewClickListener7 action 7.
                        topicCard.setOnClickListener(new PreviewClickListener7(topicActivity, title, 7));

                        topicLayout.addView(topicCard, topicActivity.createMarginParams(0, 9, 0, 0));
                    }
                }

                return;
            }
            case 16: {
                V2PreviewActivity authActivity = (V2PreviewActivity) host;
                // The redeem result is applied only while the activity is alive and the stored
                // token still matches the one captured in first.
                if (!authActivity.isFinishing() && !authActivity.isDestroyed()) {
                    String tokenValue = authActivity.prefs.getString("accessToken", "");
                    if (((String) first).equals(tokenValue)) {
                        Exception authException = (Exception) second;
                        // A TaskException carries a message meant for the user and gets the
                        // check-card label. Any other exception leaves the outcome unknown, so the
                        // button offers to retry the same code instead.
                        boolean isRedeemError = authException instanceof TaskException;
                        // redeemPending is cleared so a new redeem can start.
                        authActivity.redeemPending = false;
                        Button errorButton = (Button) third;
                        errorButton.setEnabled(true);
                        errorButton.setText(isRedeemError ? "核对资格卡" : "核对并重试同一卡密");
                        authActivity.showMessage(isRedeemError ? authException.getMessage() : "资格结果尚未确认。请检查网络、登录与卡密；重试同一卡密会恢复原兑换，不会重复开通。");
                    }
                }
                return;
            }
            case 17: {
                V2PreviewActivity emailActivity = (V2PreviewActivity) host;
                Button resendButton = (Button) first;
                resendButton.setEnabled(true);
                resendButton.setText("重新发送邮箱验证码");
                ((EditText) second).setText("");
                emailActivity.showMessage("验证码已发送，请查看邮箱");
                ImageView captchaView = (ImageView) third;
                UiTask captchaTask = new UiTask(emailActivity, captchaView, 11);
                emailActivity.backgroundExecutor.execute(captchaTask);
                return;
            }
            case 18: {
                V2PreviewActivity errorActivity = (V2PreviewActivity) host;
                Button sendButton = (Button) first;
                sendButton.setEnabled(true);
                sendButton.setText("发送邮箱验证码");
                errorActivity.showMessage("发送失败：".concat(V2PreviewActivity.errorMessageOf((Exception) second)));
                ImageView captchaView = (ImageView) third;
                UiTask captchaTask = new UiTask(errorActivity, captchaView, 11);
                // The captcha is reloaded after a failed send as well, with the button label set
                // back to its first-send text.
                errorActivity.backgroundExecutor.execute(captchaTask);
                return;
            }
            default: {
                V2PreviewActivity canActivity = (V2PreviewActivity) host;
                LinearLayout canCard = (LinearLayout) first;
                JobTracker jobTracker = (JobTracker) second;
                // Covers every action without its own case. The pending job is reset only when
                // canRefreshAssets accepts this card and tracker.
                if (canActivity.canRefreshAssets(canCard, jobTracker)) {
                    canActivity.resetPendingTask(canCard, jobTracker, (LinearLayout) third);
                }
                return;
            }
        }
    }
}
