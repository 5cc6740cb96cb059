/*
 * Dispatches clicks on the cover screen to one of four behaviours chosen by the integer given at
 * construction: closing the activity, stepping the style window, saving the cover to the album, or
 * copying post text and opening an external app to publish. Every branch reads and writes the
 * activity's fields directly (saving, styleOffset, savedIdentity, statusText, publishButton). The
 * style, save and publish branches do nothing while a save is running, and the save and publish
 * branches also do nothing unless isSessionValid holds.
 */
package app.ui;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;

import cn.brarolix.app.v2.NoteCoverActivity;

public final class ExchangeClickListener implements View.OnClickListener {
    public final NoteCoverActivity activity;
    public final int action;

    public ExchangeClickListener(NoteCoverActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0:
                activity.finish();
                break;
            case 1:
                if (!activity.saving) {
                    // The offset advances by 4 and wraps at styles.length(). For example, with a
                    // length of 10 it goes 0, 4, 8, 2. refreshOptions must follow so the shown
                    // options match the new offset.
                    activity.styleOffset = (activity.styleOffset + 4) % activity.styles.length();
                    activity.refreshOptions();
                }
                break;
            case 2:
                if (activity.isSessionValid() && !activity.saving) {
                    // From API 29 onward no write permission is checked. At 28 or below, a
                    // checkSelfPermission result of 0 (granted) saves at once, and otherwise the
                    // permission is requested. Request code 9450 lets the permission result
                    // callback recognise this request.
                    if (Build.VERSION.SDK_INT > 28 || activity.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == 0) {
                        activity.saveCoverToAlbum();
                    } else {
                        activity.requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 9450);
                    }
                }
                break;
            default:
                if (activity.isSessionValid()) {
                    if (!activity.saving) {
                        String currentIdentity = activity.currentIdentity();
                        String savedIdentity = activity.savedIdentity;
                        // Publishing goes ahead only while the saved image is still readable and
                        // the identity recorded at save time matches the current one. A null
                        // current identity counts as a mismatch.
                        if (activity.isSavedUriReadable() && currentIdentity != null && currentIdentity.equals(savedIdentity)) {
                            ClipboardManager clipboard = (ClipboardManager) activity.getSystemService("clipboard");
                            if (clipboard == null) {
                                activity.statusText.setText("未能复制文案，请重试");
                            } else {
                                try {
                                    clipboard.setPrimaryClip(ClipData.newPlainText("小红书笔记", AppHelpers.buildPostText(activity.title, activity.body, activity.tags)));
                                } catch (Exception clipboardFailure) {
                                    activity.statusText.setText("文案复制失败，请重试");
                                    break;
                                }
                                try {
                                    // The code first tries a deep link restricted to that package.
                                    // If no activity handles it, it falls back to the package's
                                    // launch intent, and if that is null too, it shows a dialog
                                    // saying the text is copied.
                                    activity.startActivity(new Intent("android.intent.action.VIEW", Uri.parse("xhsdiscover://post")).setPackage("com.xingin.xhs"));
                                    activity.statusText.setText("文案已复制，请在小红书选择封面并粘贴后发布");
                                } catch (ActivityNotFoundException xhsUnavailable) {
                                    Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage("com.xingin.xhs");
                                    if (launchIntent != null) {
                                        activity.startActivity(launchIntent);
                                        activity.statusText.setText("文案已复制，请在小红书点击发布，选择封面并粘贴");
                                    } else {
                                        new AlertDialog.Builder(activity)
                                            .setTitle("文案已复制")
                                            .setMessage("未找到可打开的小红书。封面已在相册，请安装小红书后手动打开并粘贴发布。")
                                            .setPositiveButton("知道了", null)
                                            .show();
                                    }
                                }
                            }
                        } else {
                            // Disabling publish on a mismatch forces a new save before the user
                            // can try again.
                            activity.publishButton.setEnabled(false);
                            activity.statusText.setText("当前封面尚未保存或已被删除，请重新下载");
                        }
                    }
                }
                break;
        }
    }
}
