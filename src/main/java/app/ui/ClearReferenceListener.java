/*
 * Long-pressing the clear button asks the user to confirm clearing all reference materials of one
 * media type. Confirming hands the activity, the media type and action code 6 to
 * DialogActionListener.
 */
package app.ui;

import android.app.AlertDialog;
import android.view.View;

import app.core.DialogActionListener;
import cn.brarolix.app.v2.V2PreviewActivity;

public final class ClearReferenceListener implements View.OnLongClickListener {
    public final V2PreviewActivity activity;
    public final String mediaType;

    public ClearReferenceListener(V2PreviewActivity activity, String mediaType) {
        this.activity = activity;
        this.mediaType = mediaType;
    }

    @Override
    public final boolean onLongClick(View clearButton) {
        // Any type other than "image" or "video", null included, gets the audio label.
        String positiveText = "image".equals(mediaType) ? "全部参考图片"
                : "video".equals(mediaType) ? "全部参考视频" : "全部参考音频";
        (new AlertDialog.Builder(activity)).setTitle("清空参考素材").setMessage("要清空" + positiveText + "吗？").setPositiveButton("清空", new DialogActionListener(activity, mediaType, 6)).setNegativeButton("取消", null).show();
        return true;
    }
}
