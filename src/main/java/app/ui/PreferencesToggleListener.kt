/*
 * Handles preference toggles for double-tap lock, brightness control and the accountability
 * counter, with mode choosing which. The oldState flag, fixed at construction, splits each of the
 * first three modes in two. When oldState is true, the change is saved and turning on may show an
 * info dialog. When it is false, turning on shows a disclosure dialog whose OK button goes to
 * PreferencesDialogClickListener, and the switch is put back to off. Turning a switch off saves
 * false in every mode. The last branch is a brightness variant in which oldState decides whether
 * to ask for the system write-settings permission.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.CompoundButton
import androidx.core.content.edit
import androidx.core.net.toUri
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * oldState never changes after construction, so the resets made below from inside this listener
 * re-enter the same half of the same mode.
 */
class PreferencesToggleListener(val oldState: Boolean, val activity: PreferencesFunctionalityActivity, val mode: Int): CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button:  CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                if (oldState) {
                    val sharedPrefs = activity.globalPrefs
                    // Saves isChecked directly, so both on and off land here when oldState is
                    // true, but only turning on shows the info dialog.
                    sharedPrefs.edit { putBoolean("DoubleTapToLockEnabled", isChecked) }
                    if (isChecked) {
                        val alertDialog = AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.double_tap_info))
                            .setCancelable(true)
                            .create()
                        alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 1))
                        alertDialog.show()
                    }
                } else {
                    if (isChecked) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.getString(R.string.important_title))
                        builder.setMessage(activity.getString(R.string.double_tap_disclosure))
                            .setPositiveButton(
                                activity.getString(R.string.ok),
                                PreferencesDialogClickListener(activity, 1)
                            )
                            .setCancelable(true)
                        val alertDialog = builder.create()
                        alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 2))
                        alertDialog.show()
                        // Resetting the switch re-enters this listener with isChecked false, which
                        // takes the else branch and saves DoubleTapToLockEnabled as false.
                        activity.switchDoubleTapLock.isChecked = false
                    } else {
                        val sharedPrefs = activity.globalPrefs
                        sharedPrefs.edit { putBoolean("DoubleTapToLockEnabled", false) }
                    }
                }
            }
            1 -> {
                if (oldState) {
                    if (isChecked) {
                        // Settings.System.canWrite is the runtime check for the write-settings
                        // permission. The flag is saved only when it passes; otherwise a dialog
                        // offers to grant it.
                        if (Settings.System.canWrite(activity)) {
                            val sharedPrefs = activity.globalPrefs
                            sharedPrefs.edit { putBoolean("BrightnessControlEnabled", true) }
                            val alertDialog = AlertDialog.Builder(activity)
                                .setMessage(activity.getString(R.string.brightness_info))
                                .setCancelable(true)
                                .create()
                            alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 8))
                            alertDialog.show()
                        } else {
                            val builder = AlertDialog.Builder(activity)
                            builder.setMessage(activity.getString(R.string.enable_brightness_popup_message))
                            builder.setPositiveButton(
                                activity.getString(R.string.grant_permission),
                                PreferencesDialogClickListener(activity, 6)
                            )
                            builder.setNegativeButton(
                                activity.getString(R.string.no),
                                PreferencesDialogClickListener(activity, 7)
                            )
                            builder.setCancelable(true)
                            // A cancel by Back or an outside tap does not fire the negative
                            // button, so it needs its own listener.
                            builder.setOnCancelListener(HostDialogCancelListener(activity, 1))
                            val alertDialog = builder.create()
                            alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 12))
                            alertDialog.show()
                        }
                    } else {
                        val sharedPrefs = activity.globalPrefs
                        sharedPrefs.edit { putBoolean("BrightnessControlEnabled", false) }
                    }
                } else {
                    if (isChecked) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.getString(R.string.important_title))
                        builder.setMessage(activity.getString(R.string.brightness_disclosure))
                            .setPositiveButton(
                                activity.getString(R.string.ok),
                                PreferencesDialogClickListener(activity, 5)
                            )
                            .setCancelable(true)
                        val alertDialog = builder.create()
                        alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 10))
                        alertDialog.show()
                        // The reset re-enters this listener with false, taking the else branch and
                        // saving BrightnessControlEnabled as false.
                        activity.switchBrightness.isChecked = false
                    } else {
                        val sharedPrefs = activity.globalPrefs
                        sharedPrefs.edit { putBoolean("BrightnessControlEnabled", false) }
                    }
                }
            }
            2 -> {
                if (oldState) {
                    val sharedPrefs = activity.globalPrefs
                    // Stores the switch state as is; the turning-on path below adds setup and the
                    // turning-off path shows the accessibility dialog.
                    sharedPrefs.edit { putBoolean("AccountabilityCounterEnabled", isChecked) }

                    if (isChecked) {
                        val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        // The key is "openMiddleMenuCounter_" plus today's date as yyyy-MM-dd,
                        // formatted in the default locale, so each calendar day gets its own
                        // counter.
                        val todayDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                        val dailyCounterKey = "openMiddleMenuCounter_${todayDate}"
                        // Seeds 0 only when the key is absent, so turning the counter off and on
                        // again on the same day keeps that day's count.
                        if (!prefs.contains(dailyCounterKey)) {
                            prefs.edit { putInt(dailyCounterKey, 0) }
                        }
                        val alertDialog = AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.accountability_counter_enable_message))
                            .setCancelable(true)
                            .create()
                        alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 0))
                        // The dismiss listener runs however the info dialog closes: Back, outside
                        // tap or programmatic dismiss.
                        alertDialog.setOnDismissListener(DialogDismissListener(activity, 1))
                        alertDialog.show()
                    } else {
                        // Turning the counter off still leads to the accessibility dialog.
                        activity.showAccessibilityDialog()
                    }
                } else {
                    if (isChecked) {
                        val builder = AlertDialog.Builder(activity)
                        builder.setTitle(activity.getString(R.string.accountability_counter_title))
                        builder.setMessage(activity.getString(R.string.accountability_counter_disclosure))
                            .setPositiveButton(
                                activity.getString(R.string.ok),
                                PreferencesDialogClickListener(activity, 3)
                            )
                            .setCancelable(true)
                        val alertDialog = builder.create()
                        alertDialog.setOnShowListener(FullScreenDialogListener(alertDialog, activity, 5))
                        alertDialog.show()
                        // This reset re-enters with false and takes the else branch, which saves
                        // false and also calls showAccessibilityDialog, so that dialog opens over
                        // the disclosure.
                        activity.switchAccountabilityCounter.isChecked = false
                    } else {
                        val sharedPrefs = activity.globalPrefs
                        sharedPrefs.edit { putBoolean("AccountabilityCounterEnabled", isChecked) }
                        activity.showAccessibilityDialog()
                    }
                }
            }
            else -> {
                // Reached for any mode other than 0, 1 or 2.
                if (isChecked && !oldState) {
                    // Switch turned on without the write-settings permission: ask for it
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS)
                    intent.data = "package:${activity.packageName}".toUri()
                    // The activity receives the result of the settings screen in onActivityResult
                    // under request code 54.
                    activity.startActivityForResult(intent, 54)
                    activity.switchBrightness.isChecked = false // Explicitly set to false as user needs to grant permission
                } else if (isChecked) {
                    val sharedPrefs = activity.globalPrefs
                    sharedPrefs.edit { putBoolean("BrightnessControlEnabled", true) }
                } else {
                    val sharedPrefs = activity.globalPrefs
                    // isChecked is false here, so this saves false, the same as the other off
                    // paths.
                    sharedPrefs.edit { putBoolean("BrightnessControlEnabled", isChecked) }
                }
            }
        }
    }
}
