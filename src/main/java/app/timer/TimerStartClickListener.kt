/*
 * Handles a click on the timer screen. In mode 0 it starts AppTimerService in the foreground with
 * the selected duration, sets timer_active in AppPrefs, launches the app named by the packageName
 * extra and finishes with RESULT_OK. Any other mode just finishes.
 */
package app.timer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.Toast
import androidx.core.content.ContextCompat
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.AppTimerService
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity

class TimerStartClickListener(private val activity: SelectAppTimerActivity,
                              private val mode: Int) : View.OnClickListener {
    override fun onClick(v: View) {
       when (mode) {
           0 -> {
               // Timer duration
               val timeInMillis = activity.timeValues[activity.selectedIndex]

               Intent(activity, AppTimerService::class.java).also {
                   it.putExtra("TIME_IN_MILLIS", timeInMillis)
               }

               // Start the timer
               Intent(activity, AppTimerService::class.java).also {
                   it.putExtra("TIME_IN_MILLIS", timeInMillis)
                   // ContextCompat picks startForegroundService or startService depending on the
                   // Android version.
                   ContextCompat.startForegroundService(activity, it)
               }

               // Save timer state
               val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
               val editor = prefs.edit()
               editor.putBoolean("timer_active", true)
               editor.apply()

               // Get the package name from the intent
               val packageName: String? = activity.intent.getStringExtra("packageName")

               // A missing extra skips the launch silently, and a package with no launch intent
               // shows an error toast; both cases still finish with RESULT_OK.
               packageName?.let {
                   val launchIntent = activity.packageManager.getLaunchIntentForPackage(packageName)
                   // NEW_TASK lets the target app open in its own task.
                   launchIntent?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

                   launchIntent?.let {
                       activity.startActivity(it)
                   } ?: run {
                       Toast.makeText(activity, activity.getString(R.string.app_launch_error), Toast.LENGTH_SHORT).show()
                   }
               }

               // Finish the activity
               val resultIntent = Intent()
               activity.setResult(Activity.RESULT_OK, resultIntent)
               activity.finish()
           }
           else -> {
               activity.finish() // just finish the activity
           }
        }
    }
}
