/*
 * Builds the launcher's menu screen. onCreate wires each row to a click listener, and every resume
 * reapplies immersive mode and rewires the preferences row based on the time since TrialStartTime.
 * onResume always runs after onCreate, so the listener it installs on tvPreferences is the one
 * that receives clicks.
 */
package com.belvirio.dumbphonelauncher.menu

import android.os.Bundle
import android.widget.RelativeLayout
import android.widget.TextView
import app.tasks.ActivityHelper
import app.ui.ActionClickListener
import app.ui.BaseThemedActivity
import app.ui.MenuNavigationListener
import app.ui.UsageStatsClickListener
import com.belvirio.dumbphonelauncher.R
import kotlin.jvm.internal.Ref

@Suppress("DEPRECATION")
class DumbphoneSettingsActivity : BaseThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_menu)

        getSharedPreferences("AppPrefs", MODE_PRIVATE)

        findViewById<TextView>(R.id.tvPreferences)
            .setOnClickListener(MenuNavigationListener(this, 0))

        findViewById<TextView>(R.id.tvHelp)
            .setOnClickListener(MenuNavigationListener(this, 5))

        findViewById<TextView>(R.id.tvActionsTemplates)
            .setOnClickListener(MenuNavigationListener(this, 1))

        // Appearance button
        findViewById<TextView>(R.id.tvPreferencesAppearance)
            .setOnClickListener(MenuNavigationListener(this, 2))

        // Usage stats button
        findViewById<TextView>(R.id.tvActivity)
            .setOnClickListener(MenuNavigationListener(this, 3))

        val settingsButton = findViewById<TextView>(R.id.tvSettings)
        // A mutable boolean holder that starts false and is handed to the listener along with the
        // button.
        val settingsClickState = Ref.BooleanRef()
        val settingsClickListener = ActionClickListener(settingsClickState, this, settingsButton, 0)
        settingsButton.setOnClickListener(settingsClickListener)

        // Pay button
        findViewById<RelativeLayout>(R.id.rlPay)
            .setOnClickListener(MenuNavigationListener(this, 4))
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)

        // gray out the button if < 7 days since the trial started
        val activityButton = findViewById<TextView>(R.id.tvPreferences)
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val trialPeriod = prefs.getLong("TrialStartTime", 0L)
        val now = System.currentTimeMillis()
        // Seven days is 604,800,000 ms. If TrialStartTime was never stored, it reads as 0, the
        // difference equals the whole current epoch time, and the row shows at full alpha.
        if (now - trialPeriod < 7L * 24 * 60 * 60 * 1000) {
            activityButton.alpha = 0.5f
        } else {
            activityButton.alpha = 1f
        }

        // Replace the click listener with one that knows the trial timing
        activityButton.setOnClickListener(UsageStatsClickListener(now, trialPeriod, this, 0))
    }
}
