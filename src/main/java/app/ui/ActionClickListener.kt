/*
 * Handles clicks for several screens with one listener type: the integer action picks the branch
 * and fixes how the three untyped values are cast. Action 0 and the fallback branch are two-tap
 * confirmations. A BooleanRef held by the same listener across clicks records which tap comes
 * next. Actions 1 to 3 guard launching an app from a menu slot. Action 4 toggles an app's filtered
 * flag, saves it through AppManager and re-sorts the adapter. A value of the wrong type for the
 * chosen action fails with a ClassCastException at its cast.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.view.View
import android.widget.TextView
import android.widget.Toast
import app.launcher.AppInfo
import app.launcher.AppManager
import app.notification.AppListAdapter
import app.notification.AppViewHolder
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivity
import kotlin.jvm.internal.Ref.BooleanRef

// The meaning of value1..value3 depends on the action selected.
class ActionClickListener(
    private val value1: Any,
    private val value2: Any,
    private val value3: Any,
    private val action: Int
) : View.OnClickListener {
    /**
     * Each branch casts only what it uses. In action 0, value3 is read only on the warning tap,
     * and in the fallback only on the leaving tap.
     */
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val state = value1 as BooleanRef
                val activity = value2 as DumbphoneSettingsActivity
                // A true state means the warning was already shown. This tap saves isDumbMode,
                // broadcasts the change and opens MainActivity with dumbModeJustActivated set.
                // Resetting the ref to false makes a later click start the warning cycle again.
                if (state.element) {
                    val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    prefs.edit().putBoolean("isDumbMode", true).apply()
                    val intent = Intent("com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED")
                    activity.sendBroadcast(intent)
                    val mainIntent = Intent(activity, MainActivity::class.java).apply {
                        putExtra("dumbModeJustActivated", true)
                    }
                    activity.startActivity(mainIntent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    state.element = false
                } else {
                    // This is the first tap, or the first tap after a commit: only the warning
                    // text is shown and the ref is armed, and nothing is saved yet.
                    val warningText = activity.getString(R.string.dumb_mode_warning)
                    (value3 as TextView).text = warningText
                    state.element = true
                }
            }
            1 -> {
                val activity = value1 as FourthMiddleMenuActivity
                val itemKey = value2 as String
                val appPackage = value3 as String
                // A running countdown for this slot blocks the launch and shows a toast instead. A
                // key missing from the map counts as false through getOrDefault, so the launch
                // checks continue.
                if (activity.countdownActive.getOrDefault(itemKey, false)) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.countdown_active_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!appPackage.isBlank() && !appPackage.equals("NO_ICON")) {
                    // Reached only when the package is neither blank nor NO_ICON. For example, "",
                    // "   " or NO_ICON fall through to the no-app toast. The launch is asked for
                    // by slot key, not by package.
                    activity.launchSelectedApp(itemKey)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.no_app_set),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            2 -> {
                val activity = value1 as SecondMiddleMenuActivity
                val itemKey = value2 as String
                val appPackage = value3 as String
                // Same rule as action 1, but this screen keeps its per-slot flags in
                // countdownRunning rather than countdownActive.
                if (activity.countdownRunning.getOrDefault(itemKey, false)) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.countdown_active_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!appPackage.isBlank() && !appPackage.equals("NO_ICON")) {
                    activity.launchSelectedApp(itemKey)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.no_app_set),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            3 -> {
                val activity = value1 as ThirdMiddleMenuActivity
                val itemKey = value2 as String
                val appPackage = value3 as String
                // Same checks as actions 1 and 2, against this screen's countdownActive map.
                if (activity.countdownActive.getOrDefault(itemKey, false)) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.countdown_active_toast),
                        Toast.LENGTH_SHORT
                    ).show()
                } else if (!appPackage.isBlank() && !appPackage.equals("NO_ICON")) {
                    activity.launchSelectedApp(itemKey)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.no_app_set),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            4 -> {
                val appInfo = value1 as AppInfo
                val adapter = value2 as AppListAdapter
                val holder = value3 as AppViewHolder
                // The flag is flipped once here, and that single value drives the sort callback,
                // the saved copy and the toast, so all three agree. For example, isFiltered false
                // gives newFiltered true and the app_filtered message.
                val newFiltered = !appInfo.isFiltered
                adapter.sortCallback(appInfo, newFiltered)
                // copy() leaves appInfo unchanged, so the log below prints the saved copy's value.
                val updatedApp = appInfo.copy(isFiltered = newFiltered)
                // The context for saving and for the toast comes from the holder's adapter, not
                // from the adapter passed as value2.
                AppManager.updateApp(holder.adapter.context, updatedApp)
                Log.d(
                    "AppFilterAdapter",
                    "Saving state for ${appInfo.packageName}: isFiltered=${updatedApp.isFiltered}"
                )
                val message = if (newFiltered) {
                    holder.adapter.context.getString(R.string.app_filtered, appInfo.label)
                } else {
                    holder.adapter.context.getString(R.string.app_unfiltered, appInfo.label)
                }
                Toast.makeText(holder.adapter.context, message, Toast.LENGTH_SHORT).show()
                // Re-sorting runs last, after the new state has been handed to sortCallback and
                // saved.
                adapter.sortItems()
            }
            else -> {
                val state = value1 as BooleanRef
                val activity = value2 as WelcomeActivity
                // In this branch a true state is the first tap. It fades in the disclaimer and the
                // exiting message and clears the ref, so only the next tap leaves the screen.
                if (state.element) {
                    val disclaimerText = activity.findViewById<TextView>(R.id.welcomeLongText)
                    val exitingText = activity.findViewById<TextView>(R.id.exiting_message)
                    disclaimerText.startAnimation(activity.fadeInAnimation)
                    exitingText.startAnimation(activity.fadeInLongAnimation)
                    disclaimerText.visibility = View.VISIBLE
                    exitingText.visibility = View.VISIBLE
                    state.element = false
                } else {
                    // Second tap: MainActivity starts with a slide-in, then the first-launch flag
                    // is cleared. finish() then removes the welcome screen from the back stack.
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    // value3 must be a SharedPreferences here. Writing isFirstLaunch false marks
                    // the welcome flow as done.
                    val prefs = value3 as SharedPreferences
                    prefs.edit().putBoolean("isFirstLaunch", false).apply()
                    // The trial starts at the first start and is never moved later.
                    if (!prefs.contains("TrialStartTime")) prefs.edit().putLong("TrialStartTime", System.currentTimeMillis()).apply()
                    activity.finish()
                }
            }
        }
    }
}
