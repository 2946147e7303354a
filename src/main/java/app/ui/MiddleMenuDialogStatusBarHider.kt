/*
 * Hides the status bar over an AlertDialog once it is on screen and colours its message with the
 * host activity's inputTextColor. The constructor captures the dialog and MiddleMenuActivity, and
 * onShow then works on that captured dialog's window and views. ClearAppDialogFragment,
 * DeleteAllAppsDialogFragment, IconAppClearDialogFragment and AppTimerDurationDialogFragment each
 * pass variant 0 and attach it with setOnShowListener before the dialog appears, so the window
 * exists when onShow runs.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView

import app.tasks.ActivityHelper

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

/**
 * Show listener that hides the status bar over an AlertDialog and recolours its message text.
 * Every variant does the same thing.
 */
internal class MiddleMenuDialogStatusBarHider(
    private val dialog: AlertDialog,
    private val activity: MiddleMenuActivity,
    private val variant: Int,
) : DialogInterface.OnShowListener {
        /**
         * The parameter is ignored. The constructor's AlertDialog is used because window and
         * findViewById are not on DialogInterface.
         */
        override fun onShow(dialog: DialogInterface) {
            // Every Int reaches a branch: 0 to 4 match exactly, and negatives or values above 4
            // fall to else, with the same result.
            when (variant) {
                0 -> {
                    val window = this.dialog.window
                    // Android 11 and later go through the insets controller. Older versions use
                    // the deprecated fullscreen window flag.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        // Only the status bar type is hidden here, and this call leaves the
                        // navigation bar alone.
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        // Both controller calls are skipped if the dialog has no window or the
                        // window has no controller.
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        // setFlags(value, mask) with value equal to mask turns on just the
                        // FULLSCREEN bit and keeps all other window flags. An API 29 device takes
                        // this path, while API 30 and later take the controller path.
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // The message view exists only when the dialog was built with a message.
                    // Otherwise the colour is skipped.
                    this.dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
                // Variant 1 repeats variant 0 step for step.
                1 -> {
                    val window = this.dialog.window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        // configureSystemBars receives the same controller that just hid the
                        // status bar.
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // The colour is resolved from the activity's theme each time the dialog is
                    // shown.
                    this.dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
                // Variant 2 repeats variant 0 step for step.
                2 -> {
                    val window = this.dialog.window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        // The second controller lookup again guards against a null window or
                        // controller.
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // Same null-safe colouring as the other branches.
                    this.dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
                // Variant 3 repeats variant 0 step for step.
                3 -> {
                    val window = this.dialog.window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        // The deprecation warning is silenced only for the pre-API 30 flag call.
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // Same null-safe colouring as the other branches.
                    this.dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
                // Variant 4 repeats variant 0 step for step.
                4 -> {
                    val window = this.dialog.window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        // Same pre-API 30 fullscreen flag as the other branches.
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // Same null-safe colouring as the other branches.
                    this.dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
                else -> {
                    // Any other variant does the same steps again.
                    val window = this.dialog.window
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        window?.insetsController?.hide(WindowInsets.Type.statusBars())
                        window?.insetsController?.let { ActivityHelper.configureSystemBars(it) }
                    } else {
                        @Suppress("DEPRECATION")
                        window?.setFlags(
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FULLSCREEN
                        )
                    }
                    // The lookup is stored in a local first, and a null result still skips the
                    // colouring.
                    val message = this.dialog.findViewById<TextView>(android.R.id.message)
                    message?.setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                }
            }
        }
    }
