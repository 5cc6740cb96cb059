/*
 * Applies the loaded state of a preview record to its views on the thread that runs it. It does so
 * only while activity.isCurrentRender still matches the container, record id and key captured at
 * construction. A result for a render that has since been replaced is silently dropped.
 */
package app.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.brarolix.app.v2.V2PreviewActivity;

/** 主线程：仍是当前渲染时显示面板与按钮，功能未开放时给出提示，并设置缩略图 */
public final class FeatureStateUpdater implements Runnable {
    public final V2PreviewActivity activity;
    public final LinearLayout container;

    public final long recordId;


    public final String recordKey;

    public final LinearLayout panel;
    public final Button primaryButton;
    public final Button secondaryButton;

    public final TextView messageView;

    public final ImageView imageView;
    public final Bitmap thumbnail;
    public final boolean featureEnabled;

    public FeatureStateUpdater(V2PreviewActivity activity2, LinearLayout container2, long recordId2, String recordKey2, LinearLayout panel2, Button primaryButton2, boolean featureEnabled2, Button secondaryButton2, TextView messageView2, Bitmap thumbnail2, ImageView imageView2) {
        activity = activity2;
        container = container2;
        recordId = recordId2;
        recordKey = recordKey2;
        panel = panel2;
        primaryButton = primaryButton2;
        featureEnabled = featureEnabled2;
        secondaryButton = secondaryButton2;
        messageView = messageView2;
        thumbnail = thumbnail2;
        imageView = imageView2;
    }

    @Override
    public void run() {
        if (activity.isCurrentRender(container, recordId, recordKey)) {
            panel.setVisibility(View.VISIBLE);
            // When the feature is off, the primary button is GONE and takes no space; the
            // secondary button is shown either way.
            primaryButton.setVisibility(featureEnabled ? View.VISIBLE : View.GONE);
            secondaryButton.setVisibility(View.VISIBLE);
            if (!featureEnabled) {
                messageView.setText("功能暂未开放");
            }
            // A null thumbnail leaves whatever the image view already shows.
            if (thumbnail != null) {
                imageView.setImageBitmap(thumbnail);
            }
        }
    }
}
