/*
 * Shows the appearance options. onCreate sets three switches from stored flags and attaches
 * numbered click and checked-change listeners. onResume reapplies immersive mode, resyncs the text
 * size switch, and re-dims the rows for fonts, themes and squares. Flags are read from two stores,
 * AppPrefs and GlobalPrefs, through the prefs and globalPrefs fields. Results from activities
 * started with request codes 51 to 54 schedule an AppearanceRefreshRunnable 200 ms later.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AppOpsManager
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import app.tasks.ActivityHelper
import app.ui.AppearanceClickListener
import app.ui.AppearanceRefreshRunnable
import app.ui.BaseThemedActivity
import app.ui.CheckedChangeListener
import com.belvirio.dumbphonelauncher.R

@Suppress("DEPRECATION")
class PreferencesAppearanceActivity : BaseThemedActivity() {

    lateinit var switchImmersiveMode: Switch
    lateinit var switchTextSize: Switch
    lateinit var switchBatteryDot: Switch

    private val handler = Handler(Looper.getMainLooper())

    // Shared preferences access
    lateinit var globalPrefs: SharedPreferences
    lateinit var prefs: SharedPreferences

    lateinit var tvThemes: TextView
    lateinit var tvSquares: TextView
    lateinit var tvTextFont: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_preferences_appearance)

        val tvColors: TextView = findViewById(R.id.tvColors)
        tvTextFont = findViewById(R.id.tvTextFont)
        tvThemes = findViewById(R.id.tvThemes)
        tvSquares = findViewById(R.id.tvSquares)

        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        globalPrefs = getSharedPreferences("GlobalPrefs", MODE_PRIVATE)

        // Update the option alphas
        updateTextAlphas()

        findViewById<View>(R.id.tvSquares)
            .setOnClickListener(AppearanceClickListener(this, 0))

        // Initialize Switch for Immersive Mode
        switchImmersiveMode = findViewById(R.id.switchImmersiveMode)
        // A missing key leaves the immersive mode switch off.
        val isImmersiveModeEnabled = prefs.getBoolean("ImmersiveModeEnabled", false)
        switchImmersiveMode.isChecked = isImmersiveModeEnabled
        switchImmersiveMode.setOnCheckedChangeListener(CheckedChangeListener(this, 0))

        // Colors clicklistener
        findViewById<View>(R.id.tvColors)
            .setOnClickListener(AppearanceClickListener(this, 3))

        // Themes clicklistener
        findViewById<View>(R.id.tvThemes)
            .setOnClickListener(AppearanceClickListener(this, 4))

        // Text fonts clicklistener
        findViewById<View>(R.id.tvTextFont)
            .setOnClickListener(AppearanceClickListener(this, 5))

        findViewById<TextView>(R.id.tvExtras)
            .setOnClickListener(AppearanceClickListener(this, 6))

        // Initialize Switch for Text Size
        switchTextSize = findViewById(R.id.switchTextSize)
        // Read from GlobalPrefs, before globalPrefs is reassigned below.
        val isTextSizeEnabled = globalPrefs.getBoolean("TextSizeIsLarge", false)
        switchTextSize.isChecked = isTextSizeEnabled
        switchTextSize.setOnCheckedChangeListener(CheckedChangeListener(this, 1))

        // Initialize Switch for Battery Dot
        globalPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        switchBatteryDot = findViewById(R.id.switchBatteryDot)
        val isBatteryDotEnabled = globalPrefs.getBoolean("BatteryDotEnabled", true)
        switchBatteryDot.isChecked = isBatteryDotEnabled
        switchBatteryDot.setOnCheckedChangeListener(CheckedChangeListener(this, 2))

        // Fonts clicklistener
        findViewById<TextView>(R.id.tvFonts)
            .setOnClickListener(AppearanceClickListener(this, 7))
        // "Check for update" button
        findViewById<Button>(R.id.btnCheckUpdate)
            .setOnClickListener(AppearanceClickListener(this, 1))

        findViewById<View>(R.id.ivSystemUI)
            .setOnClickListener(AppearanceClickListener(this, 2))
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        refreshSettings()
        updateTextAlphas()
    }

    fun refreshSettings() {
        val sharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        sharedPreferences.getBoolean("AppTimerEnabled", false)
        val appOps = getSystemService(APP_OPS_SERVICE) as AppOpsManager
        appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), packageName)
        Settings.canDrawOverlays(this)

        // Reads TextSizeIsLarge from AppPrefs, whereas onCreate read the same key from
        // GlobalPrefs. The switch on each resume therefore follows the AppPrefs value.
        val isTextSizeEnabled = sharedPreferences.getBoolean("TextSizeIsLarge", false)
        switchTextSize.isChecked = isTextSizeEnabled
    }

    fun updateTextAlphas() {
        // The default is true, so without a stored hasPurchased the three rows stay at full alpha.
        // Only an explicit false dims them to 0.5.
        if (!getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("hasPurchased", true)) {
            tvTextFont.alpha = 0.5f
            tvThemes.alpha = 0.5f
            tvSquares.alpha = 0.5f
        } else {
            tvTextFont.alpha = 1f
            tvThemes.alpha = 1f
            tvSquares.alpha = 1f
        }
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 51 posts variant 1, codes 52 and 53 share variant 0, and 54 posts variant
        // 2, each after 200 ms on the main looper. Any other code does nothing beyond the super
        // call.
        when (requestCode) {
            51 -> Handler(Looper.getMainLooper())
                .postDelayed(AppearanceRefreshRunnable(this, 1), 200)
            52, 53 -> Handler(Looper.getMainLooper())
                .postDelayed(AppearanceRefreshRunnable(this, 0), 200)
            54 -> Handler(Looper.getMainLooper())
                .postDelayed(AppearanceRefreshRunnable(this, 2), 200)
        }
    }
}
