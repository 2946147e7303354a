package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.edit
import app.launcher.DialogDismissListener
import app.launcher.HoldTouchListener
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.FullScreenDialogListener
import app.ui.PreferenceToggleTask
import app.ui.PreferencesClickListener
import app.ui.PreferencesDialogClickListener
import app.ui.PreferencesSwitchListener
import app.ui.PreferencesToggleListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.notification.NotificationFilterService

@Suppress("DEPRECATION")
class PreferencesFunctionalityActivity : BaseThemedActivity() {

    lateinit var switchAppTimer: Switch
    lateinit var switchBrightness: Switch
    lateinit var switchNotificationFilter: Switch
    lateinit var switchDoubleTapLock: Switch
    lateinit var switchAccountabilityCounter: Switch
    lateinit var switchTextSize: Switch
    lateinit var tvHoldTime: TextView

    // The "AppPrefs" file: every reader of the switches' keys uses it
    lateinit var globalPrefs: SharedPreferences

    // Timers of the hold-to-disable app timer switch (HoldTouchListener kind 1)
    val mainHandler = Handler(Looper.getMainLooper())
    var holdStartTime = 0L
    var isHolding = false
    var appTimerWasChecked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_preferences_functionality)

        globalPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        switchAppTimer = findViewById(R.id.switchAppTimer)
        switchBrightness = findViewById(R.id.switchBrightness)
        switchNotificationFilter = findViewById(R.id.switchNotificationFilter)
        switchDoubleTapLock = findViewById(R.id.switchDoubleTapLock)
        switchAccountabilityCounter = findViewById(R.id.switchAccountabilityCounter)
        switchTextSize = findViewById(R.id.switchTextSize)
        tvHoldTime = findViewById(R.id.tvHoldTime)

        // The stored states are loaded before any listener is attached, so loading them fires none.
        refreshSwitchStates()

        // A tap turns app blocking on; turning it off takes a 20 second hold.
        switchAppTimer.setOnTouchListener(HoldTouchListener(1, this, PreferenceToggleTask(this, 0)))

        val hasPurchased = globalPrefs.getBoolean("hasPurchased", false)
        switchDoubleTapLock.setOnCheckedChangeListener(PreferencesToggleListener(hasPurchased, this, 0))
        switchAccountabilityCounter.setOnCheckedChangeListener(PreferencesToggleListener(hasPurchased, this, 2))
        switchNotificationFilter.setOnCheckedChangeListener(PreferencesSwitchListener(this, 0))
        switchTextSize.setOnCheckedChangeListener(PreferencesSwitchListener(this, 1))

        findViewById<TextView>(R.id.returntopreferences).setOnClickListener(PreferencesClickListener(this, 0))
        findViewById<TextView>(R.id.tvFunctionalityTextSize).setOnClickListener(PreferencesClickListener(this, 1))
        findViewById<TextView>(R.id.tvFunctionalityThemes).setOnClickListener(PreferencesClickListener(this, 2))
        findViewById<TextView>(R.id.tvFunctionalityTextFont).setOnClickListener(PreferencesClickListener(this, 3))
        findViewById<TextView>(R.id.tvResetLauncher).setOnClickListener(PreferencesClickListener(this, 4))
        findViewById<TextView>(R.id.tvWelcome).setOnClickListener(PreferencesClickListener(this, 5))
        tvHoldTime.setOnClickListener(PreferencesClickListener(this, 6))
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        // A permission may have been granted or taken away in the system settings meanwhile.
        refreshSwitchStates()
    }

    fun setAppTimerEnabled(enabled: Boolean) {
        globalPrefs.edit { putBoolean("AppTimerEnabled", enabled) }
        // Turning it off afterwards takes the hold, also when it was turned on on the way back
        // from the accessibility settings (PreferenceToggleTask 2)
        appTimerWasChecked = enabled
    }

    /**
     * Shows each switch as on only while its setting is stored as on and the permission it needs
     * is granted. Without the full version or the write-settings permission, turning brightness
     * control on goes through mode 1 (disclosure, or the permission request); with both, mode 3
     * only stores the choice.
     */
    fun refreshSwitchStates() {
        val canWrite = Settings.System.canWrite(this)
        val hasPurchased = globalPrefs.getBoolean("hasPurchased", false)

        switchAppTimer.isChecked =
            globalPrefs.getBoolean("AppTimerEnabled", false) && isAccessibilityServiceEnabled()
        appTimerWasChecked = switchAppTimer.isChecked

        // The brightness listener is detached while its state loads, so loading fires none.
        switchBrightness.setOnCheckedChangeListener(null)
        switchBrightness.isChecked = globalPrefs.getBoolean("BrightnessControlEnabled", false) && canWrite
        switchBrightness.setOnCheckedChangeListener(
            if (hasPurchased && canWrite) PreferencesToggleListener(canWrite, this, 3)
            else PreferencesToggleListener(hasPurchased, this, 1)
        )
        switchNotificationFilter.isChecked =
            globalPrefs.getBoolean("NotificationFilterEnabled", false) && isNotificationListenerEnabled()
        switchDoubleTapLock.isChecked = globalPrefs.getBoolean("DoubleTapToLockEnabled", false)
        switchAccountabilityCounter.isChecked = globalPrefs.getBoolean("AccountabilityCounterEnabled", false)
        switchTextSize.isChecked = globalPrefs.getBoolean("TextSizeIsLarge", false)

        tvHoldTime.text = getString(
            R.string.hold_time_row, formatHoldTime(globalPrefs.getInt("HoldTime", 20))
        )
    }

    fun isAccessibilityServiceEnabled(): Boolean {
        // The setting holds the enabled services as flattened component names, or null if none.
        val services = Settings.Secure.getString(
            contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        val cn = ComponentName(this, BlockingService::class.java)
        return services.split(':').any {
            it.equals(cn.flattenToString(), true) || it.equals(cn.flattenToShortString(), true)
        }
    }

    fun isNotificationListenerEnabled(): Boolean {
        val listeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        val cn = ComponentName(this, NotificationFilterService::class.java)
        return listeners != null && listeners.contains(cn.flattenToString())
    }

    /** Offers the accessibility settings, where the blocking service is turned on or off. */
    fun showAccessibilityDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.accessibility_dialog_message))
            .setPositiveButton(getString(R.string.open_settings), PreferencesDialogClickListener(this, 8))
            .setNegativeButton(getString(R.string.button_cancel), DialogDismissListener(11))
            .setCancelable(true)
        val dialog = builder.create()
        dialog.setOnShowListener(FullScreenDialogListener(dialog, this, 4))
        dialog.show()
    }

    /** Offers the notification access settings that the notification filter needs. */
    fun showNotificationAccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.notification_access_dialog_message))
            .setPositiveButton(getString(R.string.open_settings), PreferencesDialogClickListener(this, 0))
            .setNegativeButton(getString(R.string.button_cancel), DialogDismissListener(11))
            .setCancelable(true)
        val dialog = builder.create()
        dialog.setOnShowListener(FullScreenDialogListener(dialog, this, 7))
        dialog.show()
    }

    /** 2 gives "2 sec", 20 "20 sec", 60 "1 min". */
    fun formatHoldTime(seconds: Int): String {
        return if (seconds >= 60 && seconds % 60 == 0) {
            getString(R.string.hold_time_minutes, seconds / 60)
        } else {
            getString(R.string.hold_time_seconds, seconds)
        }
    }

    fun saveHoldTime(seconds: Int) {
        globalPrefs.edit { putInt("HoldTime", seconds) }
        tvHoldTime.text = getString(R.string.hold_time_row, formatHoldTime(seconds))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each refresh is posted 200 ms later, once the system settings screen has closed.
        when (requestCode) {
            52 -> Handler(Looper.getMainLooper()).postDelayed(PreferenceToggleTask(this, 2), 200)
            54 -> Handler(Looper.getMainLooper()).postDelayed(PreferenceToggleTask(this, 4), 200)
            51, 53 -> Handler(Looper.getMainLooper()).postDelayed(PreferenceToggleTask(this, 3), 200)
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // With notifications allowed, turning the switch on goes on to the notification access check.
        if (requestCode == 55 && grantResults.isNotEmpty() &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED
        ) {
            switchNotificationFilter.isChecked = true
        }
    }
}
