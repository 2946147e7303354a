/*
 * Drives the main menu button from raw touches. A press records its start time, highlights the
 * button and posts delayed tasks on the activity's handler. The release measures how long it was
 * held to choose what to open. In dumb mode a short press opens the preferred apps or, when none
 * are chosen yet, asks through a dialog. Otherwise a press under 300 ms opens the middle menu, and
 * one from 300 ms up to the long-press threshold opens the second middle menu. The shared
 * long-press flag is cleared on every release.
 */
package app.ui

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.util.Log
import android.view.MotionEvent
import android.view.View
import app.tasks.TaskRunnable
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import kotlin.jvm.internal.Ref

class MainMenuTouchListener(private val appPreferences: SharedPreferences, private val mainActivity: MainActivity,

    private val longPressFlag: Ref.BooleanRef
    ): View.OnTouchListener {

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {

        val activity = mainActivity
        val touchFlag = longPressFlag
        val sharedPreferences = appPreferences
        // Read again on every event and false when the preference was never written.
        val isDumbMode = sharedPreferences.getBoolean("isDumbMode", false)
        val handler = activity.handler

        when (event?.action) {
            MotionEvent.ACTION_DOWN -> {
                activity.holdStartTime = SystemClock.elapsedRealtime()
                activity.buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_blue3)

                // Schedule the delayed actions that run while the button is held
                if (isDumbMode) {
                    // In dumb mode only this one task is posted, firing after 20 s of holding; a
                    // release before then removes it at ACTION_UP.
                    handler.postDelayed(TaskRunnable(11, activity, sharedPreferences), 20000L) // 20 seconds
                } else {
                    // First delayed auto-run
                    handler.postDelayed(MainActivityDelayRunnable(activity, 1), 2000L)
                    // Second delayed auto-run
                    handler.postDelayed(MainActivityDelayRunnable(activity, 2), 8000L)
                    // Runs once the long-press threshold is reached
                    handler.postDelayed(TaskRunnable(12, activity, touchFlag), MainActivity.longPressThreshold.toLong())
                }
                // Consuming ACTION_DOWN is what makes the view deliver the later ACTION_UP or
                // ACTION_CANCEL of this press to the listener.
                return true
            }

            MotionEvent.ACTION_UP -> {

                // Elapsed real time is monotonic, so wall-clock changes do not affect the
                // duration; for example, down at 10,000 ms and up at 10,250 ms gives 250.
                val touchDuration = SystemClock.elapsedRealtime() - activity.holdStartTime
                activity.inputActive = false
                activity.inputText = ""
                activity.refreshInput()
                // A null token clears every pending callback and message on this handler,
                // including anything else queued on it besides the tasks posted at ACTION_DOWN.
                handler.removeCallbacksAndMessages(null) // remove all scheduled tasks

                activity.buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_black)

                if (isDumbMode) {
                    // A dumb-mode press held to the threshold or longer opens nothing here.
                    if (touchDuration < MainActivity.longPressThreshold) {
                        // Triggering the open menu button if Dumb Mode is active
                        val isAppSelectionMade = mainActivity.prefs.getBoolean("appSelectionMade", false)

                        // If the selection flag is set but no app is selected, neither branch runs
                        // and nothing opens.
                        if (mainActivity.dumbModeSelectedApp == null && isAppSelectionMade == false) {
                            mainActivity.isDialogShowing = true

                            val builder = AlertDialog.Builder(mainActivity)
                            builder.setMessage(mainActivity.getString(R.string.sure_to_change_preferred_dumb_apps))
                            builder.setPositiveButton(mainActivity.getString(R.string.ok), MainDialogClickListener(activity, 4))
                            builder.setNegativeButton(mainActivity.getString(R.string.dialog_no), MainDialogClickListener(activity, 5))
                            builder.setCancelable(true)

                            val dialog = builder.create()
                            dialog.setOnShowListener(DialogShowListener(dialog, activity, 7))

                            // Show the dialog
                            dialog.show()
                        } else if (mainActivity.dumbModeSelectedApp != null) {
                            // Opening the set apps
                            mainActivity.openPreferredApps()
                        }
                    }
                } else {
                    // The range is inclusive at both ends: with a threshold of 1000, holds of 300
                    // and 1000 ms both open the second middle menu, and 1001 ms opens nothing.
                    if (touchDuration in 300..MainActivity.longPressThreshold) {
                        // Open the second middle menu if the touch lasted from 300 ms up to the long-press threshold
                        activity.prepareForMenuOpen()
                        val secondMiddleMenuIntent = Intent(activity, SecondMiddleMenuActivity::class.java)
                        secondMiddleMenuIntent.putExtra("animateSquares", true)
                        activity.startActivity(secondMiddleMenuIntent)
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                    } else if (touchDuration < 300) {
                        // Open the middle menu if the touch lasted less than 300 ms
                        activity.prepareForMenuOpen()
                        val middleMenuIntent = Intent(activity, MiddleMenuActivity::class.java)
                        middleMenuIntent.putExtra("animateSquares", true)
                        activity.startActivity(middleMenuIntent)
                        activity.overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left)
                        // Count how often the middle menu has been opened
                        val appPrefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        val editor = appPrefs.edit()
                        var count = appPrefs.getInt("openMiddleMenuCounter", 0)
                        count++
                        editor.putInt("openMiddleMenuCounter", count)
                        editor.apply()

                        Log.d("MenuCounter", "openMiddleMenu has been called $count times")
                    }
                }
                // Reset the starting time of the touch event to zero
                activity.holdStartTime = 0L
                // Clears the long-press flag for the next press; ACTION_CANCEL does not touch it
                // here.
                touchFlag.element = false
                return true
            }

            MotionEvent.ACTION_CANCEL -> {
                // A cancelled press opens nothing: its held actions are dropped and the button restored.
                activity.onCloseSystemDialogs()
                return true
            }
        }
        // Other actions are not consumed.
        return false
    }

}
