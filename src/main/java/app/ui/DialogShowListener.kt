/*
 * Adjusts an AlertDialog's window and message text at the moment it is shown, so the dialog
 * matches the themed activity that opened it. Every value of kind, including any outside 0–8, runs
 * the same three steps. It hides the status bar through whichever API the running Android version
 * supports, hands the insets controller to ActivityHelper.configureSystemBars on newer versions,
 * and recolors the message text from the activity theme. The dialog passed in must be the one this
 * listener is registered on, because the listener reads its window and views directly instead of
 * using the onShow argument.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import app.tasks.ActivityHelper

/**
 * kind only selects a when branch. Since all branches are identical, callers may pass any number;
 * MainClickListener passes 6 for its options-unavailable dialog.
 */
class DialogShowListener(
    private val dialog: AlertDialog,
    private val activity: BaseThemedActivity,
    private val kind: Int
) : DialogInterface.OnShowListener {

    /**
     * Runs once the dialog is being shown, when its window and content views exist, so the message
     * TextView can be looked up here.
     */
    override fun onShow(dialogInterface: DialogInterface?) {
        when (kind) {
            0 -> run {
                // window is nullable; with the safe calls below, a missing window skips the
                // status-bar changes without throwing.
                val w = dialog.window
                // Build.VERSION_CODES.R is API 30, the first level that has
                // Window.insetsController; older devices take the deprecated flag path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    // Only the status bars are hidden here; anything further done with the
                    // controller happens inside ActivityHelper.configureSystemBars.
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    // setFlags(flags, mask) with the same value for both changes only the
                    // FLAG_FULLSCREEN bit and leaves every other window flag as it was.
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                // android.R.id.message is the TextView that AlertDialog fills from setMessage; a
                // dialog without a message yields null, so no color is set. The color comes from
                // resolving the colorOnSurfaceMedium attribute against the activity theme.
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            1 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            2 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            3 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            4 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            5 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            // Trace for kind 6 on an API 30 device: the window is present, status bars are hidden,
            // the controller is configured and the message text gets the resolved theme color. On
            // API 29 the same dialog gets FLAG_FULLSCREEN instead.
            6 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            7 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            8 -> run {
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
            else -> {
                // Kinds above 8 or below 0 are not rejected; they get the same treatment as every
                // listed kind.
                val w = dialog.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller = w?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION") run { w?.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN) }
                }
                dialog.findViewById<TextView?>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.colorOnSurfaceMedium))
            }
        }
    }
}
