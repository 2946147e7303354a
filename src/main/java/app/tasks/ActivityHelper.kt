package app.tasks

import android.app.Activity
import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController

/**
 * Immersive mode for every screen: when AppPrefs "ImmersiveModeEnabled" is on, the system bars are
 * hidden and come back only transiently on a swipe; otherwise they are shown.
 */
object ActivityHelper {

    @JvmStatic
    fun applyImmersiveMode(activity: Activity) {
        val immersive = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            .getBoolean("ImmersiveModeEnabled", false)
        val window = activity.window ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val controller = window.insetsController ?: return
            if (immersive) {
                controller.hide(WindowInsets.Type.systemBars())
                configureSystemBars(controller)
            } else {
                controller.show(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (immersive) {
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            } else {
                View.SYSTEM_UI_FLAG_VISIBLE
            }
        }
    }

    /** Hidden bars show again transiently by a swipe from the edge. */
    @JvmStatic
    fun configureSystemBars(controller: WindowInsetsController) {
        controller.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}
