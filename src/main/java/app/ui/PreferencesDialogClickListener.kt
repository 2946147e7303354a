/*
 * Carries out the choice made in a preferences dialog, picked by the actionId fixed at
 * construction; the pressed button is not read. Branches open system settings pages, start
 * PurchaseOptionsActivity and close the current screen, wipe the cache and relaunch the app, show
 * a hold-time picker, or uncheck the activity's brightness switch. Branches 4 and 6 do not call
 * dismiss on the dialog; all others do.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class PreferencesDialogClickListener (
    val activity : PreferencesFunctionalityActivity,
    val actionId: Int) : DialogInterface.OnClickListener {

    companion object{
        /**
         * Request codes passed to startActivityForResult so the returning settings screen can be
         * told apart: 52 is used by the fallback branch and 54 by branch 6.
         */
        private const val ACCESSIBILITY_SETTINGS_REQUEST_CODE = 52
            private const val WRITE_SETTINGS_REQUEST_CODE = 54
    }

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (actionId) {
            0 -> {
                activity.startActivity(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)
                )
                dialog.dismiss()
            }
            1 -> {
                // Branches 1, 3 and 5 are identical: they open PurchaseOptionsActivity and then
                // finish this screen, so it is not left on the back stack.
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                activity.finish()
                dialog.dismiss()
            }
            2 -> {
                val rmDir = activity.cacheDir
                if (rmDir.isDirectory) {
                    // listFiles returns null when the directory cannot be listed, hence the check;
                    // only direct children are deleted, and File.delete fails on a subdirectory
                    // that still has entries.
                    val children = rmDir.listFiles()
                    if (children != null) {
                        for (file in children) {
                            file.delete()
                        }
                    }
                }
                val message =
                    activity.getString(R.string.reset_complete)
                Toast.makeText(activity.applicationContext, message, Toast.LENGTH_SHORT).show()

                val intent =
                    activity.packageManager
                        .getLaunchIntentForPackage("com.belvirio.dumbphonelauncher")

                // Relaunches the app's own entry activity in a new task, with any activities above
                // it cleared.
                intent?.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.reloading),
                    Toast.LENGTH_SHORT
                )
                    .show()
                val sharedPref =
                    activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                // AppsAdded goes back to 0 after the relaunch is requested; apply writes
                // asynchronously, and finish then closes this screen.
                val edit = sharedPref.edit()
                edit.putInt("AppsAdded", 0)
                edit.apply()
                activity.finish()
                dialog.dismiss()
            }
            3 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        PurchaseOptionsActivity::class.java
                    )
                )
                activity.finish()
                dialog.dismiss()
            }
            4 -> {
                //Shows how long the user has to hold a finger down
                val sharedPref =
                    activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                // 20 is the fallback when no hold time has been stored yet.
                val holdTime = sharedPref.getInt("HoldTime", 20)
                // Each label maps to its seconds value, and the one equal to the stored holdTime
                // is wrapped in long_press_time_indication_manual; for holdTime 60 only "1 min" is
                // wrapped, and a stored value other than 2, 20 or 60 marks none.
                val checkValue = arrayOf("2 sec", "20 sec", "1 min").mapIndexed { index, item ->
                    val value =  when (item) {
                        "2 sec" -> 2
                        "20 sec" -> 20
                        "1 min" -> 60
                        else -> 20
                    }
                    val finalString =
                        if (value == holdTime) activity.getString(
                            R.string.long_press_time_indication_manual,
                            item
                        ) else item
                    finalString
                }.toTypedArray()
                val arrayAdapter = ColoredArrayAdapter(activity, checkValue,3)

                // A second dialog lists the labels, and HoldTimeDialogListener receives the tap
                // along with the current holdTime.
                AlertDialog.Builder(activity)
                    .setAdapter(arrayAdapter, HoldTimeDialogListener(holdTime, activity))
                    .setCancelable(true)
                    .show()
            }
            5 -> {
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                activity.finish()
                dialog.dismiss()
            }
            6 -> {
                activity.apply {
                    // Opens the write-settings page for this package. The result arrives with
                    // WRITE_SETTINGS_REQUEST_CODE.
                    val intent = Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:$packageName"))
                    startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE)
                }
            }
            7 -> {
                // Turns the brightness switch back off and closes the dialog without opening any
                // settings page.
                activity.switchBrightness.isChecked = false
                dialog.dismiss()
            }
            else -> {
                // Any other actionId opens accessibility settings, with the result under
                // ACCESSIBILITY_SETTINGS_REQUEST_CODE.
                activity.startActivityForResult(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
                        ACCESSIBILITY_SETTINGS_REQUEST_CODE
                )
                dialog.dismiss()
            }
        }
    }
}
