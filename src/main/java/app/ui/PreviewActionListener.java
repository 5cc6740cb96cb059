/*
 * Handles taps on the preview screen's submit buttons. By mode, it runs note generation, image
 * generation, an email account request, video submission, qualification-code redemption or a plain
 * redeem fallback. Each branch reads the input field and checks its guards and required values; on
 * the first failure it shows a message and returns. Otherwise the first five branches disable the
 * button and hand a task to one of the activity's two executors, and most of them also set a busy
 * flag or switch page. Values the tasks need are copied from the activity at tap time, so changes
 * made after the tap do not reach a queued job.
 */
package app.ui;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.core.AppUpdateStates;
import app.core.BackgroundTask;
import cn.brarolix.app.v2.V2PreviewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public final class PreviewActionListener implements View.OnClickListener {
    /**
     * Selects the branch in onClick: 0 note, 1 image, 2 email, 3 video, 4 qualification code, and
     * any other value the redeem fallback.
     */
    public final int mode;

    public final V2PreviewActivity activity;
    /**
     * Field read by every branch; depending on mode it holds the brief, the image or video prompt,
     * the email or a code.
     */
    public final EditText input;
    /**
     * Disabled by branches 0 to 4 once their checks pass. Branches 0, 2 and 4 also pass it to
     * their task, and this listener never re-enables it.
     */
    public final Button button;

    public PreviewActionListener(V2PreviewActivity activity, EditText input, Button button, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.input = input;
        this.button = button;
    }

    // True when the text holds no code point other than whitespace.
    private static boolean isBlank(String text) {
        int length = text.length();
        int codePoint;
        // An empty string skips the loop and counts as blank; stepping by charCount keeps a
        // surrogate pair together as one code point.
        for (int i = 0; i < length; i += Character.charCount(codePoint)) {
            codePoint = text.codePointAt(i);
            if (!Character.isWhitespace(codePoint)) {
                return false;
            }
        }
        return true;
    }

    @Override public final void onClick(View view) {
                        switch (mode) {
                            case 0: {
                                // noteGenerating is set true below before the task is queued. Until it
                                // is reset, every later tap stops here instead of starting a
                                // second note job.
                                if (activity.noteGenerating) {
                                    activity.showMessage("上一项笔记任务仍在处理中，请勿重复提交");
                                    return;
                                }
                                // A null token ends the tap here, and this branch shows no message
                                // for it.
                                final String token = activity.requireAccessToken();
                                if (token == null) {
                                    return;
                                }
                                final String brief = AppUpdateStates.readText(input);
                                // Checked after the token, so a signed-out user is handled before
                                // the brief is looked at. A brief of only spaces, tabs or
                                // ideographic spaces counts as empty.
                                if (isBlank(brief)) {
                                    activity.showMessage("请先填写创作需求");
                                    return;
                                }
                                // Copies the activity's cache map so the task sees the entries
                                // present at tap time, and later puts or removes on the cache do
                                // not change its copy. Only the map is copied; its values are
                                // shared.
                                final HashMap stateSnapshot = new HashMap<>(activity.cache);
                                final JobTracker fallbackTracker = activity.eventBus.newSession(token);
                                // The flag and the button change on the UI thread before the task
                                // is queued, so a second tap that lands before the task starts
                                // already sees the flag.
                                activity.noteGenerating = true;
                                button.setEnabled(false);
                                button.setText("正在生成笔记…");
                                // The task receives the button and a fresh session tracker. This
                                // listener does not reset noteGenerating or the button afterwards.
                                activity.networkExecutor.execute(new BackgroundTask(activity, fallbackTracker, brief, stateSnapshot, token, button));
                                break;
                            }
                            case 1: {
                                // Unlike the note branch, a repeat tap here also takes the user
                                // back to the progress page of the running image job.
                                if (activity.imageGenerating) {
                                    activity.showMessage("上一项图片任务仍在处理中，请勿重复提交");
                                    activity.navigateTo("image_progress");
                                    return;
                                }
                                final String token;
                                if ((token = activity.requireAccessToken()) == null) {
                                    return;
                                }
                                final String prompt = AppUpdateStates.readText(input);
                                if (isBlank(prompt)) {
                                    activity.showMessage("请先填写画面描述");
                                    return;
                                }
                                // Reference limit: 1 image for image_edit, 3 for style_reference,
                                // text_to_image or any other mode value.
                                final int maxImages = "image_edit".equals(activity.generationMode) ? 1 : 3;
                                try {
                                    // Text-to-image passes 0 as the available reference count, so
                                    // the prompt is validated as if no reference images were
                                    // selected. Other modes pass the number of selected history
                                    // items. The parser's IllegalArgumentException message is
                                    // shown unchanged.
                                    final int expectedImageRefs = "text_to_image".equals(activity.generationMode) ? 0 : activity.historyItems.size();
                                    MediaRefParser.parseImageRefs(expectedImageRefs, prompt);
                                } catch (IllegalArgumentException validationError) {
                                    activity.showMessage(validationError.getMessage());
                                    return;
                                }
                                // Modes other than text_to_image need between 1 and maxImages
                                // references. For example, image_edit with 2 selected items fails
                                // because 2 > 1, and the message names the limit 1.
                                if (!"text_to_image".equals(activity.generationMode) && (activity.historyItems.isEmpty() || activity.historyItems.size() > maxImages)) {
                                    activity.showMessage("请先选择 " + maxImages + " 张以内的参考图片");
                                    return;
                                }
                                final String mode = activity.generationMode;
                                final String style = activity.renderStyle;
                                final JSONObject selectedModel = activity.imageModel;
                                // With no model selected, the tap ends and a reload of the image
                                // model list is started.
                                if (selectedModel == null) {
                                    activity.showMessage("请选择可用的生图模型");
                                    activity.loadImageModels();
                                    return;
                                }
                                final String modelRouteId = selectedModel.optString("routeId");
                                final String currentQuality = activity.quality;
                                final String targetResolution = activity.resolution;
                                final String outputRatio = activity.aspectRatio;
                                // The references are copied into a new list, so later selection
                                // changes on the activity do not reach the queued job.
                                final ArrayList referenceItems = new ArrayList<>(activity.historyItems);
                                final JobTracker fallbackTracker2 = activity.eventBus.newSession(token);
                                // The busy flag, the disabled button and the switch to
                                // image_progress all happen before the task is queued. The page
                                // change is made by setting currentPage and rebuilding, not
                                // through navigateTo.
                                activity.imageGenerating = true;
                                button.setEnabled(false);
                                activity.currentPage = "image_progress";
                                activity.rebuildPage();
                                activity.networkExecutor.execute(new CoverGenerateTask(activity, fallbackTracker2, prompt, style, mode, referenceItems, outputRatio, modelRouteId, currentQuality, targetResolution, token));
                                break;
                            }
                            case 2: {
                                final String email = AppUpdateStates.readText(input);
                                // Only blankness is checked here; this branch does not validate
                                // the address format.
                                if (isBlank(email)) {
                                    activity.showMessage("请先填写邮箱");
                                    return;
                                }
                                button.setEnabled(false);
                                // The content layout current at tap time goes to the task, along
                                // with the button and a fixed mode of 0. This branch uses
                                // backgroundExecutor rather than networkExecutor and sets no busy
                                // flag.
                                final LinearLayout layout = activity.contentLayout;
                                activity.backgroundExecutor.execute(new AccountTask(activity, email, layout, button, 0));
                                break;
                            }
                            case 3: {
                                // dirty acts as the in-flight flag for video submission. It is set
                                // true further down before the task is queued, and while it stays
                                // true a tap only reopens video_progress.
                                if (activity.dirty) {
                                    activity.showMessage("正在提交本次请求，请稍候");
                                    activity.navigateTo("video_progress");
                                    return;
                                }
                                final String token;
                                if ((token = activity.requireAccessToken()) == null) {
                                    return;
                                }
                                final String videoPrompt = AppUpdateStates.readText(input);
                                // The model check comes first, so getCapability is only called
                                // once a video model is selected.
                                if (activity.videoModel == null) {
                                    activity.showMessage("请先选择可用视频模型");
                                    return;
                                }
                                final JSONObject capability = activity.getCapability();
                                final boolean requiresImage = "text_to_video".equals(activity.videoMode);
                                final boolean requiresVideo = "omni_reference".equals(activity.videoMode);
                                // Reference tags in the prompt are checked against the selected
                                // counts only in omni_reference mode; every other mode skips both
                                // parser calls.
                                try {
                                    if (requiresVideo) {
                                        MediaRefParser.parseImageRefs(activity.imageRefs.size(), videoPrompt);
                                    }
                                    if (requiresVideo) {
                                        MediaRefParser.parseVideoRefs(activity.videoRefs.size(), videoPrompt);
                                    }
                                } catch (IllegalArgumentException refError) {
                                    activity.showMessage(refError.getMessage());
                                    return;
                                }
                                final JSONObject minimumImagesByMode = capability.optJSONObject("minReferenceImages");
                                final JSONObject minimumAssetsByMode = capability.optJSONObject("minReferenceAssetsByMode");
                                final String selectedMode = activity.videoMode;
                                // Capability limits have defaults when absent: 4000 characters for
                                // the prompt, and 0 for both minimums when the map or the mode key
                                // is missing, which lets those minimum checks pass.
                                final int maximumPromptLength = capability.optInt("maxPromptLength", 4000);
                                // Counts a mode does not use are forced to 0. Images are not
                                // counted in text_to_video, and video and audio references count
                                // only in omni_reference, so selections left over from another
                                // mode cannot trip the maximum checks.
                                final int selectedImages = requiresImage ? 0 : activity.imageRefs.size();
                                final int selectedVideos = requiresVideo ? activity.videoRefs.size() : 0;
                                final int selectedAudios = requiresVideo ? activity.audioRefs.size() : 0;
                                final int maximumImages = activity.maxReferenceCount("image");
                                final int maximumVideos = activity.maxReferenceCount("video");
                                final int maximumAudios = activity.maxReferenceCount("audio");
                                final int minimumImages = minimumImagesByMode == null ? 0 : minimumImagesByMode.optInt(activity.videoMode, 0);
                                final int minimumAssets = minimumAssetsByMode == null ? 0 : minimumAssetsByMode.optInt(activity.videoMode, 0);
                                String validationError = null;
                                // The checks run in a fixed order and only the first failure is
                                // reported. For example, image_to_video with a valid prompt and 2
                                // images within the maximum passes the earlier checks and then
                                // fails selectedImages != 1, which shows the single-first-frame
                                // message.
                                if (videoPrompt == null || videoPrompt.trim().isEmpty()) {
                                    validationError = "请先填写视频描述";
                                } else if (videoPrompt.length() > maximumPromptLength) {
                                    validationError = "视频描述超出模型字数限制";
                                } else if (selectedImages > maximumImages || selectedVideos > maximumVideos || selectedAudios > maximumAudios) {
                                    validationError = "参考素材超出当前模型数量限制";
                                } else if ("text_to_video".equals(selectedMode)) {
                                    // Text-to-video needs no reference media.
                                } else if ("image_to_video".equals(selectedMode) && selectedImages != 1) {
                                    validationError = "图生视频需要选择 1 张首帧图片";
                                } else if ("first_last_frame".equals(selectedMode) && selectedImages != 2) {
                                    validationError = "首尾帧模式需要选择首帧和尾帧两张图片";
                                } else if ("omni_reference".equals(selectedMode)) {
                                    if (selectedImages < minimumImages) {
                                        validationError = "当前模型至少需要 " + minimumImages + " 张参考图片";
                                    } else if (selectedImages + selectedVideos + selectedAudios < minimumAssets) {
                                        validationError = "请先添加参考图片、视频或音频";
                                    }
                                } else if (!"image_to_video".equals(selectedMode) && !"first_last_frame".equals(selectedMode)) {
                                    validationError = "当前视频模式不可用";
                                }
                                if (validationError != null) {
                                    activity.showMessage(validationError);
                                    return;
                                }
                                final String imageUploadError;
                                // The upload state of the selected files is checked after the
                                // count rules. Images are checked in every mode except
                                // text_to_video; video and audio are checked only in
                                // omni_reference.
                                if (!"text_to_video".equals(activity.videoMode) && (imageUploadError = activity.uploadErrorMessage(activity.imageRefs, "image")) != null) {
                                    activity.showMessage(imageUploadError);
                                    return;
                                }
                                if ("omni_reference".equals(activity.videoMode)) {
                                    final String mediaUploadError = activity.uploadErrorMessage(activity.videoRefs, "video");
                                    if (mediaUploadError != null) {
                                        activity.showMessage(mediaUploadError);
                                        return;
                                    }
                                    final String audioUploadError = activity.uploadErrorMessage(activity.audioRefs, "audio");
                                    if (audioUploadError != null) {
                                        activity.showMessage(audioUploadError);
                                        return;
                                    }
                                }
                                final JSONObject previewModel = activity.videoModel;
                                final String videoMode = activity.videoMode;
                                final int duration = activity.durationSeconds;
                                final String ratio = activity.videoRatio;
                                final String videoQuality = activity.videoQuality;
                                // Settings and reference lists are taken into locals and new
                                // lists, so later changes on the activity do not affect the queued
                                // task.
                                final ArrayList selectedImageRefs = new ArrayList<>(activity.imageRefs);
                                final ArrayList selectedVideoRefs = new ArrayList<>(activity.videoRefs);
                                final ArrayList selectedAudioRefs = new ArrayList<>(activity.audioRefs);
                                final JobTracker fallbackTracker3 = activity.eventBus.newSession(token);
                                // Pre-increment gives this submission a new id: a value of 7
                                // becomes 8, and 8 is passed to the task.
                                final long requestId = ++activity.videoRequestId;
                                // History search, filters and the finished flag are reset, and
                                // both type filters are set back to the all-types value before the
                                // progress page is built.
                                activity.historyError = "";
                                activity.historyFilter = "";
                                activity.videoTaskFinished = false;
                                activity.dirty = true;
                                activity.videoHistoryKeyword = "";
                                activity.videoTaskType = "全部";
                                activity.historyTypeFilter = "全部";
                                button.setEnabled(false);
                                activity.currentPage = "video_progress";
                                activity.rebuildPage();
                                activity.networkExecutor.execute(new VideoSubmitTask(activity, fallbackTracker3, videoMode, selectedImageRefs, token, selectedVideoRefs, selectedAudioRefs, videoPrompt, ratio, videoQuality, duration, previewModel, requestId));
                                break;
                            }
                            case 4: {
                                // redeemPending blocks a second submission while a code is being
                                // confirmed. It is set true below, and only after both the code
                                // and the token pass.
                                if (activity.redeemPending) {
                                    activity.showMessage("资格结果正在确认，请勿重复提交");
                                    return;
                                }
                                final String rawCode = input.getText().toString();
                                // Removes ASCII whitespace, no-break spaces and ideographic spaces
                                // anywhere in the code, then upper-cases it with the root locale.
                                // For example, " ba1-xy 9 " becomes "BA1-XY9", which matches the
                                // pattern below.
                                final String code = (rawCode != null ? rawCode.replaceAll("[\\s\\u00a0\\u3000]+", "") : "")
                                        .toUpperCase(Locale.ROOT);
                                // Accepts only BA, then 1, 2 or U, then at least one letter, digit
                                // or hyphen. So "BA3X" and a bare "BA1" both fail. A malformed
                                // code is rejected before requireAccessToken is called.
                                if (!code.matches("^BA[12U][A-Z0-9-]+$")) {
                                    activity.showMessage("请输入官方代理资格卡；会员卡和爆爆币卡请使用原兑换入口");
                                    return;
                                }
                                final String token = activity.requireAccessToken();
                                if (token == null) {
                                    return;
                                }
                                activity.redeemPending = true;
                                button.setEnabled(false);
                                button.setText("正在确认资格…");
                                // Confirmation runs on backgroundExecutor with the normalized code
                                // and the button.
                                activity.backgroundExecutor.execute(new QualificationTask(activity, token, code, button));
                                break;
                            }
                            default: {
                                // Any other mode passes the raw, unnormalized field text and the
                                // button to submitRedeem, with null as the third argument. No
                                // checks or busy flag are applied in this branch.
                                final String code = input.getText().toString();
                                activity.submitRedeem(code, button, null);
                                break;
                            }
                        }
                    
    }
}
