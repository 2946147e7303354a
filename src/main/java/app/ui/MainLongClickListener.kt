/*
 * Handles long presses on the main launcher screen, with the mode given at construction picking
 * the action. Modes 0 and 1 toggle how the clock is drawn. If the device uses 24-hour time, the
 * activity's alternate24HourClock flag flips; otherwise showAmPm flips and is saved under
 * "ShowAmPm" in AppPrefs. Mode 2 and the last branch ask the package manager for apps that can
 * dial or send SMS, show a toast when none are found, and otherwise open a picker whose row clicks
 * go to AppPickerClickListener with the matching package names. Every branch returns true, so the
 * press counts as consumed.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.text.format.DateFormat
import android.view.View
import android.widget.Toast
import androidx.core.content.edit
import androidx.core.net.toUri
import com.belvirio.dumbphonelauncher.menu.MainActivity

/**
 * Any mode other than 0, 1 or 2, negative values included, runs the messaging branch.
 */
class MainLongClickListener(val activity: MainActivity, val mode: Int) : View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean {
        when (mode) {
            0 -> {
                // The system 24-hour setting decides which flag flips, so the same long press does
                // different things on devices with different time settings.
                if (DateFormat.is24HourFormat(activity.applicationContext)) {
                    // This branch writes nothing to preferences, unlike the AM/PM branch below.
                    activity.alternate24HourClock = !activity.alternate24HourClock
                } else {
                    activity.showAmPm = !activity.showAmPm
                    activity.applicationContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit {
                        putBoolean("ShowAmPm", activity.showAmPm)
                    }
                }
                // Redraws the clock with the flipped flag right away.
                activity.updateClock()
                return  true
            }
            1 -> {
                if (DateFormat.is24HourFormat(activity.applicationContext)) {
                    activity.alternate24HourClock = !activity.alternate24HourClock
                } else {
                    activity.showAmPm = !activity.showAmPm
                    activity.applicationContext.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit {
                        putBoolean("ShowAmPm", activity.showAmPm)
                    }
                }
                activity.updateClock()
                // Unlike mode 0, mode 1 also calls updateClockLayout after the text update.
                activity.updateClockLayout()
                return true
            }
            2 -> {
                val dialIntent = Intent(Intent.ACTION_DIAL)
                // Flags of 0 mean no MATCH_DEFAULT_ONLY filter, unlike the messaging branch, so
                // dial activities without the default category are listed as well.
                val dialApps = activity.packageManager.queryIntentActivities(dialIntent, 0)
                if (dialApps.isEmpty()) {
                    Toast.makeText(activity, "No suitable phone apps found. Please install one.", Toast.LENGTH_LONG).show()
                }
                else {
                    // Names and packages are mapped from the same list in the same order, so row i
                    // of the picker matches dialAppsPackages[i].
                    val dialAppsNamesStrings = dialApps.map { it.loadLabel(activity.packageManager).toString() }.toTypedArray()
                    val dialAppsPackages = dialApps.map { it.activityInfo.packageName }.toTypedArray()
                    if (dialAppsNamesStrings.size == 1) { }
                    else {
                        // The trailing integers passed to ColoredArrayAdapter,
                        // AppPickerClickListener and AppPickerDialogShowListener select their
                        // variants; the messaging branch passes different values.
                        val adapter = ColoredArrayAdapter(activity, dialAppsNamesStrings, 2)
                        val appPickerDialog = AlertDialog.Builder(activity)
                            .setAdapter(adapter, AppPickerClickListener(activity, dialAppsPackages, 1))
                            .setCancelable(true)
                            .create()
                        appPickerDialog.setOnShowListener(AppPickerDialogShowListener(appPickerDialog, 1))
                        appPickerDialog.show()
                    }
                }
                return true
            }
            else -> {
                val messagingIntent = Intent(Intent.ACTION_SENDTO).apply {
                    // An "smsto:" URI with no number is used only to find apps that can send SMS.
                    data = "smsto:".toUri()
                }
                val messagingApps = activity.packageManager.queryIntentActivities(
                    messagingIntent,
                    PackageManager.MATCH_DEFAULT_ONLY
                )

                // List of package names for common "fancy" or internet-based messaging apps that are not traditional SMS apps
                val fancyMessagingAppsToExclude = setOf(
                    "com.whatsapp",
                    "org.thoughtcrime.securesms",
                    "com.facebook.orca",
                    "org.telegram.messenger",
                    "com.skype.raider",
                    "com.viber.voip",
                    "com.tencent.mm",
                    "jp.naver.line.android",
                    "com.discord",
                    "com.snapchat.android",
                    "kik.android",
                    "com.Slack",
                    "com.microsoft.teams"
                )

                // Drops any app whose package name is in the exclusion set. For example, four SMS
                // handlers with one excluded leave three, which then fill the picker.
                val filteredMessagingApps = messagingApps.filter {
                    it.activityInfo.packageName !in fancyMessagingAppsToExclude
                }

                if (filteredMessagingApps.isEmpty()) {
                    Toast.makeText(
                        activity,
                        "No suitable messaging apps found. Please install one.",
                        Toast.LENGTH_LONG
                    ).show()
                } else {
                    // The label here is loaded from activityInfo rather than from the ResolveInfo
                    // as in the dial branch. Both arrays keep the filtered order, so appNames[i]
                    // pairs with packageNames[i].
                    val appNames =
                        filteredMessagingApps.map { it.activityInfo.loadLabel(activity.packageManager).toString() }
                            .toTypedArray()
                    val packageNames =
                        filteredMessagingApps.map { it.activityInfo.packageName }.toTypedArray()
                    if (appNames.size == 1) { }
                    else {
                        val adapter = ColoredArrayAdapter(activity, appNames, 1)
                        val appPickerDialog = AlertDialog.Builder(activity)
                            .setAdapter(adapter, AppPickerClickListener(packageNames, activity))
                            .setCancelable(true)
                            .create()
                        appPickerDialog.setOnShowListener(AppPickerDialogShowListener(appPickerDialog, 0))
                        appPickerDialog.show()
                    }
                }
                return true
            }
        }
    }
}
