/*
 * Handles broadcasts for MainActivity, with kind, fixed at construction, choosing the branch, so
 * one class serves several registrations. Kinds 0 and 3 turn the battery level into three
 * exclusive low-battery flags, 1 forwards a close-system-dialogs action, 4 raises a reset-defaults
 * dialog, and every other kind moves the battery dot and starts or stops the charging animation.
 * Each branch writes state on the activity and then calls back into it.
 */
package app.ui

import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import androidx.constraintlayout.widget.ConstraintLayout
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity

class LauncherBroadcastReceiver : BroadcastReceiver {
    val kind: Int
    val activity: MainActivity

    constructor(activity: MainActivity, kind: Int) : super() {
        this.kind = kind
        this.activity = activity
    }

    override fun onReceive(p0: Context?, p1: Intent?) {
        val activity = this.activity
        when (kind) {
            0 -> {
                // Level over scale as a double; for level 8 and scale 100 the ratio is 0.08, which
                // sets only batteryLow. If both extras are missing, -1 / -1 gives 1.0 and no flag
                // is set.
                val ratio = ((p1?.getIntExtra("level", -1) ?: -1).toDouble()
                        / (p1?.getIntExtra("scale", -1) ?: -1)).toDouble()
                // The ranges don't overlap: (0.05, 0.1], (0.01, 0.05] and up to 0.01, so at most
                // one flag is true, and none above 0.1.
                activity.batteryLow = ratio <= 0.1 && ratio > 0.05
                activity.batteryVeryLow = ratio <= 0.05 && ratio > 0.01
                activity.batteryCritical = ratio <= 0.01
                activity.refreshBatteryState()
            }
            1 -> {
                if (p1?.action == "android.intent.action.CLOSE_SYSTEM_DIALOGS") {
                    activity.onCloseSystemDialogs()
                }
            }
            3 -> {
                val level = p1?.getIntExtra("level", -1) ?: -1
                val scale = p1?.getIntExtra("scale", -1) ?: -1
                // Same thresholds as kind 0, but the quotient is taken in float and then widened
                // to double.
                val ratio = (level.toFloat() / scale).toDouble()
                activity.batteryLow = ratio <= 0.1 && ratio > 0.05
                activity.batteryVeryLow = ratio <= 0.05 && ratio > 0.01
                activity.batteryCritical = ratio <= 0.01
                activity.refreshBatteryState()
            }
            4 -> {
                if (p1?.action == "com.belvirio.dumbphonelauncher.ACTION_RESET_DEFAULTS") {
                    activity.resetDialogShown = true
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(activity.getString(R.string.reset_defaults_title))
                    builder.setMessage(activity.getString(R.string.reset_defaults_message))
                    // With cancel disabled, the dialog closes through its buttons, whose listeners
                    // receive codes 0 and 1.
                    builder.setCancelable(false)
                    builder.setPositiveButton(activity.getString(R.string.upgrade), MainDialogClickListener(activity, 0))
                    builder.setNegativeButton(activity.getString(R.string.close), MainDialogClickListener(activity, 1))
                    builder.setOnDismissListener(DialogDismissListener(activity, 0))
                    builder.setOnCancelListener(MainCancelListener(activity, 1))
                    val dialog = builder.create()
                    // Set after create because the show listener needs the built dialog instance.
                    dialog.setOnShowListener(DialogShowListener(dialog, activity, 3))
                    dialog.show()
                }
            }
            else -> {
                // A missing status extra reads as -1 and counts as not charging.
                val status = p1?.getIntExtra("status", -1) ?: -1
                // 2 = charging, 5 = full
                val charging = status == 2 || status == 5
                // Battery fraction, such as 40/100 = 0.4, used as the dot's horizontal bias.
                val scaleValue = (p1?.getIntExtra("level", -1) ?: -1).toFloat() / (p1?.getIntExtra("scale", -1) ?: -1)

                // The params are edited and assigned back so the new bias takes effect on the next
                // layout.
                val layoutParams = activity.batteryDot.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.horizontalBias = scaleValue
                activity.batteryDot.layoutParams = layoutParams

                val prefs = p0?.getSharedPreferences("AppPrefs", 0)
                val dotEnabled = prefs?.getBoolean("BatteryDotEnabled", true) ?: true
                if (!charging && dotEnabled) {
                    // Fading in only when not yet visible keeps repeated broadcasts from
                    // restarting the animation.
                    if (activity.batteryDot.visibility != View.VISIBLE) {
                        activity.batteryDot.visibility = View.VISIBLE
                        activity.batteryDot.startAnimation(AnimationUtils.loadAnimation(p0, R.anim.fade_in))
                    }
                } else {
                    // Same guard for hiding; the end of the fade-out goes to
                    // DotHideAnimationListener with code 0.
                    if (activity.batteryDot.visibility == View.VISIBLE) {
                        val animation = AnimationUtils.loadAnimation(p0, R.anim.fade_out)
                        animation.setAnimationListener(DotHideAnimationListener(activity, 0))
                        activity.batteryDot.startAnimation(animation)
                    }
                }

                // refreshBatteryState runs only when the charging state changes, not on every
                // broadcast.
                if (charging != activity.isCharging) {
                    activity.isCharging = charging
                    activity.refreshBatteryState()
                }

                if (activity.isCharging) {
                    // The flag allows one pending ChargingAnimationRunnable at a time; it runs on
                    // the main thread after 400 ms with this broadcast's fraction.
                    if (!activity.chargingAnimationRunning) {
                        activity.chargingAnimationRunning = true
                        Handler(Looper.getMainLooper()).postDelayed(ChargingAnimationRunnable(activity, activity, scaleValue), 400L)
                    }
                } else if (activity.chargingAnimationRunning) {
                    // One fade-out animation object is started on both the charging dot and line,
                    // and its listener gets code 1.
                    activity.chargingAnimationRunning = false
                    val animation = AnimationUtils.loadAnimation(p0, R.anim.fade_out)
                    animation.setAnimationListener(DotHideAnimationListener(activity, 1))
                    activity.chargingDot.startAnimation(animation)
                    activity.chargingLine.startAnimation(animation)
                }
            }
        }
    }
}
