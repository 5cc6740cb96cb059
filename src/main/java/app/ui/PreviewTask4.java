/*
 * A single class covers both halves of a reference upload. The five-argument form runs mode 2: it
 * calls uploadReferenceAsset, then passes a new instance to runOnUiThread carrying either the
 * returned text in mode 0 or an error message in mode 1.
 */
package app.ui;

import android.net.Uri;

import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * 资料上传任务：mode 2 在后台上传，再回到主线程以 mode 0（成功结果）或 mode 1（错误说明）更新上传结果。
 */
public final class PreviewTask4 implements Runnable {
    public final int mode;
    public final V2PreviewActivity activity;
    public final Uri uri;

    public final String name;
    public final String statusText;
    public final long size;

    public PreviewTask4(V2PreviewActivity activity, Uri uri, String name, long size, String statusText, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.uri = uri;
        this.name = name;
        this.size = size;
        this.statusText = statusText;
    }

    /**
     * Argument order differs from the six-argument constructor: here statusText comes before size.
     */
    public PreviewTask4(V2PreviewActivity activity, Uri uri, String name, String statusText, long size) {
        mode = 2;
        this.activity = activity;
        this.uri = uri;
        this.name = name;
        this.statusText = statusText;
        this.size = size;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0 -> activity.updateUploadResult(uri, name, size, statusText, null);
            /** 上传失败：用错误说明更新该资料。 */
            case 1 -> activity.updateUploadResult(uri, name, size, null, statusText);
            // Any mode other than 0 or 1 uploads, not only 2.
            default -> {
                    try {
                        // statusText is input to the upload; the returned string becomes the
                        // success text shown in mode 0.
                        String result = activity.uploadReferenceAsset(uri, name, statusText);
                        activity.runOnUiThread(new PreviewTask4(activity, uri, name, size, result, 0));
                    } catch (Exception failure) {
                        String message = V2PreviewActivity.errorMessageOf(failure);
                        activity.runOnUiThread(new PreviewTask4(activity, uri, name, size, message, 1));
                    }}
        }
    }

}
