/*
 * Handles taps on the appearance preferences screen, with the constructor's kind choosing one
 * action per listener instance. Most kinds start another settings or welcome activity, some with a
 * slide transition. Kind 6 and every kind outside 0–6 open confirmation dialogs whose buttons and
 * show handling are handed to other listener classes. Kind 0 is the only path that touches shared
 * state: it reads and writes several keys in the "AppPrefs" SharedPreferences file before opening
 * the middle menu.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.View
import app.launcher.DialogDismissListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.menu.TextSizeActivity
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivity

/**
 * kind is fixed at construction, so one instance always performs the same action; the activity is
 * both the launch context and the owner of the prefs field that kind 0 writes.
 */
class AppearanceClickListener(
    private val activity: PreferencesAppearanceActivity,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        when (kind) {
            0 -> {
                // The handle is stored on the activity's prefs field, so the activity holds the
                // same preferences object after this tap.
                val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                activity.prefs = prefs
                val hasPurchased = prefs.getBoolean("hasPurchased", false)
                // Without the hasPurchased flag (an absent key counts as false) the outline
                // setting is left unchanged and only an informational dialog is shown.
                if (!hasPurchased) {
                    val dialog = AlertDialog.Builder(activity).apply {
                        setTitle(activity.getString(R.string.nosupport_title))
                        setMessage(activity.getString(R.string.nosupport_description_notification_filter))
                        setPositiveButton(activity.getString(R.string.dialog_ok), AppearanceDialogClickListener(activity, 2))
                        setCancelable(true)
                    }
                    val appearanceDialog = dialog.create()
                    // The show listener has to be attached before show(), because onShow fires
                    // during that call.
                    appearanceDialog.setOnShowListener(AppearanceDialogShowListener(appearanceDialog, activity, 4))
                    appearanceDialog.show()
                } else {
                    val outlinePrefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    // An absent key counts as true, so the first tap on a fresh install stores
                    // false: true is read, negated and written back.
                    val currentState = outlinePrefs.getBoolean("outlineEnabled", true)
                    val newState = !currentState
                    val intent = Intent(activity, MiddleMenuActivity::class.java)
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background, so the activity started below already sees the new value.
                    outlinePrefs.edit().putBoolean("outlineEnabled", newState).apply()
                    Log.d("SettingsToggle", "outlineEnabled set to: $newState")
                    // getSharedPreferences returns the same instance for the same name within a
                    // process, so these handles all edit one file, and each apply() commits only
                    // its own key.
                    val prefsHp = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val editorHp = prefsHp.edit()
                    val key = "lastSettingPage"
                    val value = "SquaresActivity"
                    editorHp.putString(key, value)
                    editorHp.apply()
                    val prefsHp2 = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    val editorHp2 = prefsHp2.edit()
                    // The expiry is an absolute wall-clock time 20 seconds ahead: a tap at
                    // 1,000,000 ms stores 1,020,000.
                    editorHp2.putLong("timerExpiryTime", System.currentTimeMillis() + 20_000)
                    editorHp2.apply()
                    activity.startActivity(intent)
                    val inAnim = R.anim.slide_in_right
                    val outAnim = R.anim.slide_out_left
                    // overridePendingTransition only affects the transition started just before
                    // it, so it has to follow startActivity.
                    activity.overridePendingTransition(inAnim, outAnim)
                }
            }
            1 -> {
                val intent = Intent(activity, WelcomeActivity::class.java)
                // With CLEAR_TOP, an existing WelcomeActivity in the task is brought forward and
                // the activities above it are finished.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                activity.startActivity(intent)
            }
            2 -> {
                val intent = Intent(activity, PreferencesActivity::class.java)
                activity.startActivity(intent)
                // Passing 0 for both animations makes the switch to the preferences screen
                // instant, unlike the sliding kinds below.
                activity.overridePendingTransition(0, 0)
            }
            3 -> {
                val intent = Intent(activity, TextSizeActivity::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
            }
            4 -> {
                val intent = Intent(activity, ThemesActivity::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
            }
            5 -> run {
                val intent = Intent(activity, TextFontActivity::class.java)
                activity.startActivity(intent)
                activity.overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left
                )
            }
            6 -> run {
                val builder = AlertDialog.Builder(activity)
                // The positive and negative buttons are wired to listeners of kinds 1 and 8.
                // Because the dialog is cancelable, back or an outside tap closes it without
                // either button.
                builder.setMessage(activity.getString(R.string.about_phone_message))
                    .setPositiveButton(
                        activity.getString(R.string.about_phone_option),
                        AppearanceDialogClickListener(activity, 1)
                    )
                    .setNegativeButton(
                        activity.getString(R.string.button_cancel),
                        DialogDismissListener(8)
                    )
                    .setCancelable(true)
                val aboutAppearanceDialog = builder.create()
                aboutAppearanceDialog.setOnShowListener(
                    AppearanceDialogShowListener(
                        aboutAppearanceDialog,
                        activity,
                        3
                    )
                )
                aboutAppearanceDialog.show()
            }
            else -> {
                // Any kind other than 0–6, including negative values, lands here and shows the
                // reset warning, whose restart button uses click listener kind 0.
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(activity.getString(R.string.reset_warning))
                    .setPositiveButton(
                        activity.getString(R.string.dialog_restart),
                        AppearanceDialogClickListener(activity, 0)
                    )
                    .setNegativeButton(
                        activity.getString(R.string.dialog_cancel),
                        DialogDismissListener(7)
                    )
                    .setCancelable(true)
                val rebootWarningDialog = builder.create()
                rebootWarningDialog.setOnShowListener(
                    AppearanceDialogShowListener(
                        rebootWarningDialog,
                        activity,
                        0
                    )
                )
                rebootWarningDialog.show()
            }
        }
    }
}
