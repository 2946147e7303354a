package com.belvirio.dumbphonelauncher.menu

import android.app.Activity
import android.app.AlertDialog
import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.AlarmClock
import android.provider.Settings
import android.text.format.DateFormat
import android.util.Log
import android.util.TypedValue
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.GestureDetectorCompat
import app.launcher.AppInfo
import app.launcher.AppManager
import app.launcher.DialogButtonListener
import app.tasks.ActivityHelper
import app.tasks.TaskRunnable
import app.ui.ActivityDialogClickListener
import app.ui.AppPickerClickListener
import app.ui.BaseThemedActivity
import app.ui.BillingPurchaseListener
import app.ui.ClockTicker
import app.ui.ColoredArrayAdapter
import app.ui.DialogShowListener
import app.ui.AppPickerDialogShowListener
import app.ui.LauncherBroadcastReceiver
import app.ui.CacheClearCoroutine
import app.ui.MainActivityDelayRunnable
import app.ui.MainActivityResultListener
import app.ui.MainCancelListener
import app.ui.MainClickListener
import app.ui.MainDialogClickListener
import app.ui.MainGestureListener
import app.ui.MainLongClickListener
import app.ui.MainMenuTouchListener
import app.ui.MultiCallback
import app.ui.TouchDelegateRunnable
import app.ui.ViewTouchListener
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterService
import com.belvirio.dumbphonelauncher.other.DeviceAdmin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File
import java.util.Locale
import kotlin.jvm.internal.Ref

/**
 * The home screen: a clock, a battery dot, the phone and messages buttons and the menu button.
 * A quick tap on the menu button opens the middle menu, a medium press the second menu, and a
 * hold of [longPressThreshold] ms the app list (or the app timer picker). In Dumb Mode the menu
 * button opens the one chosen app, and a 20 s hold leaves Dumb Mode.
 */
class MainActivity : BaseThemedActivity() {

    companion object {
        /** Hold time in ms after which the menu button opens the app list (AppPrefs "HoldTime" s). */
        var longPressThreshold: Int = 20000

        /** The font resource for a fontPreferenceKey value; unknown keys give the default font. */
        @JvmStatic
        fun getFontResId(fontKey: String): Int {
            return when (fontKey.lowercase(Locale.ROOT)) {
                "serif" -> R.font.serif
                "pixels" -> R.font.pixels
                "print" -> R.font.print
                "easy" -> R.font.easy
                "thin" -> R.font.thin
                "cool" -> R.font.cool
                "hand" -> R.font.hand
                "dots" -> R.font.dots
                else -> R.font.default_font
            }
        }

        /** Sets the typeface on every TextView (buttons included) below viewGroup: the menus' walk. */
        @JvmStatic
        fun applyFontToViewGroup(viewGroup: ViewGroup, typeface: Typeface) {
            MiddleMenuActivity.setTypefaceRecursively(viewGroup, typeface)
        }

        /** Deletes everything inside dir (files and subdirectories); dir itself stays. */
        @JvmStatic
        fun clearDirectory(dir: File) {
            val children = dir.listFiles() ?: return
            for (child in children) {
                if (child.isDirectory) {
                    clearDirectory(child)
                }
                if (!child.delete()) {
                    Log.w("CacheClear", "Could not delete ${child.path}")
                }
            }
        }
    }

    // ── views ───────────────────────────────────────────────────────────────────────────────
    lateinit var clockTextView: TextView
    lateinit var buttonOpenAppDrawer: Button
    lateinit var batteryDot: View
    lateinit var chargingDot: View
    lateinit var chargingLine: View
    lateinit var phoneButton: Button
    lateinit var messagesButton: Button
    lateinit var hintText: TextView
    lateinit var holdMessageText: TextView
    lateinit var holdArrow: ImageView
    private lateinit var rootLayout: ViewGroup

    // ── state ───────────────────────────────────────────────────────────────────────────────
    /** The "AppPrefs" file. */
    lateinit var prefs: SharedPreferences
    /** Runs the menu button's hold steps; cleared on release. */
    val handler = Handler(Looper.getMainLooper())
    /** Runs only the clock ticker. */
    val clockHandler = Handler(Looper.getMainLooper())
    private val messageHandler = Handler(Looper.getMainLooper())

    /** In 24-hour mode: true shows "HH:mm", false "H:mm". */
    var alternate24HourClock = true
    /** In 12-hour mode: whether the AM/PM suffix shows (AppPrefs "ShowAmPm"). */
    var showAmPm = false

