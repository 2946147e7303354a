/*
 * Shows the second page of launcher slots, keys selected_app_13 to selected_app_27, each a
 * FrameLayout holding an icon ImageView and a label TextView. Slot contents come from the
 * "SelectedApps" preferences: the bare key holds a package name or http(s) URL, and "key-name"
 * holds the label or "NO_ICON" for an empty placeholder. A tap launches the stored app or URL,
 * opens the slot options dialog, or, on a placeholder, opens ThirdMiddleMenuActivity through
 * resultLauncher, whose result comes back to refreshAppSlot. Results reaching onActivityResult
 * also start a 21-second per-slot countdown whose start and expiry times are saved in "AppPrefs",
 * so onResume can restart unexpired ones. countdownTimers and countdownRunning are shared by
 * startSlotCountdown, the options dialog and onDestroy, and receiverRegistered pairs the receiver
 * registration in onResume with its removal in onPause and onDestroy.
 */
package com.belvirio.dumbphonelauncher.menu

import app.tasks.ActivityHelper
import app.ui.AppLongPressListener
import app.ui.BaseThemedActivity
import app.ui.DialogStatusBarHider
import constraints.ConstraintBroadcastReceiver
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import java.net.URL
import java.util.Locale

/**
 * Activity for slots 13 to 27; each slot key is mapped by hand to its fl_app, iv_app and tv_app
 * view IDs in several when blocks below, so adding a slot means extending every one of them and
 * the key lists.
 */
class SecondMiddleMenuActivity : BaseThemedActivity() {

    companion object {
        @JvmField
        val DEFAULT_VALUE = 0
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set in onCreate to the "AppPrefs" file; it is lateinit, so any read before onCreate throws
     * UninitializedPropertyAccessException. onResume, onActivityResult and the timers' onFinish
     * all depend on it.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * Assigned in onCreate after the layout is inflated; reading it earlier throws.
     */
    private lateinit var gotoThirdMiddleMenuButton: Button
    /**
     * At most one live CountDownTimer per slot key; startSlotCountdown cancels the old entry
     * before storing a new one, and onDestroy cancels them all so no tick writes to views after
     * the activity is gone.
     */
    private val countdownTimers = mutableMapOf<String, CountDownTimer?>()
    /**
     * True from the start of a slot's countdown until its onFinish, or false when
     * startSlotCountdown finds the expiry already past. A key with no entry counts as false
     * through getOrDefault in showAppOptionsDialog.
     */
    @JvmField val countdownRunning = mutableMapOf<String, Boolean>()
    /**
     * Tracks whether uninstallReceiver is registered, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered and onPause and onDestroy can
     * both run after a single onResume.
     */
    private var receiverRegistered = false
    /**
     * Registered while the activity is being constructed, since registerForActivityResult must be
     * called before the activity reaches STARTED. Only a RESULT_OK result carrying an "appKey"
     * extra refreshes that slot; a cancelled pick or a missing extra changes nothing.
     */
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            result: ActivityResult ->
        if (result.resultCode == Activity.RESULT_OK) {
            result.data?.getStringExtra("appKey")?.let { refreshAppSlot(it) }
        }
    }

    /**
     * Depth-first walk over the view tree: every TextView, including subclasses such as Button,
     * gets the typeface, and nested ViewGroups are searched recursively.
     */
    private fun applyTypefaceToTextViews(root: ViewGroup, typeface: Typeface) {
        for (i in 0 until root.childCount) {
            val child = root.getChildAt(i)
            if (child is TextView) {
                child.typeface = typeface
                // Force refresh in case root view isn't inflated yet
                child.invalidate()
                // A new typeface can change glyph widths, so a new layout pass is needed besides
                // the redraw, or labels may keep their old measured size.
                child.requestLayout()
            } else if (child is ViewGroup) {
                applyTypefaceToTextViews(child, typeface)
            }
        }
    }

