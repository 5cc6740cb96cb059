/*
 * Runs one small deferred action picked by the action code, casting target to the type that code
 * expects. Code 0 counts down a service's active tasks, codes 1 and 3 reload an activity only
 * while a state flag allows it, code 2 disconnects an HTTP connection, and codes 4 and 5 put a
 * fixed hint on a camera screen.
 */
package app.core;

import app.ui.CameraStateCallback;
import app.ui.CameraSessionCallback;

import cn.brarolix.app.GalleryTransferService;
import cn.brarolix.app.v2.V2AgentCenterActivity;
import cn.brarolix.app.v2.V2InvitationActivity;

import java.net.HttpURLConnection;

public final class ActionRunnable implements Runnable {
    public final int action;
    public final Object target;

    public ActionRunnable(int action, Object target) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                GalleryTransferService svc = (GalleryTransferService) target;
                // The shared counter is decremented first, and the service stops itself with its
                // last start id only when the counter reaches zero. With a count of 3, the third
                // run stops it.
                if (--svc.activeTaskCount == 0) {
                    svc.stopSelfResult(svc.lastStartId);
                    return;
                }
                return;
            case 1:
                V2AgentCenterActivity act = (V2AgentCenterActivity) target;
                // Once the activity is flagged destroyed, a late run does nothing.
                if (act.destroyed) return;
                act.reload();
                return;
            case 2:
                ((HttpURLConnection) target).disconnect();
                return;
            case 3:
                V2InvitationActivity inv = (V2InvitationActivity) target;
                // Reloads only while the activity is flagged resumed; otherwise the run is a
                // no-op.
                if (inv.resumed) inv.reload();
                return;
            case 4:
                ((CameraStateCallback) target).activity.hintView.setText("\u76f8\u673a\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u624b\u52a8\u8f93\u5165\u9080\u8bf7\u7801\u3002");
                return;
            case 5:
            // Any code outside 0 to 4 falls into this branch along with 5, so target must then be
            // a CameraSessionCallback, or the cast throws ClassCastException.
            default:
                ((CameraSessionCallback) target).activity.hintView.setText("\u76f8\u673a\u9884\u89c8\u542f\u52a8\u5931\u8d25\uff0c\u8bf7\u8fd4\u56de\u624b\u52a8\u8f93\u5165\u9080\u8bf7\u7801\u3002");
                return;
        }
    }
}
