/*
 * Copies each animation frame's value into a GoldFixtureView's progress field and redraws its box
 * view.
 */
package app.ui;

import android.animation.ValueAnimator;

public final class ProgressAnimationListener implements ValueAnimator.AnimatorUpdateListener {

    public final GoldFixtureView owner;

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        owner.getClass();
        // The cast assumes the animator produces Float values. An animator built for other value
        // types would throw here.
        float progress = ((Float)valueAnimator.getAnimatedValue()).floatValue();
        owner.animProgress = progress;
        owner.boxView.invalidate();
    }

    public ProgressAnimationListener(GoldFixtureView view) {
        
        this.owner = view;
    }
}
