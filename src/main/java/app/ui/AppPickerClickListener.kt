/*
 * Saves the package the user taps in an app list dialog as the chosen messaging, phone or clock
 * app, then broadcasts UPDATE_SELECTED_APPS so listeners can reload. The tapped index picks the
 * entry from appPackages, mode picks the key in the shared AppPreferences file, and the write
 * always comes before the broadcast.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.util.Log
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.menu.MainActivity

class AppPickerClickListener(
    val activity: MainActivity,
    val appPackages: Array<String>,
    val mode: Int
) : DialogInterface.OnClickListener {

    // Messaging-app picker (mode 0)
    constructor(appPackages: Array<String>, activity: MainActivity) : this(activity, appPackages, 0)

    override fun onClick(dialog: DialogInterface?, which: Int) {
        // which must be a valid item index; dialog buttons pass negative constants, which would
        // throw here.
        val pkgName = appPackages[which]
        when (mode) {
            0 -> { // messaging app
                // edit {} applies asynchronously but updates the in-memory preferences at once, so
                // a receiver of the broadcast below already reads the new value.
                activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit {
                    putString("selectedMessagingApp", pkgName)
                }
                Log.d("MainActivity", "Selected Messaging App: $pkgName")
                activity.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS"))
            }

            1 -> {
                activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit {
                    putString("selectedPhoneApp", pkgName)
                }
                activity.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS"))
            }

            else -> { // clock app
                // Any mode other than 0 or 1 writes the clock key, so an unexpected mode value
                // overwrites the clock choice.
                activity.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit {
                    putString("selectedClockApp", pkgName)
                }
                activity.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS"))
            }
        }
    }
}
