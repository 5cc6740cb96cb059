/*
 * Handles a dialog's dismissal for one of two owners chosen by kind: kind 0 resumes a
 * GoldFixtureView's sweep animation, and any other kind clears the V2PreviewActivity's dialogOpen
 * flag.
 */
package app.ui;

import android.animation.Animator;
import android.content.DialogInterface;
import android.view.KeyEvent;

import cn.brarolix.app.v2.V2PreviewActivity;

public final class DismissCallback implements DialogInterface.OnDismissListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public DismissCallback(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (kind) {
            case 0: {
                GoldFixtureView view = (GoldFixtureView) target;
                Animator animator = view.sweepAnimator;
                // Only a paused animator on a view still attached to the window is resumed, so a
                // dismissal after detachment leaves it paused.
                if (animator != null && animator.isPaused() && view.isAttachedToWindow()) {
                    view.sweepAnimator.resume();
                }
                return;
            }
            default:
                ((V2PreviewActivity) target).dialogOpen = false;
                return;
        }
    }
}
