/*
 * Resolves an invite code and shows the inviter's details, or shows a fallback line when that
 * fails. Argument order picks the mode. (activity, code, view) resolves through PartnerClient and
 * posts a TaskRunnable with the details to the UI thread. (activity, view, code) runs on that
 * thread to write the masked code with a note that the inviter is unconfirmed.
 */
package app.ui;

import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

import app.core.TaskRunnable;

public final class InviteLoader implements Runnable {

    public final V2PreviewActivity activity;
    public final TextView inviteView;
    public final String inviteCode;
    public final int mode;

    public InviteLoader(V2PreviewActivity context, TextView preview, String inviteCode) {
        mode = 1;
        activity = context;
        inviteView = preview;
        this.inviteCode = inviteCode;
    }

    public InviteLoader(V2PreviewActivity context, String inviteCode, TextView preview) {
        mode = 0;
        activity = context;
        this.inviteCode = inviteCode;
        inviteView = preview;
    }

    @Override
    public final void run() {
        String inviteCode;
        V2PreviewActivity context;
        TextView preview;
        switch (mode) {
            case 0:
            {
                preview = inviteView;
                inviteCode = this.inviteCode;
                context = activity;
                String[] labels = V2PreviewActivity.planLabels;
                try {
                    QrCodeDecoder details = PartnerClient.resolveInvitation(context.apiClient, inviteCode);
                    context.runOnUiThread(new TaskRunnable(context, details, preview, 11));
                } catch (Exception ignored) {
                    // Any failure becomes the fallback; the view-before-code constructor gives
                    // mode 1.
                    context.runOnUiThread(new InviteLoader(context, preview, inviteCode));
                }
                break;
            }
            default:
            {
                preview = inviteView;
                inviteCode = this.inviteCode;
                context = activity;
                // The page may have changed since the request was made, so the text is set only if
                // the register page is still current.
                if ("register".equals(context.currentPage)) {
                    preview.setText("邀请码：" + AuthPrefs.maskSecret(inviteCode) + "\n邀请人信息暂未确认，注册后以服务器记录为准。");
                }
                break;
            }
        }
    }
}