    /** elapsedRealtime of the menu button's ACTION_DOWN; 0 while no hold runs. */
    var holdStartTime = 0L

    /** The message above the menu button (with its arrow). */
    var inputActive = false
    var inputText = ""

    /** The hint line below the clock. */
    var showHint = false
    var hintMessage = ""

    /** elapsedRealtime of the last brightness key press. */
    var lastBrightnessPressTime = 0L
    /** Set once a touch on the home screen has lasted the long-press timeout. */
    var ignoreTap = false
    private val ignoreTapRunnable = MainActivityDelayRunnable(this, 0)

    var isDialogShowing = false
    var homeSettingsDialogShowing = false
    var resetDialogShown = false

    var batteryLow = false
    var batteryVeryLow = false
    var batteryCritical = false
    var isCharging = false
    var chargingAnimationRunning = false

    lateinit var devicePolicyManager: DevicePolicyManager
    lateinit var deviceAdmin: ComponentName
    lateinit var gestureDetector: GestureDetectorCompat
    lateinit var billingClient: BillingClient

    /** The one app the menu button opens in Dumb Mode (AppPrefs "dumbModeSelectedApp"). */
    var dumbModeSelectedApp: String? = null
    val dumbModePickRequestCode = 1001
    /** The package the app picker returned last. */
    var selectedPackage: String? = null
    /** Set while the screen was opened by BlockingService for a blocked app. */
    private var blockMode = false

    private val batteryReceiver = LauncherBroadcastReceiver(this, 0)
    private val systemDialogsReceiver = LauncherBroadcastReceiver(this, 1)
    private val resetReceiver = LauncherBroadcastReceiver(this, 4)
    private val chargingReceiver = LauncherBroadcastReceiver(this, 5)
    private var receiversRegistered = false

