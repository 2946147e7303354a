/*
 * Reacts to switches on the preferences screen, with mode picking which setting a switch controls.
 * Mode 0 drives the notification filter. Turning it on needs the post-notifications permission on
 * API 33 and up and also notification listener access. While either is missing, the switch is set
 * back to off; with both present, the enabled flags are saved and the filter selection screen
 * opens. Mode 1 saves the large-text flag. Other modes save the filter flag directly after the
 * same listener-access check.
 */
package app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import android.widget.CompoundButton
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class PreferencesSwitchListener(val activity: PreferencesFunctionalityActivity, val mode: Int): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button:  CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                // Mode 0 opens AppPrefs by name, while mode 1 and the last branch write through
                // activity.globalPrefs.
                val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                if (isChecked) {
                    // True only on API 33 or later, where the runtime permission exists and is not
                    // yet granted. On older versions it is false and the flow goes on to the
                    // listener-access check.
                    val permissionCheckPostNotifications = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED

                    if (permissionCheckPostNotifications) {
                        // The activity gets the user's answer in its permission result callback
                        // under request code 55.
                        ActivityCompat.requestPermissions(
                            activity,
                            arrayOf(Manifest.permission.POST_NOTIFICATIONS),
                            55
                        )
                        // Unchecking from inside this listener calls onCheckedChanged again with
                        // isChecked false, so the off branch below also runs and saves the filter
                        // as disabled.
                        activity.switchNotificationFilter.isChecked = false
                        return
                    }

                    if (!activity.isNotificationListenerEnabled()) {
                        Log.w("PreferencesActivity", "Notification Access not granted.")
                        activity.switchNotificationFilter.isChecked = false
                        activity.showNotificationAccessDialog()
                    } else {
                        // Read before the edit below clears it, so the extra reflects the state
                        // before this enable. The first enable sends true; later enables send
                        // false.
                        val isFirstTimeSetup = prefs.getBoolean("isFirstNotificationFilterSetup", true)
                        Log.d("PreferencesActivity", "Is first setup: $isFirstTimeSetup")
                        prefs.edit {
                            putBoolean("NotificationFilterEnabled", true)
                            putBoolean("NotificationFilterTutorialShown", false) // Reset flag on enable
                            if (isFirstTimeSetup) {
                                putBoolean("isFirstNotificationFilterSetup", false)
                            }
                        }
                        // fromPreferences and firstTimeSetup tell the selection screen how it was
                        // opened.
                        val intent = Intent(activity, SelectNotificationFilterActivity::class.java).apply {
                            putExtra("fromPreferences", true)
                            putExtra("firstTimeSetup", isFirstTimeSetup)
                        }
                        activity.startActivity(intent)
                    }
                } else {
                    prefs.edit {
                        putBoolean("NotificationFilterEnabled", false)
                        putBoolean("NotificationFilterTutorialShown", false) // Reset flag on disable
                    }
                    val alertDialog = AlertDialog.Builder(activity)
                        .setMessage(activity.getString(R.string.disabling_notification_filter_warning))
                        .setCancelable(true)
                        .create()
                    // A disable warning is shown each time the switch goes off, including when the
                    // enable path above unchecks it.
                    alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 6))
                    alertDialog.show()
                    Log.i("PreferencesActivity", "Notification Filter is disabled or access not granted.")
                }
            }
            1 -> {
                val sharedPrefs = activity.globalPrefs
                // The switch state is stored as is, so TextSizeIsLarge follows the switch after
                // every change.
                sharedPrefs.edit { putBoolean("TextSizeIsLarge", isChecked) }
            }
            else -> {
                Log.d("PreferencesActivity", "Notification Filter Switch checked: $isChecked")
                // Only turning on needs listener access; turning off saves false without any
                // check.
                if (isChecked && !activity.isNotificationListenerEnabled()) {
                    Log.w("PreferencesActivity", "Notification Access not granted.")
                    // Unchecking re-enters this listener with false, which takes the else branch
                    // and saves NotificationFilterEnabled as false.
                    activity.switchNotificationFilter.isChecked = false
                    activity.showNotificationAccessDialog()
                } else {
                    Log.i("PreferencesActivity", "Notification Access granted or switch turned off. Updating settings.")
                    activity.globalPrefs.edit { putBoolean("NotificationFilterEnabled", isChecked) }
                    Log.d("PreferencesActivity", "Notification Filter setting updated: $isChecked")
                }
            }
        }
    }
}
