/*
 * Presents a theme picker in which tapping one of eight containers maps it to a style resource. If
 * the purchase flag allows it, that resource id is stored as theme_pref_key in the launcher's
 * preference file. A Custom choice opens a dialog before leaving, and any other theme leaves at
 * once through returnToMainWithTimer. That method opens MainActivity, records lastSettingPage and
 * a timer expiry 20 seconds ahead in "AppPrefs", then finishes. When the flag is false, only an
 * unlock dialog is shown and nothing is saved.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.content.edit
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.HostDialogCancelListener
import app.ui.ThemesDialogShowListener
import com.belvirio.dumbphonelauncher.R

class ThemesActivity : BaseThemedActivity() {

    /**
     * Set in onCreate. onThemeSelected writes through it, so it must not run before onCreate has
     * finished.
     */
    private lateinit var  prefs_dumbphone : SharedPreferences

    companion object {
        private const val DEFAULT_VALUE = 0
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_themes)

        val sharePrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        prefs_dumbphone = getSharedPreferences(
        "com.belvirio.dumbphonelauncher_preferences", MODE_PRIVATE)

        findViewById<View>(R.id.returntosettings_themes).setOnClickListener {
            returnToSettings()
        }

    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)

    }

    /**
     * Receives the tapped view. An id outside the eight containers returns without touching
     * preferences or showing anything.
     */
    fun onThemeSelected(view: View) {
        // Theme style resource for the selected container
        val themeKey = when (view.id) {
            R.id.apex_container -> R.style.Theme_Dumbphone_Apex
            R.id.nightOwl_container -> R.style.Theme_Dumbphone_NightOwl
            R.id.classic_container -> R.style.Theme_Dumbphone_Classic
            R.id.dune_container -> R.style.Theme_Dumbphone_Dune
            R.id.skyline_container -> R.style.Theme_Dumbphone_Skyline
            R.id.blueSea_container -> R.style.Theme_Dumbphone_BlueSea
            R.id.redSunset_container -> R.style.Theme_Dumbphone_RedSunset
            R.id.custom_container -> R.style.Theme_Dumbphone_Custom
            else -> return
        }

        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // A missing hasPurchased key defaults to true, so the gate below is skipped unless false
        // has been stored.
        val hasPurchased = sharedPreferences.getBoolean("hasPurchased", true)

        // Because of the early return after show(), a locked user's theme choice is never saved.
        // The positive button still leads to MainActivity.
        if (!hasPurchased) {
            // Create the AlertDialog using var and avoiding immediate invocation
            var alertDialog: AlertDialog? = null

            val builder = AlertDialog.Builder(this).apply {
                setTitle(getString(R.string.dialog_title_unlock_full_version)) // Access dialog_title within the activity
                setMessage(getString(R.string.message_unlock_all_functionality)) // Access dialog_message within the activity
                    .setPositiveButton(getString(R.string.button_go_to_settings)) { _, _ ->
                        returnToMainWithTimer()
                    }
                    .setCancelable(true)
            }

            alertDialog = builder.create()

            alertDialog.setOnShowListener(
                ThemesDialogShowListener(alertDialog, this, 1)
            )

            alertDialog.show()
            Log.d("ThemesActivity", "Theme set and service started as user has not purchased Pro.")
            return


        } else {
            Log.d("ThemesActivity", "Pro version purchased. No need to start the service.")
        }

        // Save the selected theme mode to SharedPreferences
        val dumbphonePrefs = prefs_dumbphone
        // The int stored is the style resource id itself, not a name, and edit {} applies it in
        // the background.
        dumbphonePrefs.edit {
            putInt("theme_pref_key", themeKey)
        }

        // The theme is already saved before this dialog appears, so cancelling the dialog does not
        // undo the Custom selection.
        if (themeKey == R.style.Theme_Dumbphone_Custom) {
            val alertDialog = AlertDialog.Builder(this).apply {
                setMessage(getString(R.string.message_select_app_to_change_background_color)) // dialog_message
                    .setPositiveButton(getString(R.string.button_select_app)) { _, _ ->
                        returnToMainWithTimer()
                    }
                    .setNegativeButton(getString(R.string.button_cancel)) { dialog, _ ->
                        dialog.cancel()
                    }
                    .setCancelable(true)
            }.create()

            alertDialog.setOnCancelListener(
                HostDialogCancelListener(this, 3)
            )

            alertDialog.setOnShowListener(
                ThemesDialogShowListener(alertDialog, this, 0)
            )

            alertDialog.show()
        } else {
            returnToMainWithTimer()
        }

        // show() does not block, so this line logs while a dialog may still be open.
        Log.d("ThemesAdjustment", "Themes preference set to: $themeKey")
    }



    private fun returnToSettings() {
        val returnToSettingsIntent = Intent(this@ThemesActivity, PreferencesAppearanceActivity::class.java)
        startActivity(returnToSettingsIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        finish()
    }

    fun returnToMainWithTimer() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        // lastSettingPage and timerExpiryTime are written in two separate apply() calls on the
        // same file, and each is saved in the background.
        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("lastSettingPage", "ThemesActivity")
        editor.apply()

        // Example: a current time of 5,000 ms stores 25,000 as timerExpiryTime.
        val timerMillis = 20000L
        val timerExpiryTime = System.currentTimeMillis() + timerMillis

        // Save the timer end time in SharedPreferences
        val sharedPreferences2 = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor2 = sharedPreferences2.edit()
        editor2.putLong("timerExpiryTime", timerExpiryTime)
        editor2.apply()

        finish()
    }

}
