/*
 * Fallback actions for the QR scan screen, chosen by mode. Mode 1 closes the activity, while mode
 * 0 and any other mode each put their own camera-failure hint on hintView.
 */
package app.ui;

import cn.brarolix.app.v2.V2QrScanActivity;

public final class QrScanFallbackTask implements Runnable {
    public final V2QrScanActivity activity;
    public final int mode;

    public QrScanFallbackTask(V2QrScanActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                this.activity.hintView.setText("相机暂不可用，请返回手动输入邀请码。");
                break;
            case 1:
                this.activity.finish();
                break;
            default:
                this.activity.hintView.setText("相机预览启动失败，请返回手动输入邀请码。");
        }
    }
}
