/*
 * Handles taps on the main launcher screen's buttons, with kind picking the action. Kinds 0 and 2
 * launch a phone or messaging app chosen in the "AppPreferences" file. Each falls back to a system
 * intent, and then to a toast when nothing can handle that intent. Kinds 1 and 4 both defer to the
 * activity's shortcut handling, kind 3 shows a notice dialog, and every other kind opens the
 * middle menu unless the activity reports it blocked.
 */
package app.ui

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity

class MainClickListener(
    private val activity: MainActivity,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> run {
                val prefs = activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                // The package name is read from "AppPreferences", a different file from the
                // "AppPrefs" used by the settings listeners; null means no app was chosen.
                val selectedApp = prefs.getString("selectedPhoneApp", null)

                var intent: Intent? = null

                if (selectedApp != null) {
                    // getLaunchIntentForPackage returns null when the package is not installed or
                    // has no launcher entry, which leaves resolvedActivity null below.
                    intent = activity.packageManager.getLaunchIntentForPackage(selectedApp)
                } else {
                    intent = Intent(Intent.ACTION_DIAL)
                }

                var resolvedActivity: ComponentName? = null

                intent?.let {
                    resolvedActivity = it.resolveActivity(activity.packageManager)
                }

                // Example: a chosen package that was uninstalled gives a null intent, so the
                // dialer intent is tried. If no app handles ACTION_DIAL either, a toast is shown
                // rather than calling startActivity, which would throw ActivityNotFoundException.
                if (resolvedActivity == null) {
                    intent = Intent(Intent.ACTION_DIAL)

                    resolvedActivity = intent.resolveActivity(activity.packageManager)
                    if (resolvedActivity != null) {
                        activity.startActivity(intent)
                    } else {
                        val msg = "No phone application found."
                        Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    activity.startActivity(intent)
                }
            }
            1 -> run {
                activity.handleShortcutClick()
            }
            2 -> run {
                val prefs = activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE)
                val selectedApp = prefs.getString("selectedMessagingApp", null)

                var intent: Intent? = null

                if (selectedApp != null) {
                    intent = activity.packageManager.getLaunchIntentForPackage(selectedApp)
                } else {
                    intent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_APP_MESSAGING)
                    }
                }

                var resolvedActivity: ComponentName? = null

                intent?.let {
                    resolvedActivity = it.resolveActivity(activity.packageManager)
                }

                if (resolvedActivity == null) {
                    // This is the same two-step fallback as kind 0, using the main messaging
                    // category; the toast text here comes from a string resource rather than a
                    // literal.
                    val fallbackIntent = Intent(Intent.ACTION_MAIN).apply {
                        addCategory(Intent.CATEGORY_APP_MESSAGING)
                    }
                    resolvedActivity = fallbackIntent.resolveActivity(activity.packageManager)
                    if (resolvedActivity != null) {
                        activity.startActivity(fallbackIntent)
                    } else {
                        val msg = activity.getString(R.string.messaging_toast)
                        Toast.makeText(activity.applicationContext, msg, Toast.LENGTH_SHORT).show()
                    }
                } else {
                    activity.startActivity(intent)
                }
            }
            3 -> {
                run {
                val builder = AlertDialog.Builder(activity)
                val msg = activity.getString(R.string.options_unavailable)
                builder.setMessage(msg)
                builder.setCancelable(true)
                val clickedWrongOptionsDialog = builder.create()
                clickedWrongOptionsDialog.setOnShowListener(
                    DialogShowListener(clickedWrongOptionsDialog, activity, 6))
                clickedWrongOptionsDialog.show()
                Log.d(
                    "BlockModeUI",
                    "Wrong button was pressed"
                )
                }
            }
            4 -> {
                // Kind 4 behaves exactly like kind 1.
                activity.handleShortcutClick()
            }
            else -> {
                // When isMenuBlocked returns true, the tap is ignored with no feedback.
                if (!activity.isMenuBlocked()) {
                    val intentToMainSettings = Intent(
                        activity,
                        MiddleMenuActivity::class.java
                    )
                    activity.startActivity(intentToMainSettings)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.slide_out_left
                    )
                }
            }
        }
    }
}
