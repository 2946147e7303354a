package app.ui

import android.view.View
import android.view.animation.Animation
import android.widget.ImageView

/**
 * Hides the given view once its animation ends. The mode value is not read anywhere in this
 * listener.
 */
class HideOnAnimationEndListener(



    private val view: ImageView,
    private val mode: Int

) : Animation.AnimationListener {

    override fun onAnimationStart(animation: Animation) {
        // No need to implement
    }

    override fun onAnimationEnd(animation: Animation) {
        // Hide the view once the animation has completed
        view.visibility = View.INVISIBLE
    }

    override fun onAnimationRepeat(animation: Animation) {
        // No need to implement
    }
}