    // Only valid when the text starts with http:// or https:// and parses as a URI
    private fun isValidURL(url: String): Boolean {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            return false
        }
        return try {
            URL(url).toURI()
            true
        } catch (e: Exception) {
            Log.d("URLValidation", "Invalid URL: $url", e)
            false
        }
    }

    /**
     * Launches whatever the slot key stores: a valid http(s) URL opens in WebViewActivity, a
     * package with a launch intent starts that app, a package without one resets the slot to a
     * placeholder, and a missing or empty value sends the user to MiddleMenuActivity.
     */
    fun launchSelectedApp(app: String) {
        val sharedPreferences = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
        val packageNameOrURL = sharedPreferences.getString(app, null)

        if (!packageNameOrURL.isNullOrEmpty()) {
            // Validate and launch URL if it's a valid URL
            if (isValidURL(packageNameOrURL)) {
                Log.d("AppLaunch", "Launching URL: $packageNameOrURL")
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    putExtra("URL", packageNameOrURL)
                    putExtra("APP_KEY", app) // Key for shared preferences
                    // Each slot gets its own action, e.g. ACTION_VIEW_selected_app_15, so intents
                    // for different slots differ under Intent.filterEquals even though they target
                    // the same activity.
                    action = "com.belvirio.dumbphonelauncher.ACTION_VIEW_$app"
                    // NEW_TASK with CLEAR_TOP removes activities above an existing WebViewActivity
                    // in its task, and EXCLUDE_FROM_RECENTS keeps the started task out of the
                    // recent apps list.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                }
                startActivity(intent)
                // overridePendingTransition is deprecated from API 34, hence the suppression; it
                // fades between this menu and the web view.
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            } else {
                // Launch app if valid package name
                val intent: Intent? = packageManager.getLaunchIntentForPackage(packageNameOrURL)?.apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                if (intent != null) {
                    Log.d("AppLaunch", "Launching App: $packageNameOrURL")
                    startActivity(intent)
                } else {
                    Log.d("AppLaunch", "App not found: $packageNameOrURL")
                    val currentPackageName = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                        .getString(app, "")
                    if (!currentPackageName.isNullOrEmpty()) {
                        // App does not exist on device but existed previously
                        val editor = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).edit()
                        editor.putString(app, "")
                        editor.putString("$app-name", "NO_ICON")
                        editor.apply()

                        Toast.makeText(applicationContext, getString(R.string.can_not_open_app), Toast.LENGTH_SHORT).show()
                        refreshAppSlot(app)
                    }
                }
            }
        } else {
            // With nothing stored, the user goes to MiddleMenuActivity with no transition
            // animation (0, 0).
            Log.d("AppLaunch", "No app or URL configured for $app")
            val intent = Intent(this, MiddleMenuActivity::class.java)
            startActivity(intent)
            @Suppress("DEPRECATION")
            overridePendingTransition(0, 0)
        }
    }
    /**
     * Redraws one slot from "SelectedApps": a "NO_ICON" name makes it a hidden placeholder whose
     * tap picks an app, any other name makes it a visible icon whose tap opens the options dialog.
     * It also installs the long-press feedback and dialog on the icon every time it runs.
     */
    fun refreshAppSlot(appKey: String) {
        val appSharedPrefs = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
        // A missing name reads as "", which is not "NO_ICON", so such a slot is drawn as a visible
        // icon with an empty label.
        val appName = appSharedPrefs.getString("${appKey}-name", null) ?: ""

        // Keys outside selected_app_13 to selected_app_27 return here, before the later lookups
        // run.
        val appContainerId = when (appKey) {
            "selected_app_13" -> R.id.fl_app_13
            "selected_app_14" -> R.id.fl_app_14
            "selected_app_15" -> R.id.fl_app_15
            "selected_app_16" -> R.id.fl_app_16
            "selected_app_17" -> R.id.fl_app_17
            "selected_app_18" -> R.id.fl_app_18
            "selected_app_19" -> R.id.fl_app_19
            "selected_app_20" -> R.id.fl_app_20
            "selected_app_21" -> R.id.fl_app_21
            "selected_app_22" -> R.id.fl_app_22
            "selected_app_23" -> R.id.fl_app_23
            "selected_app_24" -> R.id.fl_app_24
            "selected_app_25" -> R.id.fl_app_25
            "selected_app_26" -> R.id.fl_app_26
            "selected_app_27" -> R.id.fl_app_27
            else -> null
        } ?: return

        // The nullable lookups below mean that if the container is absent from the layout, every
        // later view change in this method does nothing.
        val appContainer = findViewById<FrameLayout?>(appContainerId)

        val imageId = when (appKey) {
            "selected_app_13" -> R.id.iv_app_13
            "selected_app_14" -> R.id.iv_app_14
            "selected_app_15" -> R.id.iv_app_15
            "selected_app_16" -> R.id.iv_app_16
            "selected_app_17" -> R.id.iv_app_17
            "selected_app_18" -> R.id.iv_app_18
            "selected_app_19" -> R.id.iv_app_19
            "selected_app_20" -> R.id.iv_app_20
            "selected_app_21" -> R.id.iv_app_21
            "selected_app_22" -> R.id.iv_app_22
            "selected_app_23" -> R.id.iv_app_23
            "selected_app_24" -> R.id.iv_app_24
            "selected_app_25" -> R.id.iv_app_25
            "selected_app_26" -> R.id.iv_app_26
            "selected_app_27" -> R.id.iv_app_27
            else -> throw IllegalArgumentException("Invalid app key")
        }

        val textId = when (appKey) {
            "selected_app_13" -> R.id.tv_app_13
            "selected_app_14" -> R.id.tv_app_14
            "selected_app_15" -> R.id.tv_app_15
            "selected_app_16" -> R.id.tv_app_16
            "selected_app_17" -> R.id.tv_app_17
            "selected_app_18" -> R.id.tv_app_18
            "selected_app_19" -> R.id.tv_app_19
            "selected_app_20" -> R.id.tv_app_20
            "selected_app_21" -> R.id.tv_app_21
            "selected_app_22" -> R.id.tv_app_22
            "selected_app_23" -> R.id.tv_app_23
            "selected_app_24" -> R.id.tv_app_24
            "selected_app_25" -> R.id.tv_app_25
            "selected_app_26" -> R.id.tv_app_26
            "selected_app_27" -> R.id.tv_app_27
            else -> throw IllegalArgumentException("Invalid app key")
        }

        val appImageView = appContainer?.findViewById<ImageView?>(imageId)
        val textView = appContainer?.findViewById<TextView?>(textId)

        // A placeholder keeps its container in the layout at alpha 0 so its cell stays touchable;
        // the container's listener opens ThirdMiddleMenuActivity through resultLauncher so the
        // picked slot key comes back to refreshAppSlot.
        if (appName == "NO_ICON") {
            // 🚀 Turn it into an EMPTY PLACEHOLDER again
            appContainer?.alpha = 0f // Makes it invisible but clickable
            textView?.visibility = View.INVISIBLE
            appImageView?.isClickable = false
            appContainer?.setOnClickListener {
                val intent = Intent(this, ThirdMiddleMenuActivity::class.java)
                resultLauncher.launch(intent)
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        } else {
            // ✅ Show the icon normally
            appContainer?.alpha = 1f
            textView?.visibility = View.VISIBLE
            textView?.text = appName
            appImageView?.isClickable = true
            // A View holds one click listener, so this replaces the direct launch set in onCreate:
            // after onResume refreshes a filled slot, tapping its icon opens the options dialog
            // instead of launching.
            appImageView?.setOnClickListener {
                showAppOptionsDialog(appKey, appName)
            }
        }
        checkSelectedAppKey(appKey)
        // Replaces the long-press listener set in onCreate on every refresh; returning true
        // consumes the press so no click follows it.
        appImageView?.setOnLongClickListener { view ->
            // Prevent ripple by clearing any visual feedback
            view.isPressed = false // Stop any visual feedback
            view.isSelected = false
            view.isActivated = false
            view.foreground = null // Clear foreground drawable

            // Scale down feedback (subtle 5%)
            view.animate()
                .scaleX(0.95f)
                .scaleY(0.95f)
                .setDuration(80)
                .withEndAction {
                    view.animate()
                        .scaleX(1f)
                        .scaleY(1f)
                        .setDuration(80)
                        .start()
                }.start()

            // VibratorManager exists from API 31 (S); older devices get the Vibrator service
            // directly.
            val vibrator = if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION")
                getSystemService(VIBRATOR_SERVICE) as Vibrator
            }

            // API 29+ uses the predefined click effect, API 26+ a 50 ms one-shot at default
            // amplitude, and older devices vibrate 50 ms right here and yield null so the let
            // below skips a second vibration.
            val vibrationEffect = when {
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                    VibrationEffect.createPredefined(VibrationEffect.EFFECT_CLICK)
                }
                android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O -> {
                    VibrationEffect.createOneShot(50, VibrationEffect.DEFAULT_AMPLITUDE)
                }
                else -> {
                    @Suppress("DEPRECATION")
                    vibrator.vibrate(50)
                    null
                }
            }
            vibrationEffect?.let { vibrator.vibrate(it) }

            // fromLongPress removes the open option, leaving only change and remove.
            showAppOptionsDialog(appKey, appName, fromLongPress = true)
            true
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK && data != null) {
            val appKey = data.getStringExtra("appKey")
            val appPackageName = data.getStringExtra("selectedAppPackageName")
            val url = data.getStringExtra("URL")
            if (appKey != null) {
                // Handle app slots and non-app slots separately for clarity
                if (appPackageName != null) {
                    // App slot with a package name
                    refreshAppSlot(appKey)
                } else if (url != null) {
                    // Non-app slot with a URL
                    refreshAppSlot(appKey)
                }

                // Start countdown for this app slot
                val startTime = System.currentTimeMillis()
                // Expiry is 3 × 7000 = 21000 ms after now; with startTime 1,000,000 the expiry is
                // 1,021,000. Both values are saved so onResume can restart the countdown after the
                // activity is recreated.
                val expiryTime = startTime + (3 * 7000)

                prefs.edit {
                    putLong("${appKey}_startTime", startTime)
                    putLong("${appKey}_expiryTime", expiryTime)
                }
                startSlotCountdown(expiryTime, appKey)
                // CHECK IF ALL APPS WERE JUST SET
                val appKeys = listOf(
                    "selected_app_13", "selected_app_14", "selected_app_15",
                    "selected_app_16", "selected_app_17", "selected_app_18",
                    "selected_app_19", "selected_app_20", "selected_app_21",
                    "selected_app_22", "selected_app_23", "selected_app_24",
                    "selected_app_25", "selected_app_26", "selected_app_27"
                )
                // True only when all 15 keys hold a non-empty value; a slot reset to "" by removal
                // or a vanished app counts as unfilled.
                val allAppsSet = appKeys.all {
                    val pkg = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).getString(it, "")
                    !pkg.isNullOrEmpty()
                }

                // SHOW DIALOG IF THIS IS THE FIRST TIME ALL APPS ARE FILLED
                val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                val hasVisitedThirdMenu = prefs.getBoolean("HasVisitedThirdMenu", false)
                val hasDialogBeenShown = prefs.getBoolean("HasDialogBeenShown", false)

                // SAVE THE CURRENT STATE
                prefs.edit {
                    // Rewritten on every result, so it can go back from true to false once a slot
                    // is cleared.
                    putBoolean("AllSlotsFilled", allAppsSet)
                }
                // ONLY SHOW DIALOG IF ALL APPS ARE FILLED AND DIALOG HASN'T BEEN SHOWN BEFORE
                if (allAppsSet && !hasVisitedThirdMenu && !hasDialogBeenShown) {
                    val dialog = AlertDialog.Builder(this)
                        .setMessage(getString(R.string.dialog_go_to_3rd_menu))
                        .setPositiveButton(getString(R.string.ok)) { dialog, _ ->
                            dialog.dismiss() // just dismiss
                        }
                        .setCancelable(false) // force them to acknowledge AND click
                        .create()

                    dialog.setOnShowListener {
                        @Suppress("DEPRECATION")
                        DialogStatusBarHider(dialog, this, 0).onShow(dialog)
                    }

                    dialog.show()

                    // MARK AS SHOWN SO IT NEVER APPEARS AGAIN
                    prefs.edit { putBoolean("HasDialogBeenShown", true) }
                }
            }
        }
    }

    // Override onCreate method to initialize the activity
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout must be set and prefs assigned before anything below looks up views or reads
        // preferences.
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_middle_menu_container)
        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        // Map app icon IDs to their slot keys
        val appList = listOf(
            R.id.iv_app_13 to "selected_app_13",
            R.id.iv_app_14 to "selected_app_14",
            R.id.iv_app_15 to "selected_app_15",
            R.id.iv_app_16 to "selected_app_16",
            R.id.iv_app_17 to "selected_app_17",
            R.id.iv_app_18 to "selected_app_18",
            R.id.iv_app_19 to "selected_app_19",
            R.id.iv_app_20 to "selected_app_20",
            R.id.iv_app_21 to "selected_app_21",
            R.id.iv_app_22 to "selected_app_22",
            R.id.iv_app_23 to "selected_app_23",
            R.id.iv_app_24 to "selected_app_24",
            R.id.iv_app_25 to "selected_app_25",
            R.id.iv_app_26 to "selected_app_26",
            R.id.iv_app_27 to "selected_app_27"
        )

        // Add click listeners to each app icon
        appList.forEach { (imageViewId, appKey) ->
            val appImageView = findViewById<ImageView>(imageViewId)
            // getIdentifier returns 0 when no resource has the name, and findViewById then yields
            // null.
            val countdownTextView = findViewById<TextView>(
                resources.getIdentifier("tv_countdown_$appKey", "id", packageName)
            )
            // These icon listeners are the defaults: onResume's refreshAppSlot later swaps in the
            // options dialog for filled slots and replaces the long-press listener on every slot,
            // while placeholder icons keep this direct launch.
            appImageView.setOnClickListener { launchSelectedApp(appKey) }
            appImageView.setOnLongClickListener { checkSelectedAppKey(appKey); true }
        }
        // Runs after setContentView so the content root already holds the TextViews to restyle;
        // onResume applies it again.
        applyFontPreference()
        // Initialize buttons
        gotoThirdMiddleMenuButton = findViewById(R.id.button_third_middle_menu)
        val checkboxContainer = findViewById<android.widget.GridLayout>(R.id.container_middle_menu_grid)
        // Taps on the grid itself act as slot 27; taps that a child view handles do not reach this
        // listener.
        checkboxContainer.setOnClickListener { launchSelectedApp("selected_app_27") }
        checkboxContainer.setOnLongClickListener { checkSelectedAppKey("selected_app_27"); true }

        gotoThirdMiddleMenuButton.setOnClickListener {
            startActivity(Intent(this, ThirdMiddleMenuActivity::class.java))
        }
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // An unset hasPurchased reads as true, so on a fresh install the user counts as purchased
        // here and in onResume.
        val hasPurchased = prefs.getBoolean("hasPurchased", true)
        val isFirstVisit = prefs.getBoolean("isFirstVisitSecondMenu", true)

        // The flag is cleared right after showing, so this hint appears on the first visit only,
        // however the dialog is later closed.
        if (hasPurchased && isFirstVisit) {
            val dialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.select_apps_can_be_changed))
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss() // no navigation, just dismiss
                }
                .setCancelable(false) // Makes it harder to dismiss accidentally
                .create()

            dialog.setOnShowListener {
                @Suppress("DEPRECATION")
                DialogStatusBarHider(dialog, this, 1).onShow(dialog)
            }

            dialog.show()

            // Mark as shown so it never appears again
            prefs.edit { putBoolean("isFirstVisitSecondMenu", false) }
        }
    }

    /**
     * Runs one slot's countdown in its label TextView: the remaining time is expiry minus now,
     * e.g. expiry 1,021,000 at now 1,005,500 leaves 15,500 ms, shown through formatCountdown. A
     * remaining time of zero or less skips the timer and restores the icon and label at once.
     */
    private fun startSlotCountdown(expiryTime: Long, appKey: String) {
        val millisInFuture = expiryTime - System.currentTimeMillis()

        // Get the TextView for the countdown
        val countdownTextViewId = when (appKey) {
            "selected_app_13" -> R.id.tv_app_13
            "selected_app_14" -> R.id.tv_app_14
            "selected_app_15" -> R.id.tv_app_15
            "selected_app_16" -> R.id.tv_app_16
            "selected_app_17" -> R.id.tv_app_17
            "selected_app_18" -> R.id.tv_app_18
            "selected_app_19" -> R.id.tv_app_19
            "selected_app_20" -> R.id.tv_app_20
            "selected_app_21" -> R.id.tv_app_21
            "selected_app_22" -> R.id.tv_app_22
            "selected_app_23" -> R.id.tv_app_23
            "selected_app_24" -> R.id.tv_app_24
            "selected_app_25" -> R.id.tv_app_25
            "selected_app_26" -> R.id.tv_app_26
            "selected_app_27" -> R.id.tv_app_27
            else -> null
        }

        val countdownTextView = countdownTextViewId?.let { id ->
            val containerId = when (appKey) {
                "selected_app_13" -> R.id.fl_app_13
                "selected_app_14" -> R.id.fl_app_14
                "selected_app_15" -> R.id.fl_app_15
                "selected_app_16" -> R.id.fl_app_16
                "selected_app_17" -> R.id.fl_app_17
                "selected_app_18" -> R.id.fl_app_18
                "selected_app_19" -> R.id.fl_app_19
                "selected_app_20" -> R.id.fl_app_20
                "selected_app_21" -> R.id.fl_app_21
                "selected_app_22" -> R.id.fl_app_22
                "selected_app_23" -> R.id.fl_app_23
                "selected_app_24" -> R.id.fl_app_24
                "selected_app_25" -> R.id.fl_app_25
                "selected_app_26" -> R.id.fl_app_26
                "selected_app_27" -> R.id.fl_app_27
                else -> null
            }
            containerId?.let {
                findViewById<FrameLayout>(it)?.findViewById<TextView>(id)
            }
        }

        // Without the label view there is nowhere to show the countdown, so no timer is created
        // and no running flag changes.
        countdownTextView ?: return

        // The current label is captured now so onFinish and the expired branch can put it back
        // after the countdown text has replaced it.
        val appName   = countdownTextView.text.toString()

        // Get the image view for the app icon
        val appImageViewId = when (appKey) {
            "selected_app_13" -> R.id.iv_app_13
            "selected_app_14" -> R.id.iv_app_14
            "selected_app_15" -> R.id.iv_app_15
            "selected_app_16" -> R.id.iv_app_16
            "selected_app_17" -> R.id.iv_app_17
            "selected_app_18" -> R.id.iv_app_18
            "selected_app_19" -> R.id.iv_app_19
            "selected_app_20" -> R.id.iv_app_20
            "selected_app_21" -> R.id.iv_app_21
            "selected_app_22" -> R.id.iv_app_22
            "selected_app_23" -> R.id.iv_app_23
            "selected_app_24" -> R.id.iv_app_24
            "selected_app_25" -> R.id.iv_app_25
            "selected_app_26" -> R.id.iv_app_26
            "selected_app_27" -> R.id.iv_app_27
            else -> null
        }

        // A missing icon view also ends the method before any timer is touched.
        val appImageView = appImageViewId?.let { id -> findViewById<ImageView>(id) } ?: return

        // REMOVE any old timer for this app
        countdownTimers[appKey]?.cancel()

        if (millisInFuture > 0) {
            // Make the app icon invisible but clickable during the countdown
            appImageView.alpha = 0f  // Invisible but still clickable

            // Ticks every 100 ms; CountDownTimer posts its callbacks to the looper of the thread
            // that created it, here the main thread, so touching views in them is allowed.
            val timer = object : CountDownTimer(millisInFuture, 100) {
                override fun onTick(millisUntilFinished: Long) {
                    countdownTextView.text  = formatCountdown(millisUntilFinished)
                    // Keep the icon hidden while counting down
                    appImageView.alpha = 0f  // Keeps it invisible but still interactable
                }
                override fun onFinish() {
                    // When countdown finishes, restore app visibility and normal text
                    countdownTextView.text = appName
                    countdownRunning[appKey] = false
                    // Reset the icon to visible
                    appImageView.alpha = 1f
                    // Chooses the same outline or transparent drawable that onResume uses, with
                    // outlineEnabled defaulting to true.
                    appImageView.setImageResource(if (prefs.getBoolean("outlineEnabled", true)) R.drawable.ic_outline else R.drawable.ic_transparent)
                }
            }.start()
            countdownTimers[appKey]  = timer
            countdownRunning[appKey] = true

        } else {
            // If the countdown already finished, just show normal text
            countdownTextView.text   = appName
            countdownRunning[appKey] = false
            // Reset the icon to visible
            appImageView.alpha = 1f
            appImageView.setImageResource(if (prefs.getBoolean("outlineEnabled", true)) R.drawable.ic_outline else R.drawable.ic_transparent)
        }
    }

    /**
     * Removing the receiver here means uninstall broadcasts are not delivered while the activity
     * is paused; onResume registers it again.
     */
    override fun onPause() {
        super.onPause()

        // MiddleMenuActivity.resumed is shared with that activity. onResume sets it, and onPause
        // and onStop clear it.
        MiddleMenuActivity.resumed = false

        // UNREGISTER RECEIVER IF NEEDED
        if (receiverRegistered) {
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
    }

    /**
     * Reapplies everything the user could have changed elsewhere: font, label size, slot contents,
     * unexpired countdowns, the receiver, the purchase prompt and the icon drawable, in that
     * order.
     */
    override fun onResume() {
        super.onResume()
        MiddleMenuActivity.resumed = true

        ActivityHelper.applyImmersiveMode(this)
        applyFontPreference()
        // Adjust the font size to the saved preference
        val savedSize = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .getString("TextSizePreferenceKey", "Medium") ?: "Medium"
        // Get screen width in dp
        val screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density

        // Smaller base size on narrow screens
        val baseSp = when {
            screenWidthDp < 400f -> 9f
            screenWidthDp < 480f -> 12f
            else -> 14f
        }


        // Unknown size names fall back to 1.0; with the 9 sp base, "Large" gives 9 × 1.4 = 12.6
        // sp.
        val scale = when (savedSize) {
            "Mini"   -> 0.6f
            "Small"  -> 0.8f
            "Medium" -> 1.0f
            "Large"  -> 1.4f
            "Giga"   -> 2.0f
            "1" -> 3f
            else -> 1.0f
        }

        val finalSp = baseSp * scale

        val textViewIds = listOf(
            R.id.tv_app_13,
            R.id.tv_app_14,
            R.id.tv_app_15,
            R.id.tv_app_16,
            R.id.tv_app_17,
            R.id.tv_app_18,
            R.id.tv_app_19,
            R.id.tv_app_20,
            R.id.tv_app_21,
            R.id.tv_app_22,
            R.id.tv_app_23,
            R.id.tv_app_24,
            R.id.tv_app_25,
            R.id.tv_app_26,
            R.id.tv_app_27
        )

        textViewIds.forEach { id ->
            val tv = findViewById<TextView>(id)
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalSp)
            tv.gravity = Gravity.CENTER
        }
        val appKeys = listOf(
            "selected_app_13", "selected_app_14", "selected_app_15",
            "selected_app_16", "selected_app_17", "selected_app_18",
            "selected_app_19", "selected_app_20", "selected_app_21",
            "selected_app_22", "selected_app_23", "selected_app_24",
            "selected_app_25", "selected_app_26", "selected_app_27"
        )
        // refreshAppSlot runs for every slot so the listeners and visibility match the stored
        // choices, including changes made in other activities.
        appKeys.forEach { key ->
            getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).getString(key, null)
            refreshAppSlot(key)
        }

        // Check and resume countdowns for all apps
        prefs.edit {
            putString(
                "lastActivity",
                "SecondMiddleMenuActivity"
            )
        }
        // Only countdowns whose saved expiry is still ahead restart; an unset expiry reads as 0
        // and is skipped, as is any expiry already in the past.
        appKeys.forEach { appKey ->
            val startTime = prefs.getLong("${appKey}_startTime", 0)
            val expiryTime = prefs.getLong("${appKey}_expiryTime", 0)
            if (expiryTime > 0 && System.currentTimeMillis() < expiryTime) {
                startSlotCountdown(expiryTime, appKey)
            }
        }
        if (!receiverRegistered) {
            val filter = IntentFilter("com.belvirio.dumbphonelauncher.APP_UNINSTALLED")
            // RECEIVER_NOT_EXPORTED keeps other apps' broadcasts from reaching the receiver; the
            // flag guard prevents a second registration.
            registerReceiver(uninstallReceiver, filter, RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        // Mark that the user has visited the Second Middle Menu
        getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .edit { putBoolean("VisitedSecondMiddleMenu", true) }
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val hasPurchased = prefs.getBoolean("hasPurchased", true)

        // Only show the dialog if the user hasn't purchased
        if (!hasPurchased) {
            val view = AlertDialog.Builder(this)
                .setMessage(getString(R.string.select_apps_for_selection))
                .setPositiveButton(getString(R.string.button_go_to_purchase)) { dialog, _ ->
                    dialog.dismiss()
                    val intent = Intent(android.provider.Settings.ACTION_SETTINGS)
                    startActivity(intent)
                }
                .setCancelable(true)
                .create()

            // Back closes the dialog because it is cancelable; this listener adds no further
            // action.
            view.setOnCancelListener {
                // User pressed back — block it by NOT calling anything!
                // Leave them on SecondMiddleMenuActivity
            }

            view.setOnShowListener {
                @Suppress("DEPRECATION")
                DialogStatusBarHider(view, this, 2).onShow(view)
            }

            view.show()
        }
        // Every resume resets all 15 icons to the outline or transparent drawable, overwriting
        // whatever image they held.
        val isOutlineEnabled = prefs.getBoolean("outlineEnabled", true)
        val drawableRes = if (isOutlineEnabled) R.drawable.ic_outline else R.drawable.ic_transparent
        listOf(
            R.id.iv_app_13,
            R.id.iv_app_14,
            R.id.iv_app_15,
            R.id.iv_app_16,
            R.id.iv_app_17,
            R.id.iv_app_18,
            R.id.iv_app_19,
            R.id.iv_app_20,
            R.id.iv_app_21,
            R.id.iv_app_22,
            R.id.iv_app_23,
            R.id.iv_app_24,
            R.id.iv_app_25,
            R.id.iv_app_26,
            R.id.iv_app_27
        ).forEach { id ->
            findViewById<ImageView>(id).setImageDrawable(AppCompatResources.getDrawable(this, drawableRes))
        }
    }


    /**
     * Initialized during construction like every property, so it exists before onResume first
     * registers it.
     */
    private val uninstallReceiver = ConstraintBroadcastReceiver(4, this)

    // Method to apply font preference dynamically
    private fun applyFontPreference() {
        val prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val fontKey = prefs.getString("fontPreferenceKey", "default")?.lowercase(Locale.ROOT)

        val resId = when (fontKey) {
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

        // If getFont yields null, the let below is skipped and text keeps its current typeface.
        val typeface = ResourcesCompat.getFont(this, resId)
        // Apply to all TextViews in root view
        typeface?.let {
            // android.R.id.content is the frame that holds the layout from setContentView, so
            // every label and button of this screen is reached.
            val root = findViewById<ViewGroup>(android.R.id.content)
            applyTypefaceToTextViews(root, it)
        }
    }

    // Matches the key against the known slots; no slot needs extra handling
    private fun checkSelectedAppKey(appKey: String){
        when (appKey) {
            "selected_app_13" -> {}
            "selected_app_14" -> {}
            "selected_app_15" -> {}
            "selected_app_16" -> {}
            "selected_app_17" -> {}
            "selected_app_18" -> {}
            "selected_app_19" -> {}
            "selected_app_20" -> {}
            "selected_app_21" -> {}
            "selected_app_22" -> {}
            "selected_app_23" -> {}
            "selected_app_24" -> {}
            "selected_app_25" -> {}
            "selected_app_26" -> {}
            "selected_app_27" -> {}
        }
    }

    /**
     * Options for a filled slot: open it (blocked while its countdown runs), pick another app for
     * it, or clear it. A long press asks for editing, so it offers only the last two.
     */
    fun showAppOptionsDialog(appKey: String, appName: String, fromLongPress: Boolean = false) {
        val open = getString(R.string.slot_option_open)
        val change = getString(R.string.slot_option_change)
        val remove = getString(R.string.slot_option_remove)
        // The long-press variant is two items and the tap variant three, so the index from
        // setItems is looked up in this same array.
        val options = if (fromLongPress) arrayOf(change, remove) else arrayOf(open, change, remove)

        val dialog = AlertDialog.Builder(this)
            .setTitle(appName)
            .setItems(options) { _, which ->
                when (options[which]) {
                    open -> {
                        // Opening is refused while the slot's countdown runs; a slot with no entry
                        // in countdownRunning opens normally.
                        if (countdownRunning.getOrDefault(appKey, false)) {
                            Toast.makeText(applicationContext, getString(R.string.countdown_active_toast), Toast.LENGTH_SHORT).show()
                        } else {
                            launchSelectedApp(appKey)
                        }
                    }
                    change -> {
                        // The slot's change path: the picker, or the hold-to-change wait once the
                        // slot has been changed twice.
                        val icon = findViewById<ImageView>(resources.getIdentifier(appKey.replace("selected_app_", "iv_app_"), "id", packageName))
                        AppLongPressListener(this, appKey, icon, 2).onLongClick(icon)
                    }
                    else -> {
                        // The same empty value and "NO_ICON" name a vanished app leaves behind.
                        getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).edit {
                            putString(appKey, "")
                            putString("$appKey-name", "NO_ICON")
                        }
                        refreshAppSlot(appKey)
                    }
                }
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener(DialogStatusBarHider(dialog, this, 3))
        dialog.show()
    }

    /**
     * Countdown label text: hours, minutes and seconds left, e.g. 21000 ms gives "00:00:21".
     */
    fun formatCountdown(millisUntilFinished: Long): String {
        // Seconds and minutes wrap at 60, hours do not: 3,725,000 ms gives 1 hour, 2 minutes and 5
        // seconds, and 25 hours left stays 25 hours.
        val seconds = (millisUntilFinished / 1000) % 60
        val minutes = (millisUntilFinished / (1000 * 60)) % 60
        val hours = millisUntilFinished / (1000 * 60 * 60)
        return getString(R.string.countdown_format, hours, minutes, seconds)
    }

    /**
     * Clears the shared resumed flag again, so it is false even if onStop follows without a
     * matching onPause change.
     */
    override fun onStop() {
        super.onStop()
        Log.d("SecondMiddleMenuActivity", "onStop called")
        MiddleMenuActivity.resumed = false
    }

    /**
     * Runs when an intent is delivered to this existing instance; a HOME intent while the shared
     * resumed flag is true opens MainActivity, and otherwise nothing happens.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // If this is a HOME intent while this menu is active:
        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            if(MiddleMenuActivity.resumed){
                val homeIntent = Intent(this, MainActivity::class.java)
                startActivity(homeIntent)
            }
        }
    }

    /**
     * Unregistering happens before super.onDestroy, guarded by the same flag as onPause, and every
     * slot timer is cancelled so none of them ticks after the views are destroyed.
     */
    override fun onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
        countdownTimers.values.forEach { it?.cancel() }
        super.onDestroy()
    }


}
