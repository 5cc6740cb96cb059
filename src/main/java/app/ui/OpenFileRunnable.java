/*
 * Completes a request to open a downloaded file in V2PreviewActivity. It first asks isValidRequest
 * whether the container, asset id and path still match, and stops silently if not. It then
 * re-enables the button. Next it either explains that the file can't be opened or sends a VIEW
 * intent built from the uri and MIME type. If no app can view the file it shows a dialog, and
 * other runtime failures show a short message.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class OpenFileRunnable implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout container;
    public final long assetId;
    public final String path;
    public final Button button;
    public final boolean canOpen;
    public final String uri;
    public final String mimeType;

    public OpenFileRunnable(V2PreviewActivity activity, LinearLayout container, long assetId, String path, Button button, boolean canOpen, String uri, String mimeType) {
        this.activity = activity;
        this.container = container;
        this.assetId = assetId;
        this.path = path;
        this.button = button;
        this.canOpen = canOpen;
        this.uri = uri;
        this.mimeType = mimeType;
    }

    @Override
    public final void run() {
        // A request that no longer matches returns before the button is touched, so only a
        // matching request re-enables it.
        if (!activity.isValidRequest(container, assetId, path)) {
            return;
        }

        // The button is re-enabled before either outcome, so it is usable again whether the file
        // opens, can't be opened, or the launch fails.
        button.setEnabled(true);
        if (!canOpen) {
            new AlertDialog.Builder(activity)
                    .setTitle("文件暂时无法打开")
                    .setMessage("文件可能已删除、移动或访问权限已失效。下载记录仍保留，你可以从资产重新下载。")
                    .setPositiveButton("知道了", null)
                    .show();
            return;
        }

        try {
            Intent intent = new Intent("android.intent.action.VIEW")
                    .setDataAndType(Uri.parse(uri), mimeType);
            intent.addFlags(1);
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            new AlertDialog.Builder(activity)
                    .setTitle("需要文件查看应用")
                    .setMessage("文件已保存，但本机没有支持此格式的查看应用。可在系统文件管理器中查看。")
                    .setPositiveButton("知道了", null)
                    .show();
        } catch (RuntimeException e) {
            // Covers any other runtime failure from building or starting the intent, such as a
            // SecurityException from startActivity.
            activity.showMessage("无法打开文件，请从系统文件管理器查看或重新下载");
        }
    }
}
