/*
 * Handles two button clicks on the preview activity, chosen by mode. Mode 0 opens a scrollable
 * login help dialog whose buttons either dismiss it or hand off to the switch to email-code login.
 * Any other mode starts a video request for the current draft on the network executor, after
 * clearing the previous video result and disabling the button.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.brarolix.app.R;
import cn.brarolix.app.v2.V2PreviewActivity;

import app.core.ActionClickListener2;
import app.core.DismissClickListener;

import org.json.JSONObject;

public final class PreviewClickListener3 implements View.OnClickListener {

    public final V2PreviewActivity activity;
    public final Button button;
    public final int mode;

    public PreviewClickListener3(V2PreviewActivity pageActivity, Button selectedButton, int clickMode) {
        mode = clickMode;
        activity = pageActivity;
        button = selectedButton;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
            {
                String[] labels = V2PreviewActivity.planLabels;
                V2PreviewActivity context = activity;
                // The dialog is built only while the activity is alive and still on the login
                // page, because a click can arrive after either has changed.
                if (context.isFinishing() || context.isDestroyed() || !"login".equals(context.currentPage)) return;
                Button anchor = button;
                // A detached anchor means the login view is no longer on screen; the anchor is
                // handed to the switch action later, so a detached one is never passed on.
                if (!anchor.isAttachedToWindow()) return;
                // The current content layout is captured now and passed to the switch action
                // together with the dialog and anchor.
                LinearLayout parent = context.contentLayout;
                LinearLayout container = UiStyles.createVerticalLayout(context);
                container.setPadding(UiStyles.dpToPx(context, 24), UiStyles.dpToPx(context, 24), UiStyles.dpToPx(context, 24), UiStyles.dpToPx(context, 24));
                container.setBackground(UiStyles.createCardBackground(context, 24));

                LinearLayout headerInner = UiStyles.createHorizontalLayout(context);
                headerInner.setGravity(Gravity.CENTER_VERTICAL);
                headerInner.addView(context.createIconView(R.drawable.ic_material_help, UiStyles.colorCoral),
                        context.sizedParams(24, 24));
                headerInner.addView(UiStyles.createTextView(context, "登录帮助", 20, UiStyles.colorInk, true),
                        context.createMarginParams(10, 0, 0, 0));
                container.addView(headerInner);

                TextView introText = UiStyles.createTextView(context,
                        "请使用可正常收信的真实邮箱，通过邮箱密码或邮箱验证码登录。", 13, UiStyles.colorSlate, false);
                container.addView(introText, context.createMarginParams(0, 16, 0, 0));

                TextView forgotTitle = UiStyles.createTextView(context, "忘记密码？", 14, UiStyles.colorInk, true);
                container.addView(forgotTitle, context.createMarginParams(0, 18, 0, 0));

                TextView forgotText = UiStyles.createTextView(context,
                        "可切换邮箱验证码登录。本页不会自动发送验证码，请切换后自行点击“发送验证码”。",
                        13, UiStyles.colorSlate, false);
                container.addView(forgotText, context.createMarginParams(0, 6, 0, 0));

                TextView noCodeTitle = UiStyles.createTextView(context, "收不到验证码？", 14, UiStyles.colorInk, true);
                container.addView(noCodeTitle, context.createMarginParams(0, 18, 0, 0));

                TextView noCodeText = UiStyles.createTextView(context,
                        "请核对邮箱地址，并检查垃圾邮件。验证码已过期或不正确，请重新获取后再试。请求过于频繁，请稍后再试。",
                        13, UiStyles.colorSlate, false);
                container.addView(noCodeText, context.createMarginParams(0, 6, 0, 0));

                TextView networkErrorText = UiStyles.createTextView(context,
                        "暂时无法连接登录服务，请检查网络后重试。", 13, UiStyles.colorSlate, false);
                container.addView(networkErrorText, context.createMarginParams(0, 14, 0, 0));

                Button switchButton = UiStyles.createPrimaryButton(context, "切换邮箱验证码");
                switchButton.setBackground(UiStyles.createPrimaryGradientBackground(context));
                switchButton.setMinimumHeight(UiStyles.dpToPx(context, 48));
                container.addView(switchButton, context.createMarginParams(0, 20, 0, 0));

                Button backButton = UiStyles.createSecondaryButton(context, "返回登录");
                backButton.setMinimumHeight(UiStyles.dpToPx(context, 48));
                container.addView(backButton, context.createMarginParams(0, 12, 0, 0));

                // The card sits in a ScrollView so the help text can scroll on short screens; -1
                // and -2 are MATCH_PARENT width and WRAP_CONTENT height.
                ScrollView scroller = new ScrollView(context);
                scroller.setFillViewport(false);
                scroller.addView(container, new FrameLayout.LayoutParams(-1, -2));
                AlertDialog helpDialog = new AlertDialog.Builder(context).setView(scroller).create();
                helpDialog.setCancelable(true);
                helpDialog.setCanceledOnTouchOutside(true);
                // Back uses the shared dismiss listener for this dialog, while switching is
                // handled by ActionClickListener2 with the dialog, captured layout and anchor.
                backButton.setOnClickListener(new DismissClickListener(helpDialog, 5));
                switchButton.setOnClickListener(new ActionClickListener2(context, helpDialog, parent, anchor));

                helpDialog.show();
                // Window settings are applied after show(). The transparent background lets the
                // card's own rounded background show, the decor padding keeps a 24 dp margin, and
                // the width matches the parent while the height wraps.
                if (helpDialog.getWindow() != null) {
                    helpDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                    helpDialog.getWindow().getDecorView().setPadding(
                            UiStyles.dpToPx(context, 24), UiStyles.dpToPx(context, 24),
                            UiStyles.dpToPx(context, 24), UiStyles.dpToPx(context, 24));
                    helpDialog.getWindow().setLayout(-1, -2);
                }
                break;
            }
            default:
            {
                V2PreviewActivity context = activity;
                Button videoButton = button;
                // dirty acts as the in-flight guard. It is set below before the request starts, so
                // repeated taps do nothing until something clears it. Without a draft there is
                // nothing to send.
                if (context.dirty || context.draftJson == null) return;
                // Without an access token, no request is made and no state changes.
                String apiKey = context.requireAccessToken();
                if (apiKey == null) return;
                JSONObject draft = context.draftJson;
                String source = context.draftAccountKey;
                // A new event bus session is opened with the access token and passed to the task
                // as jobs.
                JobTracker jobs = context.eventBus.newSession(apiKey);
                // Each request gets the next id, so 4 becomes 5, and the task receives that id
                // along with the button.
                long requestId = context.videoRequestId + 1L;
                context.videoRequestId = requestId;
                // Earlier video results are cleared, so none of the previous request's URL, record
                // id or flag remains.
                context.resultVideoUrl = "";
                context.videoRecordId = "";
                context.hasVideoRecord = false;
                context.dirty = true;
                // The button is disabled on the click thread before the work is queued.
                videoButton.setEnabled(false);
                context.networkExecutor.execute(new V2ActionTask(context, jobs, source, apiKey, draft, requestId, videoButton));
                break;
            }
        }
    }
}
