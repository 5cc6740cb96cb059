/*
 * Submit-button handler for the invitation screen: it parses the typed code or link, shows an
 * error text when parsing yields null, asks for confirmation in a dialog before binding an unbound
 * account, and submits straight away when the account is already bound.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import cn.brarolix.app.v2.V2InvitationActivity;

public final class InvitationClickListener2 implements View.OnClickListener {

    public final V2InvitationActivity activity;

    public final EditText codeInput;

    public final TextView statusLabel;

    public final boolean isBound;

    public final Button submitButton;

    public InvitationClickListener2(V2InvitationActivity activity, EditText codeInput, TextView statusLabel, boolean isBound, Button submitButton) {
        this.activity = activity;
        this.codeInput = codeInput;
        this.statusLabel = statusLabel;
        this.isBound = isBound;
        this.submitButton = submitButton;
    }

    @Override
    public final void onClick(View view) {
        String code = AuthPrefs.parseInviteCode(codeInput.getText().toString());
        if (code == null) {
            statusLabel.setText("请填写有效邀请码，或以 https 开头的 Sampleapp 邀请链接。");
        } else {
            // The dialog's positive button goes through DialogClickListener2 mode 0, which makes
            // the same submitBinding call as the bound branch.
            if (!this.isBound) {
                (new AlertDialog.Builder(activity)).setTitle("确认推荐人").setMessage("将使用邀请码 " + code + " 绑定当前账号。已有归属如需更换，请在“我的推荐”提交申请。").setNegativeButton("取消", null).setPositiveButton("确认绑定", new DialogClickListener2(activity, code, codeInput, submitButton, statusLabel)).show();
            } else {
                activity.submitBinding(code, codeInput, submitButton);
            }
        }
    }
}
