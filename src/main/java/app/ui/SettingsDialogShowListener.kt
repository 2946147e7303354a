/*
 * When a dialog shows, hides the status bar and colors its message text with the host's themeColor
 * attribute, using the insets controller from API 30 and FLAG_FULLSCREEN before that. Mode only
 * selects the class the host is cast to before resolveThemeColor is called: 0
 * DumbSettingsActivity, 1 DumbphoneSettingsActivity, 2 FourthMiddleMenuActivity, 3
 * TextFontActivity, 4 ThirdMiddleMenuActivity, 5 NoThankYouActivity, and any other value
 * UsageStatsActivity. The caller must pair mode with the host's class, since a mismatched cast
 * throws ClassCastException when the dialog shows.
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
import com.belvirio.dumbphonelauncher.menu.DumbSettingsActivity
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import com.belvirio.dumbphonelauncher.welcome.NoThankYouActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

/** Hides the status bar and tints the message of a dialog when it shows; mode picks the host activity. */
class SettingsDialogShowListener(
    val dialog: AlertDialog,
    val host: BaseThemedActivity,
    val mode: Int,
) : android.content.DialogInterface.OnShowListener {
    /**
     * The dialogInterface argument is ignored, and every branch works on the dialog and host
     * fields.
     */
    override fun onShow(dialogInterface: android.content.DialogInterface?) {
        val dialog = dialog
        val host = host
        when (mode) {
0 -> {
    // The cast fails unless host is a DumbSettingsActivity; apart from the target class, this
    // branch matches every other one.
    val h = host as DumbSettingsActivity
    val w = dialog.window
    // The insets controller exists only from API 30, so older versions set the deprecated
    // fullscreen flag on the window.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // A null window gives a null controller, which skips both hide and configureSystemBars.
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    // A dialog with no message view returns null here and keeps its default text color.
    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
1 -> {
    // UsageStatsClickListener uses this mode with a DumbphoneSettingsActivity host.
    val h = host as DumbphoneSettingsActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
2 -> {
    // This mode requires a FourthMiddleMenuActivity host.
    val h = host as FourthMiddleMenuActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
3 -> {
    // This mode requires a TextFontActivity host.
    val h = host as TextFontActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
4 -> {
    // This mode requires a ThirdMiddleMenuActivity host.
    val h = host as ThirdMiddleMenuActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
5 -> {
    // UsageStatsClickListener uses this mode with a NoThankYouActivity host.
    val h = host as NoThankYouActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
else -> {
    // Every mode outside 0 to 5 lands here, so an unknown mode with any host other than a
    // UsageStatsActivity throws on this cast.
    val h = host as UsageStatsActivity
    val w = dialog.window
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        val controller = w?.insetsController

        controller?.hide(WindowInsets.Type.statusBars())
        controller?.let { ActivityHelper.configureSystemBars(it) }
    } else {
        @Suppress("DEPRECATION")
        w?.setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
    }

    dialog.findViewById<TextView>(android.R.id.message)?.setTextColor(h.resolveThemeColor(R.attr.themeColor))
}
}

    }
}
