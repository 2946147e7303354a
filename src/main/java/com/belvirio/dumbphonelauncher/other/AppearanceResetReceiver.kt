/*
 * Resets appearance settings when it receives the reset-appearance action. It writes the Classic
 * theme's style resource id under "theme_pref_key" in the private "AppPrefs" preferences. Any
 * other action is logged and ignored.
 */
package com.belvirio.dumbphonelauncher.other

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.R

class AppearanceResetReceiver: BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == "com.belvirio.dumbphonelauncher.ACTION_RESET_APPEARANCE") {
            // reset the appearances, anything that needs resetting should be reset here
            Log.d("AppearanceResetReceiver", "Receiver Triggered")
            val sharedPreferences: SharedPreferences = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            val defaultThemeID = R.style.Theme_Dumbphone_Classic
            Log.d("AppearanceResetReceiver", "Resetting theme to default.")
            // The core-ktx edit block applies the change asynchronously, so onReceive returns
            // without waiting for the disk write.
            sharedPreferences.edit() { putInt("theme_pref_key", defaultThemeID) }
            Log.d("AppearanceResetReceiver", "New theme ID set: $defaultThemeID")
        } else {
            Log.d("AppearanceResetReceiver", "Ignored unintended action: ${intent.action}")
        }
    }
}
