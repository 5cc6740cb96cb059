/*
 * One click listener class serves many screens: the mode fixed at construction picks a branch in
 * onClick, and target and payload are cast to whatever that branch expects. Most branches hand
 * work to the target, by queuing tasks on its executor, setting its fields and then re-rendering,
 * or building a dialog whose buttons get their own listeners. The video branch checks the prompt,
 * the generation mode and the reference media against the selected model before it submits a task.
 * Modes without a case of their own go to the referral submission.
 */
package app.core;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.ui.AppHelpers;
import app.ui.ChestSession;
import app.ui.GoldClient;
import app.ui.GoldFixtureView;
import app.ui.ReferrerChange;

import cn.brarolix.app.BusinessToolsActivity;
import cn.brarolix.app.CreationStudioActivity;
import cn.brarolix.app.MainActivity;
import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2PointsActivity;
import cn.brarolix.app.v2.V2PreviewActivity;
import cn.brarolix.app.v2.V2ReferralActivity;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class ActionClickListener3 implements View.OnClickListener {
   /**
    * Picks the branch in onClick; 0 to 12 have their own cases, and any other value falls to the
    * referral default.
    */
   public final int mode;
   /**
    * Its runtime type must match the cast in the branch for mode, or onClick throws
    * ClassCastException.
    */
   public final Object target;
   /**
    * Per-mode argument such as a bitmap, a URL string, an input field, a task, a view or a String
    * array of which only the first element is read; it is cast the same way as target.
    */
   public final Object payload;

   public ActionClickListener3(Object target, Object payload, int mode) {
      this.mode = mode;
      this.target = target;
      this.payload = payload;
   }

   /**
    * Runs one branch per click; only the video-save branch catches exceptions, so a failed cast or
    * a failure in the work it calls reaches the caller.
    */
   @Override
   public final void onClick(View view) {
      switch(this.mode) {
      case 0: {
         CreationStudioActivity activity = (CreationStudioActivity)this.target;
         Bitmap bitmap = (Bitmap)this.payload;
         // The bitmap is not saved here; it is passed to SaveImageTask in mode 1 and queued on the
         // activity's executor.
         activity.executor.execute(new SaveImageTask(activity, bitmap, 1));
         break;
      }
      case 1: {
         String videoUrl = (String)this.payload;
         CreationStudioActivity activity = (CreationStudioActivity)this.target;
         try {
            // downloadAsset only checks the extension and queues the work, so the toast confirms
            // submission and not a finished file; an unsupported extension throws and is posted as
            // an error.
            AssetDownloader.downloadAsset(activity, videoUrl, "笔笔爆 AI 视频", ".mp4", activity.accessToken);
            activity.showToast("已提交下载请求，文件检查通过后开始保存");
         } catch (Exception e) {
            activity.postError("保存视频失败", e);
         }
         break;
      }
      case 2: {
         CreationStudioActivity activity = (CreationStudioActivity)this.target;
         Spinner ratioSpinner = activity.ratioSpinner;
         AdapterView durationSpinner = activity.durationSpinner;
         EditText promptInput = (EditText)this.payload;
         String promptText = AppUpdateStates.readText(promptInput);
         int t = 0;

         // Validate only once the prompt contains a non-whitespace character
         int codePoint;
         // Steps by code point: charCount is 2 for a character stored as a surrogate pair, so t
         // never lands in the middle of one.
         for(int len = promptText.length(); t < len; t += Character.charCount(codePoint)) {
            codePoint = promptText.codePointAt(t);
            if (!Character.isWhitespace(codePoint)) {
               // With no models loaded nothing is submitted; a CreationStudioTask in mode 0 is
               // queued and the user is asked to retry.
               if (activity.modelList.isEmpty()) {
                  activity.showToast("视频模型尚未读取成功，请稍后重试");
                  activity.executor.execute(new CreationStudioTask(activity, 0));
               } else {
                  AdapterView formatSpinner = activity.formatSpinner;
                  // With no format spinner the request counts as text-to-video; the selected label
                  // sets both the required capability and which reference checks apply.
                  String mode = formatSpinner == null ? "文生视频" : formatSpinner.getSelectedItem().toString();
                  boolean isImageToVideo = "图生视频".equals(mode);
                  boolean isOmniReference = "全能参考".equals(mode);
                  ArrayList referenceImgs = activity.referenceImages;
                  if (isImageToVideo && referenceImgs.isEmpty()) {
                     activity.showToast("图生视频需要先选择参考图");
                  } else {
                     ArrayList referenceVids = activity.referenceVideos;
                     ArrayList referenceAuds = activity.referenceAudios;
                     // Image-to-video needs at least one image, omni reference needs at least one
                     // image, video or audio, and text-to-video needs none.
                     if (isOmniReference && referenceImgs.isEmpty() && referenceVids.isEmpty() && referenceAuds.isEmpty()) {
                        activity.showToast("全能参考需要至少选择一项图片、视频或音频素材");
                     } else {
                        // getSelectedItemPosition returns -1 when nothing is selected, so Math.max
                        // falls back to the first model instead of reading index -1.
                        AssetPage currentModel = (AssetPage)activity.modelList.get(Math.max(0, activity.modelSpinner.getSelectedItemPosition()));
                        // The chosen string must appear in the model's modes, or the request is
                        // refused below.
                        String requiredCapability = isImageToVideo ? "image_to_video" : (isOmniReference ? "omni_reference" : "text_to_video");
                        // Example: with image-to-video chosen, a model whose modes hold only
                        // "text_to_video" gets the unsupported-mode toast.
                        if (!currentModel.modes.contains(requiredCapability)) {
                           activity.showToast("当前模型不支持“" + mode + "”，请切换模型或生成方式");
                        } else if (isOmniReference && referenceImgs.size() > currentModel.maxReferenceImages) {
                           activity.showToast("当前模型最多支持 " + currentModel.maxReferenceImages + " 张参考图");
                        } else if (isOmniReference && referenceVids.size() > currentModel.maxReferenceVideos) {
                           activity.showToast(currentModel.maxReferenceVideos == 0 ? "当前模型不支持参考视频" : "当前模型最多支持 " + currentModel.maxReferenceVideos + " 个参考视频");
                        } else if (isOmniReference && referenceAuds.size() > currentModel.maxReferenceAudios) {
                           activity.showToast(currentModel.maxReferenceAudios == 0 ? "当前模型不支持参考音频" : "当前模型最多支持 " + currentModel.maxReferenceAudios + " 个参考音频");
                        } else {
                           // Every non-digit is stripped before parsing, so a label such as "10s"
                           // becomes 10.
                           int duration = Integer.parseInt(durationSpinner.getSelectedItem().toString().replaceAll("[^0-9]", ""));
                           ArrayList durations = currentModel.durations;
                           // An empty durations list accepts any duration. contains compares a boxed
                           // Integer, so durations must hold Integer values to match.
                           if (!durations.isEmpty() && !durations.contains(duration)) {
                              activity.showToast("当前模型不支持 " + duration + " 秒，请重新选择时长");
                           } else {
                              activity.postStatus("正在提交视频任务…", true);
                              // Runs only after every check above has passed; the task gets the
                              // prompt, both mode flags, the capability string, the ratio spinner,
                              // the parsed duration and the chosen model.
                              activity.executor.execute(new VideoTaskRunnable(activity, promptText, isImageToVideo, isOmniReference, requiredCapability, ratioSpinner, duration, currentModel));
                           }
                        }
                     }
                  }
               }

               // Returns at the first non-whitespace character, so the empty-prompt toast below is
               // reached only for an empty or all-whitespace prompt.
               return;
            }
         }

         activity.showToast("请先填写视频画面描述");
         break;
      }
      case 3: {
         MainActivity activity = (MainActivity)this.target;
         // The fields are set before renderPage so the page rebuilt at tab 2 shows this prompt
         // with the note type already chosen.
         activity.draftPrompt = (String)this.payload;
         activity.noteType = "AI 笔记";
         activity.currentTab = 2;
         activity.renderPage();
         break;
      }
      case 4: {
         MainActivity activity = (MainActivity)this.target;
         // A label that matches no branch opens the profile tool.
         String action = ((String[])this.payload)[0];
         if ("会员与额度".equals(action)) {
            activity.startActivity(BusinessToolsActivity.createIntent(activity, "membership"));
         } else if ("内容资产".equals(action)) {
            // The page for tab 3 is rendered first, then loading of assets starts.
            activity.currentTab = 3;
            activity.renderPage();
            activity.loadAssets();
         } else if ("卡密兑换".equals(action)) {
            // Builds a dialog with a single-line key field, then a row of two equal-width buttons,
            // cancel and redeem, with the redeem button set 10 dp to the right.
            TextView cardKeyInput = activity.createInputField(1, "输入会员或爆爆币卡密");
            cardKeyInput.setSingleLine(true);
            ViewGroup panel = activity.createDialogContainer("卡密兑换", "支持会员卡密和爆爆币卡密。兑换成功后，权益与额度会立即写入当前账号。");
            panel.addView(cardKeyInput, activity.fixedHeightParams(activity.dp(16), 0, 52));
            LinearLayout buttonRow = activity.createHorizontalLayout();
            buttonRow.setGravity(16);
            View cancelButton = activity.createSecondaryButton("取消");
            View redeemButton = activity.createPrimaryButton("立即兑换");
            buttonRow.addView(cancelButton, new LinearLayout.LayoutParams(0, activity.dp(46), 1.0F));
            LinearLayout.LayoutParams redeemParams = new LinearLayout.LayoutParams(0, activity.dp(46), 1.0F);
            redeemParams.setMargins(activity.dp(10), 0, 0, 0);
            buttonRow.addView(redeemButton, redeemParams);
            panel.addView(buttonRow, MainActivity.marginParams(0, activity.dp(16), 0));
            // The dialog is created before the listeners are set because both button listeners are
            // given the dialog instance.
            AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(panel).create();
            cancelButton.setOnClickListener(new DismissClickListener(dialog, 1));
            redeemButton.setOnClickListener(new ActionClickListener6(activity, cardKeyInput, dialog, 2));
            dialog.show();
         } else if ("使用课堂".equals(action)) {
            activity.startActivity(BusinessToolsActivity.createIntent(activity, "classroom"));
         } else if ("帮助与反馈".equals(action)) {
            // Same layout as the redeem dialog, with a title field, a detail field of at least
            // three lines and a contact field.
            EditText titleInput = activity.createInputField(1, "问题标题，例如：生成失败");
            EditText detailInput = activity.createInputField(131073, "详细描述你遇到的问题");
            EditText contactInput = activity.createInputField(1, "联系方式，可选");
            detailInput.setMinLines(3);
            ViewGroup panel = activity.createDialogContainer("帮助与反馈", "反馈会提交到线上工单后台，便于客服和运营跟进。");
            panel.addView(titleInput, activity.fixedHeightParams(activity.dp(14), 0, 52));
            panel.addView(detailInput, activity.fixedHeightParams(activity.dp(10), 0, 108));
            panel.addView(contactInput, activity.fixedHeightParams(activity.dp(10), 0, 52));
            LinearLayout buttonRow = activity.createHorizontalLayout();
            buttonRow.setGravity(16);
            View cancelButton = activity.createSecondaryButton("取消");
            View submitButton = activity.createPrimaryButton("提交反馈");
            buttonRow.addView(cancelButton, new LinearLayout.LayoutParams(0, activity.dp(46), 1.0F));
            LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(0, activity.dp(46), 1.0F);
            submitParams.setMargins(activity.dp(10), 0, 0, 0);
            buttonRow.addView(submitButton, submitParams);
            panel.addView(buttonRow, MainActivity.marginParams(0, activity.dp(16), 0));
            AlertDialog dialog = (new AlertDialog.Builder(activity)).setView(panel).create();
            cancelButton.setOnClickListener(new DismissClickListener(dialog, 2));
            // ActionClickListener5 is given all three fields and the dialog.
            submitButton.setOnClickListener(new ActionClickListener5(activity, titleInput, detailInput, contactInput, dialog, 2));
            dialog.show();
         } else {
            activity.startActivity(BusinessToolsActivity.createIntent(activity, "profile"));
         }
         break;
      }
      // The dialog is dismissed before the task runs.
      case 5: {
         ((AlertDialog)this.target).dismiss();
         ((MainActivityTask)this.payload).run();
         break;
      }
      case 6: {
         V2AgentCenterActivity activity = (V2AgentCenterActivity)this.target;
         // The filter is stored before loadMembers, so the reload reads the new value.
         activity.selectedFilter = (String)this.payload;
         activity.loadMembers(false);
         break;
      }
      case 7: {
         V2AgentCenterActivity activity = (V2AgentCenterActivity)this.target;
         activity.showRealNameSection((LinearLayout)this.payload);
         break;
      }
      case 8: {
         GoldFixtureView fixtureView = (GoldFixtureView)this.target;
         Runnable originalAction = (Runnable)this.payload;
         // Three outcomes: in QA mode with a controller in the result phase the shared client
         // advances, otherwise a view still in the result phase advances itself to world, and in
         // any other phase the wrapped action runs.
         if (fixtureView.qaMode && fixtureView.controller != null && "result".equals(fixtureView.phase)) {
            ChestSession session = fixtureView.controller;
            GoldClient client;
            // The session lock only guards reading the current client and is released before the
            // client lock is taken, so the two are never held together; a session that is not
            // ready ignores the click.
            synchronized(session) {
               if (!session.isReady()) {
                  return;
               }

               client = session.current;
            }

            synchronized(client) {
               // Checked again under the client lock: a closed client, or one no longer in the
               // result state, ignores the click, so repeated taps move it once at most.
               if (client.closed || !"result".equals(client.state)) {
                  return;
               }

               client.state = "world";
               client.phaseDeadline = -1L;
            }

            // Runs after the lock is released, once the state change to world has been made.
            client.publishSnapshot();
         } else if ("result".equals(fixtureView.phase)) {
            fixtureView.phase = "world";
            fixtureView.refreshViews();
         } else {
            originalAction.run();
         }
         break;
      }
      case 9: {
         V2PointsActivity activity = (V2PointsActivity)this.target;
         // The first array element becomes the category before the records reload.
         activity.category = ((String[])this.payload)[0];
         activity.loadRecords(false);
         break;
      }
      case 10: {
         Consumer currentAction = (Consumer)this.target;
         currentAction.accept((String)this.payload);
         break;
      }
      case 11: {
         ImageView cropView = (ImageView)this.payload;
         V2PreviewActivity activity = (V2PreviewActivity)this.target;
         activity.backgroundExecutor.execute(new UiTask(activity, cropView, 11));
         break;
      }
      case 12: {
         EditText targetField = (EditText)this.target;
         // The selection is read before the transformation method changes and set again after it,
         // so the cursor stays put; a negative position means no selection and is skipped.
         int cursorStart = targetField.getSelectionStart();
         int cursorEnd = targetField.getSelectionEnd();
         ImageView visibilityToggle = (ImageView)this.payload;
         // Selected means the text is shown plainly: if it was selected the password mask comes
         // back, otherwise the mask is removed.
         boolean wasVisible = visibilityToggle.isSelected();
         boolean nowVisible = !wasVisible;
         targetField.setTransformationMethod(wasVisible ? PasswordTransformationMethod.getInstance() : null);
         if (cursorStart >= 0 && cursorEnd >= 0) {
            targetField.setSelection(cursorStart, cursorEnd);
         }

         visibilityToggle.setSelected(nowVisible);
         // Icon and description name the next action: after showing, a visibility-off icon and a
         // hide label; after hiding, a visibility icon and a show label.
         visibilityToggle.setImageResource(AppHelpers.mapMaterialIconToPhosphor(nowVisible ? R.drawable.ic_material_visibility_off : R.drawable.ic_material_visibility));
         visibilityToggle.setContentDescription(nowVisible ? "隐藏密码" : "显示密码");
         break;
      }
      default: {
         // Reached for any mode other than 0 to 12, negative values included; the request id of
         // the ReferrerChange is submitted with null and true.
         V2ReferralActivity activity = (V2ReferralActivity)this.target;
         activity.submitRequest(((ReferrerChange)this.payload).requestId, null, true);
      }
      }

   }
}
