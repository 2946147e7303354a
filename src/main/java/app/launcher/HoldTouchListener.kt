/*
 * Handles touches for three kinds of view. Kind 0 hides a view on the first touch of the app list
 * and consumes only that touch. Kind 1 makes an app timer switch depend on holding: a press
 * schedules the given task after 300 ms and another after 20 seconds on the activity's main
 * handler, and release clears that handler and decides from the hold time what to do. Other kinds
 * show a tip button's held state and schedule an overlay removal after 20 seconds.
 */
package app.launcher

import android.app.AlertDialog
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import app.callbacks.RemoveOverlayRunnable
import app.menu.ActionableItem
import app.menu.TipsExpandableAdapter
import app.ui.FullScreenDialogListener
import app.ui.PreferenceToggleTask
import app.ui.PreferencesDialogClickListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

internal class HoldTouchListener(
    private val kind: Int,
    private val owner: Any,
    private val extra: Any
) : View.OnTouchListener {

    override fun onTouch(v: View?, event: MotionEvent?): Boolean = when (kind) {
        0 -> {
            val isActive = AppListActivity.isActive
            val activity = owner as AppListActivity
            // Returning true only on the first touch consumes it. Later touches return false and
            // reach the view's normal handling.
            if (activity.firstLaunch) {
                (extra as View).visibility = View.GONE
                activity.firstLaunch = false
                true
            } else {
                false
            }
        }
        1 -> {
            val activity = owner as PreferencesFunctionalityActivity
            val longRunnable = extra as PreferenceToggleTask
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Stores the press start on the activity; release subtracts it to get the hold
                    // length.
                    activity.holdStartTime = System.currentTimeMillis()
                    activity.isHolding = true
                    val time = activity.mainHandler
                    // Both tasks go on the same handler, so one removeCallbacksAndMessages call on
                    // release drops them. A release within 300 ms means neither task runs.
                    time.postDelayed(longRunnable, 300)
                    time.postDelayed(PreferenceToggleTask(activity, 1), 20000)
                    Log.d("AppTimerSwitch", "Touch down; enforceHoldToDisable: ${activity.appTimerWasChecked}")
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    activity.isHolding = false
                    val appTimerSwitch = activity.switchAppTimer
                    // Strips the hold marker from the label; replace leaves the text as it is when
                    // the marker is absent.
                    appTimerSwitch.text = appTimerSwitch.text.toString()
                        .replace(" (Holding)", "")
                    val pressDuration = System.currentTimeMillis() - activity.holdStartTime
                    val time = activity.mainHandler
                    // Passing null removes every callback and message on mainHandler, not just the
                    // two posted on press.
                    time.removeCallbacksAndMessages(null)
                    Log.d("AppTimerSwitch", "Touch up/cancel; hold duration: $pressDuration ms; switch checked: ${appTimerSwitch.isChecked}")
                    // For example, a 5000 ms hold with the switch on and appTimerWasChecked set
                    // shows the warning. A 5000 ms hold with the switch off turns the timer on or
                    // asks for accessibility. A hold of 20000 ms or more matches no case.
                    when {
                        appTimerSwitch.isChecked && pressDuration < 20000 && activity.appTimerWasChecked -> {
                            // Keeps the switch on, since a short hold must not turn an active
                            // timer off.
                            appTimerSwitch.isChecked = true
                            val builder = AlertDialog.Builder(activity)
                            builder.setMessage(activity.getString(R.string.hold_to_turn_off_timer))
                                .setCancelable(true)
                            val dialog = builder.create()
                            dialog.setOnShowListener(FullScreenDialogListener(dialog, activity, 14))
                            dialog.show()
                            Log.i("AppTimerSwitch", "Hold too short to turn off; dialog shown")
                        }
                        !appTimerSwitch.isChecked && pressDuration < 20000 -> {
                            // Turning the timer on needs the accessibility service. When it is
                            // enabled, setting appTimerWasChecked makes a later short press land
                            // in the first case.
                            if (activity.isAccessibilityServiceEnabled()) {
                                appTimerSwitch.isChecked = true
                                activity.setAppTimerEnabled(true)
                                activity.appTimerWasChecked = true
                                Log.i("AppTimerSwitch", "App Blocking enabled on tap")
                            } else {
                                if (!activity.isAccessibilityServiceEnabled()) {
                                    // Without the service, a dialog offers to open settings, and
                                    // its negative button dismisses it.
                                    val builder = AlertDialog.Builder(activity)
                                    builder.setMessage(activity.getString(R.string.accessibility_needed_for_timer))
                                    builder.setPositiveButton(activity.getString(R.string.open_settings),
                                        PreferencesDialogClickListener(activity, 8))
                                    builder.setNegativeButton(activity.getString(R.string.cancel),
                                        DialogDismissListener(11))
                                    builder.setCancelable(true)
                                    val dialog = builder.create()
                                    dialog.setOnShowListener(FullScreenDialogListener(dialog, activity, 15))
                                    dialog.show()
                                } else {
                                    appTimerSwitch.isChecked = true
                                    activity.setAppTimerEnabled(true)
                                }
                                Log.w("AppTimerSwitch", "Accessibility Service not enabled; requesting permission")
                            }
                        }
                    }
                    // Consuming up and cancel as well as down keeps the switch from toggling
                    // itself, so its checked state changes only through this code.
                    true
                }
                else -> false
            }
        }
        else -> {
            val adapter = owner as TipsExpandableAdapter
            val labelProvider = extra as ActionableItem
            val view = v!!
            when (event!!.action) {
                MotionEvent.ACTION_DOWN -> {
                    // Every view gets the expanded flag, but only a Button has its text cleared.
                    adapter.expanded = true
                    (view as? Button)?.text = ""
                    val h = Handler(Looper.getMainLooper())
                    h.postDelayed(RemoveOverlayRunnable(9, adapter, labelProvider), 20000)
                    // A new handler for each press is kept in the view's tag so the matching
                    // release can cancel the 20-second overlay removal.
                    view.tag = h
                    true
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    adapter.expanded = false
                    (view as? Button)?.text = labelProvider.buttonText
                    (view.tag as? Handler)?.removeCallbacksAndMessages(null)
                    true
                }
                else -> false
            }
        }
    }
}
