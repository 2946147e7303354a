/*
 * Tracks one visibility animation of a view. onAnimationStart clears the canceled flag, and
 * onAnimationCancel sets it after letting the view handle the cancel. onAnimationEnd applies the
 * target visibility only when the run was not canceled.
 */
package app.fab;

import animation.FabAnimationListener;

import android.view.View;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import widget.VisibilityAnimatedView;

/**
 * Listener that handles the callbacks of a view's visibility animation.
 */
public final class FabAnimationHandler implements FabAnimationListener {
    public final View fab;
    public boolean canceled = false;
    /**
     * Visibility applied at the end of a run that was not canceled; it starts as VISIBLE and
     * nothing in this class changes it.
     */
    public int visibility = FloatingActionButton.VISIBLE;

    public FabAnimationHandler(FloatingActionButton fab) {
        this.fab = fab;
    }

    public FabAnimationHandler(VisibilityAnimatedView fab) {
        this.fab = fab;
    }

    @Override
    public void onAnimationEnd() {
        if(!canceled) {
            var animatedView = (VisibilityAnimatedView) fab;
            animatedView.currentAnimator = null;
            VisibilityAnimatedView.applyVisibility(animatedView, visibility);
        }
    }

    @Override
    public void onAnimationStart() {
        canceled = false;
    }

    @Override
    public void onAnimationCancel() {
        var animatedView = (VisibilityAnimatedView) fab;
        VisibilityAnimatedView.onAnimationCancelled(animatedView);
        // The flag is set so that a later onAnimationEnd for this run skips applying the
        // visibility.
        canceled = true;
    }

}