    private val longPressFlag = Ref.BooleanRef()
    private val resultListener = MainActivityResultListener(this)
    private val appPickerLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult(), resultListener)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        rootLayout = findViewById(R.id.mainRoot)
        clockTextView = findViewById(R.id.clockTextView)
        buttonOpenAppDrawer = findViewById(R.id.buttonOpenAppDrawer)
        batteryDot = findViewById(R.id.batteryDot)
        chargingDot = findViewById(R.id.chargingDot)
        chargingLine = findViewById(R.id.chargingLine)
        phoneButton = findViewById(R.id.phoneButton)
        messagesButton = findViewById(R.id.messagesButton)
        hintText = findViewById(R.id.hintText)
        holdMessageText = findViewById(R.id.holdMessageText)
        holdArrow = findViewById(R.id.holdArrow)

        devicePolicyManager = getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager
        deviceAdmin = ComponentName(this, DeviceAdmin::class.java)
        gestureDetector = GestureDetectorCompat(this, MainGestureListener(this, prefs))

        showAmPm = prefs.getBoolean("ShowAmPm", false)
        dumbModeSelectedApp = prefs.getString("dumbModeSelectedApp", null)

        phoneButton.setOnClickListener(MainClickListener(this, 0))
        phoneButton.setOnLongClickListener(MainLongClickListener(this, 2))
        messagesButton.setOnClickListener(MainClickListener(this, 2))
        messagesButton.setOnLongClickListener(MainLongClickListener(this, 3))
        rootLayout.setOnTouchListener(ViewTouchListener(0, this))
        // The battery dot is small: its parent passes touches near it on to it.
        rootLayout.post(TouchDelegateRunnable(batteryDot, rootLayout, 0))
        applyScreenMode(intent)
        // Installs are recorded while home exists; showPendingDialogs offers them at each resume.
        AppManager.registerReceiver(this)

        billingClient = BillingClient.newBuilder(this)
            .setListener(BillingPurchaseListener(this))
            .enablePendingPurchases()
            .build()
        billingClient.startConnection(resultListener)

        // The cache is emptied off the main thread each time the home screen is created.
        CoroutineScope(Dispatchers.Main).launch {
            CacheClearCoroutine(this@MainActivity).run()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        applyScreenMode(intent)
    }

    /** Wires the buttons for block mode or the normal home screen and reads the intent's extras. */
    private fun applyScreenMode(intent: Intent?) {
        blockMode = intent?.getBooleanExtra("block_mode", false) ?: false
        if (blockMode) {
            // Opened by BlockingService over a blocked app: the menu stays shut.
            buttonOpenAppDrawer.setOnTouchListener(null)
            buttonOpenAppDrawer.setOnClickListener(MainClickListener(this, 3))
            clockTextView.setOnClickListener(MainClickListener(this, 4))
            clockTextView.setOnLongClickListener(MainLongClickListener(this, 0))
        } else {
            buttonOpenAppDrawer.setOnTouchListener(MainMenuTouchListener(prefs, this, longPressFlag))
            // Reached only through performClick (accessibility services), since the touch
            // listener consumes touches.
            buttonOpenAppDrawer.setOnClickListener(MainClickListener(this, 5))
            clockTextView.setOnClickListener(MainClickListener(this, 1))
            clockTextView.setOnLongClickListener(MainLongClickListener(this, 1))
        }
        if (intent?.getBooleanExtra("dumbModeJustActivated", false) == true) {
            intent.removeExtra("dumbModeJustActivated")
            dumbModeSelectedApp = prefs.getString("dumbModeSelectedApp", null)
            inputActive = true
            inputText = getString(R.string.dumb_mode_exit_hint)
            refreshInput()
            messageHandler.postDelayed(TaskRunnable(10, holdMessageText, holdArrow), 10000L)
        }
    }

    override fun onResume() {
        // While the reset dialog is up, a changed theme must not recreate the screen under it;
        // the dialog's buttons apply the theme when it closes.
        if (resetDialogShown) {
            themeApplied = true
            resetDialogShown = false
        }
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
        longPressThreshold = prefs.getInt("HoldTime", 20) * 1000
        dumbModeSelectedApp = prefs.getString("dumbModeSelectedApp", null)
        showAmPm = prefs.getBoolean("ShowAmPm", false)
        applyFont()
        updateClock()
        updateClockLayout()
        refreshBatteryState()
        buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_black)
        registerReceivers()
        showPendingDialogs()
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacksAndMessages(null)
        clockHandler.removeCallbacksAndMessages(null)
        holdStartTime = 0L
        longPressFlag.element = false
    }

    override fun onStop() {
        super.onStop()
        isDialogShowing = false
    }

    override fun onDestroy() {
        unregisterReceivers()
        messageHandler.removeCallbacksAndMessages(null)
        billingClient.endConnection()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The home screen stays: Back does nothing here.
    }

    private fun registerReceivers() {
        if (receiversRegistered) return
        val flags = ContextCompat.RECEIVER_NOT_EXPORTED
        val batteryFilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        ContextCompat.registerReceiver(this, batteryReceiver, batteryFilter, flags)
        ContextCompat.registerReceiver(this, chargingReceiver, batteryFilter, flags)
        ContextCompat.registerReceiver(
            this, systemDialogsReceiver,
            IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS), ContextCompat.RECEIVER_EXPORTED
        )
        ContextCompat.registerReceiver(
            this, resetReceiver,
            IntentFilter("$packageName.ACTION_RESET_DEFAULTS"), flags
        )
        receiversRegistered = true
    }

    private fun unregisterReceivers() {
        if (!receiversRegistered) return
        unregisterReceiver(batteryReceiver)
        unregisterReceiver(chargingReceiver)
        unregisterReceiver(systemDialogsReceiver)
        unregisterReceiver(resetReceiver)
        receiversRegistered = false
    }

    // ── touches ─────────────────────────────────────────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                ignoreTap = false
                handler.postDelayed(ignoreTapRunnable, ViewConfiguration.getLongPressTimeout().toLong())
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> handler.removeCallbacks(ignoreTapRunnable)
        }
        return super.onTouchEvent(event)
    }

    /** With BrightnessControlEnabled, the volume keys set the screen brightness. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) &&
            prefs.getBoolean("BrightnessControlEnabled", false)
        ) {
            lastBrightnessPressTime = SystemClock.elapsedRealtime()
            if (Settings.System.canWrite(this)) {
                val resolver = contentResolver
                Settings.System.putInt(
                    resolver, Settings.System.SCREEN_BRIGHTNESS_MODE,
                    Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL
                )
                val current = Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 128)
                val step = if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) 25 else -25
                Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, (current + step).coerceIn(1, 255))
            } else if (!isDialogShowing) {
                // The permission was taken back: the user is sent to the preferences, and the
                // setting is turned off there.
                isDialogShowing = true
                val builder = AlertDialog.Builder(this)
                builder.setMessage(getString(R.string.brightness_permission_lost))
                builder.setPositiveButton(getString(R.string.open_preferences), DialogButtonListener(2, this, builder))
                builder.setCancelable(true)
                val dialog = builder.create()
                dialog.setOnShowListener(DialogShowListener(dialog, this, 4))
                dialog.show()
            }
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    // ── messages ────────────────────────────────────────────────────────────────────────────

    /** Redraws the hint line below the clock from showHint and hintMessage. */
    fun invalidate() {
        hintText.text = hintMessage
        hintText.visibility = if (showHint && hintMessage.isNotEmpty()) View.VISIBLE else View.GONE
    }

    /** Redraws the message above the menu button (and its arrow) from inputActive and inputText. */
    fun refreshInput() {
        holdMessageText.text = inputText
        val visibility = if (inputActive && inputText.isNotEmpty()) View.VISIBLE else View.GONE
        holdMessageText.visibility = visibility
        holdArrow.visibility = visibility
        if (!inputActive) {
            // A released or finished hold also takes its progress hint away.
            showHint = false
            hintMessage = ""
            invalidate()
        }
    }

    /** Takes the message above the menu button away before another hint shows. */
    fun hideOverlay() {
        messageHandler.removeCallbacksAndMessages(null)
        TaskRunnable(9, this, holdMessageText).run()
    }

    /** A single tap hints at double-tap-to-lock only when that setting is on. */
    fun canLock(): Boolean {
        return prefs.getBoolean("DoubleTapToLockEnabled", false) && !ignoreTap
    }

    /** What a full hold of the menu button opens, for the hold message. */
    fun appLabel(): String {
        return if (prefs.getBoolean("AppTimerEnabled", false)) {
            getString(R.string.label_app_timer)
        } else {
            getString(R.string.label_app_list)
        }
    }

    // ── clock ───────────────────────────────────────────────────────────────────────────────

    /** Restarts the clock ticker with the current format settings. */
    fun updateClock() {
        clockHandler.removeCallbacksAndMessages(null)
        ClockTicker(this, showAmPm).run()
    }

    /** Sizes the clock to the screen width; a shown AM/PM suffix needs room, so the text shrinks. */
    fun updateClockLayout() {
        val metrics = resources.displayMetrics
        val widthDp = metrics.widthPixels / metrics.density
        val base = when {
            widthDp < 400f -> 56f
            widthDp < 480f -> 64f
            else -> 80f
        }
        val withSuffix = !DateFormat.is24HourFormat(applicationContext) && showAmPm
        clockTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, if (withSuffix) base * 0.8f else base)
    }

    // ── battery ─────────────────────────────────────────────────────────────────────────────

    /** Colours the battery dot by the level band, and the charging dot while charging. */
    fun refreshBatteryState() {
        val colour = when {
            isCharging -> 0xFF4CAF50.toInt()
            batteryCritical -> 0xFFD32F2F.toInt()
            batteryVeryLow -> 0xFFFF7043.toInt()
            batteryLow -> 0xFFFFC107.toInt()
            else -> 0xFF9E9E9E.toInt()
        }
        (batteryDot.background?.mutate() as? GradientDrawable)?.setColor(colour)
        if (!isCharging && !chargingAnimationRunning) {
            chargingDot.visibility = View.INVISIBLE
            chargingLine.visibility = View.INVISIBLE
        }
    }

    /** Home or recents was pressed: any running hold and its messages are dropped. */
    fun onCloseSystemDialogs() {
        handler.removeCallbacksAndMessages(null)
        holdStartTime = 0L
        longPressFlag.element = false
        buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_black)
        inputActive = false
        inputText = ""
        refreshInput()
    }

    // ── menus and apps ──────────────────────────────────────────────────────────────────────

    /** The menu stays shut in block mode and in Dumb Mode. */
    fun isMenuBlocked(): Boolean {
        return blockMode || prefs.getBoolean("isDumbMode", false)
    }

    /** Drops pending hold steps and messages before a menu opens. */
    fun prepareForMenuOpen() {
        handler.removeCallbacksAndMessages(null)
        holdStartTime = 0L
        inputActive = false
        inputText = ""
        refreshInput()
    }

    /** Starts loading the installed apps so the app list opens filled. */
    fun prepareAppList() {
        AppManager.loadAppsAsync(applicationContext)
    }

    /** Opens the Dumb Mode app; when it is gone, the picker asks for another one. */
    fun openPreferredApps() {
        val packageName = dumbModeSelectedApp ?: return
        val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
        if (launchIntent != null) {
            startActivity(launchIntent)
        } else {
            Toast.makeText(applicationContext, getString(R.string.dumb_mode_app_missing), Toast.LENGTH_LONG).show()
            val intent = Intent(this, SelectAppDrawerActivity::class.java).apply {
                putExtra("appKey", "dumb_mode_selected_app")
                putExtra("isDumbMode", true)
            }
            appPickerLauncher.launch(intent)
        }
    }

    /** Stores selectedPackage as the Dumb Mode app and tells BlockingService. */
    fun refreshSelectedApp() {
        val packageName = selectedPackage ?: return
        dumbModeSelectedApp = packageName
        prefs.edit()
            .putString("dumbModeSelectedApp", packageName)
            .putBoolean("appSelectionMade", true)
            .apply()
        sendBroadcast(Intent("com.belvirio.dumbphonelauncher.DUMB_MODE_SELECTED_APP_CHANGED").setPackage(this.packageName))
    }

    /** A tap on the clock opens the chosen clock app, else the one clock app, else a picker. */
    fun handleShortcutClick() {
        val chosen = getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).getString("selectedClockApp", null)
        val chosenIntent = chosen?.let { packageManager.getLaunchIntentForPackage(it) }
        if (chosenIntent != null) {
            startActivity(chosenIntent)
            return
        }
        val clockIntent = Intent(AlarmClock.ACTION_SHOW_ALARMS)
        val clockApps = packageManager.queryIntentActivities(clockIntent, PackageManager.MATCH_DEFAULT_ONLY)
        when {
            clockApps.isEmpty() ->
                Toast.makeText(applicationContext, getString(R.string.no_clock_app), Toast.LENGTH_SHORT).show()
            clockApps.size == 1 -> startActivity(clockIntent)
            else -> {
                val names = clockApps.map { it.loadLabel(packageManager).toString() }.toTypedArray()
                val packages = clockApps.map { it.activityInfo.packageName }.toTypedArray()
                val dialog = AlertDialog.Builder(this)
                    .setAdapter(ColoredArrayAdapter(this, names, 0), AppPickerClickListener(this, packages, 2))
                    .setCancelable(true)
                    .create()
                dialog.setOnShowListener(AppPickerDialogShowListener(dialog, 2))
                dialog.show()
            }
        }
    }

    /** Asks whether a newly installed app goes into the app list. */
    fun showNewAppDialog(context: Context, packageName: String) {
        val label = try {
            packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0)).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.d("MainActivity", "New app is gone again: $packageName")
            return
        }
        val appInfo = AppManager.readSavedApps(context).firstOrNull { it.packageName == packageName }
            ?: AppInfo(label, packageName, true)
        val builder = AlertDialog.Builder(context)
        builder.setMessage(getString(R.string.new_app_dialog_message, label))
        builder.setPositiveButton(getString(R.string.new_app_show), ActivityDialogClickListener(this, appInfo, 1))
        builder.setNegativeButton(getString(R.string.new_app_hide), ActivityDialogClickListener(this, appInfo, 0))
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.setOnShowListener(DialogShowListener(dialog, this, 5))
        dialog.show()
    }

    /** At most one waiting dialog per resume: upgrade, default launcher, lost access, new apps. */
    private fun showPendingDialogs() {
        if (isDialogShowing || homeSettingsDialogShowing || isFinishing) return
        if (!prefs.getBoolean("hasPurchased", true)) {
            showDialog(getString(R.string.upgrade_required_message), getString(R.string.upgrade), MainDialogClickListener(this, 6), 0)
            return
        }
        if (!isDefaultLauncher()) {
            homeSettingsDialogShowing = true
            val builder = AlertDialog.Builder(this)
            builder.setMessage(getString(R.string.set_default_launcher_message))
            builder.setPositiveButton(getString(R.string.open_settings)) { dialog, _ -> dialog.cancel() }
            builder.setCancelable(true)
            builder.setOnCancelListener(MainCancelListener(this, 0))
            val dialog = builder.create()
            dialog.setOnShowListener(DialogShowListener(dialog, this, 1))
            dialog.show()
            return
        }
        if (prefs.getBoolean("NotificationFilterEnabled", false) && !isNotificationAccessGranted()) {
            showDialog(getString(R.string.notification_access_lost), getString(R.string.open_settings), MainDialogClickListener(this, 2), 2)
            return
        }
        if (prefs.getBoolean("AppTimerEnabled", false) && !isBlockingServiceEnabled()) {
            showDialog(getString(R.string.app_timer_access_lost), getString(R.string.open_preferences), MainDialogClickListener(this, 3), 8)
            return
        }
        if (prefs.getBoolean("NewAppInstalled", false)) {
            val packages = prefs.getString("NewAppPackageNames", "").orEmpty()
                .split(",").filter { it.isNotBlank() }.distinct()
            prefs.edit().putBoolean("NewAppInstalled", false).putString("NewAppPackageNames", "").apply()
            for (packageName in packages) {
                showNewAppDialog(this, packageName)
            }
        }
    }

    private fun showDialog(message: String, positive: String, listener: MainDialogClickListener, showKind: Int) {
        isDialogShowing = true
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setPositiveButton(positive, listener)
        builder.setNegativeButton(getString(R.string.dialog_no), null)
        builder.setCancelable(true)
        val dialog = builder.create()
        dialog.setOnShowListener(DialogShowListener(dialog, this, showKind))
        dialog.show()
    }

    private fun isDefaultLauncher(): Boolean {
        val homeIntent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
        val resolved = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY)
        return resolved?.activityInfo?.packageName == packageName
    }

    private fun isNotificationAccessGranted(): Boolean {
        val listeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners").orEmpty()
        return listeners.contains(ComponentName(this, NotificationFilterService::class.java).flattenToString())
    }

    private fun isBlockingServiceEnabled(): Boolean {
        val services = Settings.Secure.getString(contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES).orEmpty()
        return services.contains(ComponentName(this, BlockingService::class.java).flattenToString())
    }

    private fun applyFont() {
        val fontKey = prefs.getString("fontPreferenceKey", "default") ?: "default"
        val typeface = ResourcesCompat.getFont(this, getFontResId(fontKey)) ?: return
        applyFontToViewGroup(rootLayout, typeface)
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            22 -> if (resultCode == Activity.RESULT_OK) {
                Toast.makeText(applicationContext, getString(R.string.device_admin_enabled), Toast.LENGTH_SHORT).show()
            }
            321 -> {
                // Back from the app timer picker: the hold is over. With a timer set, the app
                // list opens to pick the app to use.
                holdStartTime = 0L
                buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_black)
                if (resultCode == Activity.RESULT_OK) {
                    prepareAppList()
                    startActivity(Intent(this, AppListActivity::class.java).putExtra("loadAppsInBackground", true))
                }
            }
            dumbModePickRequestCode -> {
                isDialogShowing = false
                if (resultCode == Activity.RESULT_OK) {
                    selectedPackage = data?.getStringExtra("selectedAppPackageName")
                    refreshSelectedApp()
                }
            }
        }
    }

    // ── billing ─────────────────────────────────────────────────────────────────────────────

    /** A completed purchase is acknowledged once; an acknowledged one is recorded by product. */
    fun handlePurchase(purchase: Purchase) {
        if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED) return
        if (!purchase.isAcknowledged) {
            val params = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()
            billingClient.acknowledgePurchase(params, MultiCallback(this, purchase, 0))
        } else {
            val skuPrefs = getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE).edit()
            for (product in purchase.products) {
                skuPrefs.putBoolean(product, true)
            }
            skuPrefs.apply()
        }
    }

    /** SkuStatusPrefs holds a bought product: the premium and supporter flags follow it. */
    fun applySavedPremium() {
        val skuPrefs = getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE)
        val supported = listOf("support_symbolic", "support_slight", "support").firstOrNull { skuPrefs.getBoolean(it, false) }
        val editor = prefs.edit().putBoolean("hasPurchased", true)
        if (supported != null) {
            editor.putBoolean("hasSupported", true).putString("supportedSKU", supported)
        }
        editor.apply()
    }

    /** The store's answer (both queries succeeded) decides the premium flag. */
    fun updatePremiumStatus(isPremium: Boolean) {
        Log.d("Billing", "Premium status from the store: $isPremium")
        setPurchased(isPremium)
    }

    fun onPurchaseAcknowledged() {
        Toast.makeText(applicationContext, getString(R.string.purchase_thank_you), Toast.LENGTH_SHORT).show()
    }

    fun setPurchased(purchased: Boolean) {
        prefs.edit().putBoolean("hasPurchased", purchased).apply()
    }
}
