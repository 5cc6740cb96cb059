package app.ui;

import android.view.View;

import app.core.LinkScanner;
import cn.brarolix.app.v2.V2PreviewActivity;

/**
 * Click actions of the preview pages: open the video or image input page, save the generated
 * result, or go to the asset list.
 */
public final class PreviewClickListener2 implements View.OnClickListener {

    public final int action;
    public final V2PreviewActivity activity;
    public final boolean video;

    public PreviewClickListener2(V2PreviewActivity activity, boolean video, int action) {
        this.action = action;
        this.activity = activity;
        this.video = video;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0:
                // Action 0 opens the input page for the current media type.
                activity.navigateTo(video ? "video_input" : "image_input");
                break;
            case 1:
                if (video) {
                    // An IllegalArgumentException means there is no usable video asset record, so
                    // the user is sent to the asset list.
                    try {
                        activity.saveToAlbum(
                                "笔笔爆视频",
                                "video",
                                LinkScanner.assetDownloadPath(activity.videoRecordId),
                                null);
                    } catch (IllegalArgumentException ignored) {
                        activity.showMessage("未获得有效视频资产记录，请在内容资产中刷新确认后下载");
                        activity.navigateTo("assets");
                    }
                } else if (activity.resultBitmap != null) {
                    activity.saveImage(
                            "笔笔爆-" + System.currentTimeMillis(),
                            "image",
                            null,
                            activity.resultBitmap,
                            null);
                } else activity.showMessage("请先生成真实图片");
                break;
            default:
                // The notice depends on hasVideoRecord for video and loading for images. Navigation to
                // assets happens either way.
                if (video ? !activity.hasVideoRecord : !activity.loading) {
                    activity.showMessage("未获得资产保存确认，请在资产列表核对后重试");
                }
                activity.navigateTo("assets");
                break;
        }
    }

}
