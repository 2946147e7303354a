/*
 * Routes app start-up using the "AppPrefs" preferences. If "isFirstLaunch" is false, onCreate
 * forwards to MainActivity and finishes. Otherwise it hides the title and description, builds two
 * fade-in animations and gives the button a listener that holds a shared flag and the preferences.
 * onResume separately checks "isFirstTime" and forwards when that key is false.
 */
package com.belvirio.dumbphonelauncher.welcome

import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.ActionClickListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.Button
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlin.jvm.internal.Ref

class WelcomeActivity : BaseThemedActivity() {

    companion object {
        // --- NON-CONFIGURABLE CONSTANTS ---
        const val DEFAULT_VALUE = 0
    }

    /**
     * Both fields are set only on the first-launch path, so they stay unset when onCreate forwards
     * early.
     */
    lateinit var fadeInAnimation: AlphaAnimation
    lateinit var fadeInLongAnimation: AlphaAnimation

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_welcome)

        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val isFirstLaunch = sharedPref.getBoolean("isFirstLaunch", true)

        if (!isFirstLaunch) {
            startActivity(Intent(this, MainActivity::class.java))
            finish() // Close this activity so it's not on the back stack
            // finish() does not end onCreate, so this return stops the rest of the setup from
            // running.
            return
        }

        val title = findViewById<TextView>(R.id.titleText)
        val description = findViewById<TextView>(R.id.descriptionText)

        // Both views start hidden; the animations below are only stored in fields and are not
        // started here.
        title.visibility = View.GONE
        description.visibility = View.GONE

        fadeInAnimation = AlphaAnimation(0f, 1f).apply {
            // The fades run for 2500 ms and 6500 ms, and fillAfter keeps each view at full opacity
            // once its fade ends.
            duration = 2500
            fillAfter = true
        }

        fadeInLongAnimation = AlphaAnimation(0f, 1f).apply {
            duration = 6500
            fillAfter = true
        }

        // A mutable holder starting at true, handed to the listener so that any change made
        // through it is seen by everything holding the same object.
        val isFirstTimeLocal = Ref.BooleanRef()
        isFirstTimeLocal.element = true

        val actionButton = findViewById<Button>(R.id.setDefaultButton)

        actionButton.setOnClickListener(ActionClickListener(isFirstTimeLocal, this, sharedPref, 5))

        // The key is written only when it is false or missing, so afterwards it is true either
        // way.
        if (!sharedPref.getBoolean("ImmersiveModeEnabled", false)) {
            val editor = sharedPref.edit()
            editor.putBoolean("ImmersiveModeEnabled", true)
            editor.apply()
        }
        ActivityHelper.applyImmersiveMode(this)
    }

    override fun onResume() {
        super.onResume()

        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // A missing key reads as true and keeps the user here. onResume also runs right after
        // onCreate, so this check happens immediately on the first-launch path.
        if (!sharedPref.getBoolean("isFirstTime", true)) {
            startActivity(Intent(this, MainActivity::class.java))
            finish() // Close this activity so it's not on the back stack
        }
    }
}
