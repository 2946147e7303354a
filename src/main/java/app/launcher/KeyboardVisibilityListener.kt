/*
 * Runs on every global layout pass and judges whether the on-screen keyboard is open by comparing
 * the view's height with the bottom of the visible window area. While the keyboard is open, the
 * navigation bar is shown and the status bar hidden; otherwise the activity returns to immersive
 * mode.
 */
package app.launcher

import android.graphics.Rect
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowInsets
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

internal class KeyboardVisibilityListener(
    private val view: View,
    private val activity: AppListActivity
) : ViewTreeObserver.OnGlobalLayoutListener {

    override fun onGlobalLayout() {
        val isActive = AppListActivity.isActive
        val r = Rect()
        view.getWindowVisibleDisplayFrame(r)
        val screenHeight = view.height
        val keypadHeight = screenHeight - r.bottom
        // The threshold is 5% of the view height: for a 2000 px view, a gap over 100 px counts as
        // the keyboard.
        if (keypadHeight > screenHeight * 0.05) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val i = activity.window.insetsController
                i?.show(WindowInsets.Type.navigationBars())
                i?.hide(WindowInsets.Type.statusBars())
            } else {
                @Suppress("DEPRECATION")
                activity.window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_FULLSCREEN
            }
        } else {
            ActivityHelper.applyImmersiveMode(activity)
        }
    }
}
