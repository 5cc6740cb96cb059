/*
 * Chains two dialog clicks. The first click checks the update and, only if every check passes,
 * shows a confirmation dialog whose positive button is another instance with action 1. Nothing is
 * installed here: the URL is handed to an external browsable activity.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import app.core.FeedItem;
import app.core.MediaUtils;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Action 0 asks for confirmation before downloading. Any other action opens item.apkUrl in a
 * browser.
 */
public final class UpdateDialogListener implements DialogInterface.OnClickListener {
    public final V2PreviewActivity activity;
    public final FeedItem update;
    public final int action;

    public UpdateDialogListener(V2PreviewActivity activity, FeedItem update, int action) {
        this.activity = activity;
        this.update = update;
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        V2PreviewActivity owner = activity;
        FeedItem item = update;
        switch (action) {
            case 0 -> {
                Log.d("BrarolixUpdate", "update dialog action: download version=" + item.versionName);
                // Returns silently, with no dialog, when the app runs under a different package
                // name.
                if (!"cn.brarolix.app".equals(owner.getPackageName())) return;
                // checkRelease must return exactly 1 and the URL must pass isValidApkUrl for this
                // version. If either check fails, the click also ends silently.
                if (MediaUtils.checkRelease(item, owner.getPackageName(), Build.VERSION.SDK_INT)
                        != 1 || !MediaUtils.isValidApkUrl(item.apkUrl, item.versionName, item.versionCode)) return;
                new AlertDialog.Builder(owner).setTitle("前往官方下载")
                        .setMessage("将打开官方 HTTPS 下载地址。安装由系统确认，不会静默安装。")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("打开下载", new UpdateDialogListener(owner, item, 1)).show();
            }
            default -> {
                try {
                    Intent browser = new Intent(Intent.ACTION_VIEW, Uri.parse(item.apkUrl));
                    // Limits resolution to activities that accept browsable links.
                    browser.addCategory(Intent.CATEGORY_BROWSABLE);
                    owner.startActivity(browser);
                } catch (ActivityNotFoundException error) {
                    owner.showMessage("未找到浏览器，请稍后重试");
                }
            }
        }
    }
}
