/*
 * Styles an AlertDialog at the moment it appears so it matches a full-screen activity. The
 * listener keeps its own reference to the dialog and works on that field rather than on the
 * interface passed to onShow, so both must be the same dialog. Each call hides the status bar,
 * through the window insets controller on Android 11 and later or through the full-screen window
 * flag before that, then tints the standard message TextView with the activity's theme color. The
 * mode picks a branch, but every branch, including the fallback, carries out these same steps.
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
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

// Hides the status bar of the shown dialog and tints its message text with a theme color.
class FullScreenDialogListener(
    val dialog: AlertDialog,
    val activity: PreferencesFunctionalityActivity,
    val mode: Int
) : DialogInterface.OnShowListener {
    /**
     * Runs once the dialog's views exist, which is why the message TextView can be found here and
     * not right after the dialog is created. It returns nothing, and a missing window, controller
     * or message view is skipped through null-safe calls rather than raising an error.
     */
    override fun onShow(shownDialog: DialogInterface) {
        // Any integer is accepted: 1 to 14 have named branches and every other value, such as 0 or
        // a negative number, falls to the else branch, so an unknown mode still gets the
        // full-screen styling.
        when (mode) {
            // VERSION_CODES.R is API 30, where WindowInsetsController took over from the
            // full-screen flag; an API 30 device takes this path and an API 29 device takes the
            // flag path.
            1 -> {                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // window is null only when the dialog has no window attached; then controller
                    // is null as well and both calls below do nothing.
                    val window = dialog.window
                    val controller = window?.insetsController
                    // Only the status bar type is passed, so the navigation bar is not part of
                    // this hide call.
                    controller?.hide(WindowInsets.Type.statusBars())
                    // Runs after the hide, on the same controller, so whatever
                    // ActivityHelper.configureSystemBars sets is applied to a window whose status
                    // bar is already hidden.
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    // Passing FLAG_FULLSCREEN as both value and mask sets that one bit and leaves
                    // every other window flag as it was.
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // android.R.id.message is the TextView AlertDialog uses for setMessage text; with
                // no message set the lookup returns null and nothing is tinted. The color comes
                // from resolving the R.attr.themeColor attribute through the activity.
                dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 2 runs the same steps; the mode only chooses a branch and carries no data of
            // its own.
            2 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // The view is looked up again on every show, so a dialog that is dismissed and
                // shown again is tinted again.
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 3 hides the status bar and tints the message exactly as the branches above.
            3 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    // Hiding through the controller takes effect for this dialog window only; the
                    // activity's own window is not touched here.
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    // Before API 30 the flag path is the only one taken, so configureSystemBars is
                    // never called on those devices.
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 4 follows the same steps; its flag call carries a deprecation suppression.
            4 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    // The annotation only silences a deprecation warning and changes nothing at
                    // run time; the call behaves the same as in branches without it.
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 5 repeats the mode 4 steps, suppression included.
            5 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 6 repeats the mode 4 steps, suppression included.
            6 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // If resolveThemeColor yields a color that matches the dialog background, the
                // message becomes unreadable, since no contrast check is made here.
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Same steps as mode 1.
            7 -> {                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 8 repeats the mode 4 steps, suppression included.
            8 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 9 repeats the mode 4 steps, suppression included.
            9 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 10 repeats the mode 4 steps, suppression included.
            10 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 11 has no deprecation suppression on its flag call but otherwise matches the
            // other branches.
            11 -> {                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // Title and button text are not recolored; only the message TextView takes the
                // theme color.
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 12 repeats the mode 4 steps, suppression included.
            12 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 13 repeats the mode 4 steps, suppression included.
            13 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            // Mode 14 is the highest numbered branch; any larger value goes to the fallback below.
            14 -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
            else -> {                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // The fallback handles every value not matched above with the same status bar
                    // and tint steps, so adding a new mode needs no branch unless it should behave
                    // differently.
                    val window = dialog.window
                    val controller = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    dialog.window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // The tint is applied last, after the window changes, so it still runs when the
                // window or controller was null and those steps were skipped.
                dialog.findViewById<TextView>(android.R.id.message)
                    ?.setTextColor(activity.resolveThemeColor(R.attr.themeColor))
            }
        }
    }
}
