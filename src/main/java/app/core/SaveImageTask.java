/*
 * Runs one of two jobs, chosen by mode. Mode 0 replaces the contents of activity.resultLayout with
 * a badge, the bitmap in a rounded image view and a row of two buttons, and the download button
 * hands the same bitmap to ActionClickListener3. Any other mode writes the bitmap as a PNG into
 * the shared image collection through MediaStore. It then posts CreationStudioTask mode 2 to the
 * UI thread, or reports the error through postError.
 */
package app.core;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import cn.brarolix.app.CreationStudioActivity;

public final class SaveImageTask implements Runnable {
    public final int mode;
    public final CreationStudioActivity activity;
    public final Bitmap bitmap;

    public SaveImageTask(CreationStudioActivity activity, Bitmap bitmap, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.bitmap = bitmap;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                activity.postStatus(null, false);
                activity.resultLayout.setVisibility(View.VISIBLE);
                // removeAllViews clears whatever the layout showed before, such as the progress
                // row that StatusUpdateTask mode 0 puts in the same layout.
                activity.resultLayout.removeAllViews();
                activity.resultLayout.addView(activity.createBadge("图片生成完成 · 已同步内容资产"));
                ImageView imageView = new ImageView(activity);
                imageView.setImageBitmap(bitmap);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setAdjustViewBounds(true);
                imageView.setBackground(activity.createRoundedBackground(0xFFFFFFFF, 20, CreationStudioActivity.strokeColor));
                activity.resultLayout.addView(imageView, activity.createParams(440, 14));
                Button save = activity.createPrimaryButton("下载到相册");
                save.setOnClickListener(new ActionClickListener3(activity, bitmap, 0));
                Button assets = activity.createSecondaryButton("查看内容资产");
                assets.setOnClickListener(new ActivityClickListener(activity, 1));
                activity.resultLayout.addView(activity.createButtonRow(assets, save), activity.createMargins(0, 14));
                break;
            }
            default: {
                try {
                    android.content.ContentValues values = new android.content.ContentValues();
                    values.put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "brarolix-ai-" + System.currentTimeMillis() + ".png");
                    values.put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // RELATIVE_PATH (Android 10 and later) places the file under Pictures/Brarolix.
                    values.put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/Brarolix");
                    android.net.Uri uri = activity.getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // insert returns null when it cannot create the row. Throwing here sends that
                    // case to the catch below like any other failure.
                    if (uri == null) {
                        throw new IllegalStateException("无法创建相册文件");
                    }
                    try (java.io.OutputStream stream = activity.getContentResolver().openOutputStream(uri)) {
                        // PNG is lossless, so compress ignores the quality value 100. A null
                        // stream or a false result counts as a failure.
                        if (stream == null || !bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IllegalStateException("图片保存失败");
                        }
                    }
                    activity.runOnUiThread(new CreationStudioTask(activity, 2));
                } catch (Exception error) {
                    activity.postError("保存图片失败", error);
                }
                break;
            }
        }
    }
}
