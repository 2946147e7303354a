/*
 * Styles a PreferencesAppearanceActivity dialog once the dialog reports it is shown. onShow hides
 * the dialog window's status bar and then paints the message text in the activity's theme colour.
 * The five branches of the when hold the same statements, so kind changes no outcome. The dialog
 * is read from the field, not from the DialogInterface passed in.
 */
package app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Build
import android.view.Window
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.TextView
import app.tasks.ActivityHelper
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity

/**
 * dialog must be non-null, because each branch uses dialog!!. Every kind applies the same styling:
 * status bar hidden and message recoloured from the activity's theme.
 */
class AppearanceDialogShowListener(val dialog: AlertDialog?,
                          val activity: PreferencesAppearanceActivity,
                          val kind: Int) :
    DialogInterface.OnShowListener {

    /**
     * di is never read, so this listener must be set on the same dialog it holds; set on another
     * dialog, it would style the wrong window.
     */
    override fun onShow(di: DialogInterface) {
        // Kinds 0, 1, 2, 3 and every other value reach identical blocks, so a change to the
        // styling has to be repeated in all five to keep them alike.
        when (kind) {
            0 -> {
                // Done in onShow because the dialog's window and content views exist by then.
                // findViewById before show would find no message view.
                val window: Window? = dialog!!.window
                // On API 30 and up the insets controller hides the status bar. Older versions fall
                // back to FLAG_FULLSCREEN, which is deprecated from API 30.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    // Both window and controller may be null, and then hiding is skipped without
                    // an error, while the message is still recoloured below.
                    val controller: WindowInsetsController? = window?.insetsController
                    // Only the status bar is hidden here; the navigation bar stays as it was,
                    // unlike ActivityHelper.applyImmersiveMode, which hides all system bars.
                    controller?.hide(WindowInsets.Type.statusBars())
                    // InsetsHelper configures the controller only after the status bar is hidden.
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    // FLAG_FULLSCREEN is given as both value and mask, so the window's other flags
                    // are left unchanged.
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                // No second !! is needed: dialog is a val, so after the dialog!! above it is
                // smart-cast to non-null.
                val messageView: TextView? =
                    dialog.findViewById<TextView>(android.R.id.message)
                // A dialog without a message has no message view, and recolouring is then skipped.
                messageView?.let {
                    // The colour comes from the preferences activity's theme, not the dialog's own
                    // context, so the message matches that screen.
                    it.setTextColor(
                        activity.resolveThemeColor(R.attr.themeColor)
                    )
                }
            }

            // Same styling as kind 0.
            3 -> {
                // With a null dialog this !! throws NullPointerException before any styling, as in
                // every branch.
                val window: Window? = dialog!!.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                val messageView: TextView? =
                    dialog.findViewById<TextView>(android.R.id.message)
                messageView?.let {
                    it.setTextColor(
                        activity.resolveThemeColor(R.attr.themeColor)
                    )
                }
            }

            // Same styling as kind 0.
            2 -> {
                // Kind 2 follows the same order: window, status bar, then message colour.
                val window: Window? = dialog!!.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                val messageView: TextView? =
                    dialog.findViewById<TextView>(android.R.id.message)
                messageView?.let {
                    it.setTextColor(
                        activity.resolveThemeColor(R.attr.themeColor)
                    )
                }
            }

            // Same styling as kind 0.
            1 -> {
                // Kind 1 repeats the steps of kind 0 line for line.
                val window: Window? = dialog!!.window
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                val messageView: TextView? =
                    dialog.findViewById<TextView>(android.R.id.message)
                messageView?.let {
                    it.setTextColor(
                        activity.resolveThemeColor(R.attr.themeColor)
                    )
                }
            }

            else -> {
                // Same styling as kind 0.
                val window: Window? = dialog!!.window
                // Unlisted kinds, negative ones included, land here and get the same styling.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val controller: WindowInsetsController? = window?.insetsController
                    controller?.hide(WindowInsets.Type.statusBars())
                    controller?.let { ActivityHelper.configureSystemBars(it) }
                } else {
                    @Suppress("DEPRECATION")
                    window?.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN
                    )
                }
                val messageView: TextView? =
                    dialog.findViewById<TextView>(android.R.id.message)
                messageView?.let {
                    it.setTextColor(
                        activity.resolveThemeColor(R.attr.themeColor)
                    )
                }
            }
        }
    }
}
