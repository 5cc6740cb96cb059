/*
 * Handles one click whose meaning depends on mode: picking reference media, navigating to a page,
 * seeding the note input page, reporting an unavailable login method, or copying an invite code.
 * The value string is the media kind, page name, seed text, login method label or code, depending
 * on mode. Every branch acts on the shared V2PreviewActivity, and any mode above 7 behaves like
 * modes 3 and 5.
 */
package app.ui;

import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.MediaStore;
import android.view.View;

import cn.brarolix.app.v2.V2PreviewActivity;

@SuppressWarnings("deprecation")
public final class PreviewClickListener7 implements View.OnClickListener {
    public final int mode;
    public final String value;
    public final V2PreviewActivity activity;

    public PreviewClickListener7(V2PreviewActivity activity, String value, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.value = value;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                // A kind for which the current model allows zero references is refused with a
                // toast before any picker opens.
                if (activity.maxReferenceCount(value) == 0) {
                    activity.showToast("当前模型不支持此类参考素材");
                } else {
                    activity.pickingMediaKind = value;
                    Intent intent;
                    if ("image".equals(value)) {
                        intent = V2PreviewActivity.createPickImageIntent(activity.maxReferenceCount(value));
                    } else if ("video".equals(value)) {
                        int limit = activity.maxReferenceCount(value);
                        int sdk = Build.VERSION.SDK_INT;
                        // Android 13+ has the system photo picker
                        if (sdk >= 33) {
                            intent = new Intent("android.provider.action.PICK_IMAGES").setType("video/*");
                        } else {
                            intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI).setType("video/*");
                        }
                        // The picker's own maximum is set only for multi-selection and is capped
                        // at the system limit. Example: a limit of 20 with a system limit of 100
                        // gives 20.
                        if (sdk >= 33 && limit > 1) {
                            intent.putExtra("android.provider.extra.PICK_IMAGES_MAX", Math.min(limit, MediaStore.getPickImagesMaxLimit()));
                        }
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, limit > 1);
                    } else {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType(value + "/*");
                    }
                    // Applied after every branch, so this value replaces the one set for video. A
                    // limit of 1 gives single selection.
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, activity.maxReferenceCount(value) > 1);
                    try {
                        // 9103 is the request code the picker's result comes back with.
                        activity.startActivityForResult(intent, 9103);
                    } catch (ActivityNotFoundException error) {
                        activity.showToast("本机没有可用的相册，请安装或启用相册后重试");
                    }
                }
                return;
            }
            case 1: {
                activity.navigateTo(value);
                return;
            }
            case 2:
                // Modes 1 and 2 behave the same.
                activity.navigateTo(value);
                return;
            case 3:
                activity.creationSeed = value;
                activity.navigateTo("note_input");
                return;
            case 4: {
                activity.showToast(value + "登录未开放，请使用邮箱登录");
                return;
            }
            case 5:
                activity.creationSeed = value;
                activity.navigateTo("note_input");
                return;
            case 6: {
                ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("邀请码", value));
                activity.showToast("邀请码已复制");
                return;
            }
            case 7:
                // Unlike modes 3 and 5, this sets the page and rebuilds it directly instead of
                // going through navigateTo.
                activity.creationSeed = value;
                activity.currentPage = "note_input";
                activity.rebuildPage();
                return;
            default:
                activity.creationSeed = value;
                activity.navigateTo("note_input");
        }
    }
}
