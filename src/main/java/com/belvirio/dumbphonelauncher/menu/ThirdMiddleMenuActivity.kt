/*
 * Shows a grid of fifteen app slots (keys selected_app_28 to selected_app_42), each holding a
 * package name or an http(s) URL in the SelectedApps preferences, with "<key>-name" holding a
 * label or the NO_ICON marker. onCreate wires the first click and long-press listeners, the
 * background and button navigation, and a one-time startup dialog. onResume then sizes the labels
 * and rebuilds each slot through refreshAppSlot, restarts unexpired countdowns saved in AppPrefs,
 * registers the uninstall receiver and redraws the keycap icons. A tap goes through
 * launchSelectedApp, which opens the URL, launches the package, or clears a slot whose package is
 * gone. appKeys, slotIds, iconIds and labelIds are parallel lists that are always indexed
 * together.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import app.tasks.ActivityHelper
import app.ui.ActionClickListener
import app.ui.AppLongPressListener
import app.ui.BaseThemedActivity
import app.ui.LongClickConsumer
import app.ui.MenuCountdownTimer
import app.ui.SettingsDialogShowListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import constraints.ConstraintBroadcastReceiver
import java.net.URL

class ThirdMiddleMenuActivity : BaseThemedActivity() {
    private val handler = Handler(Looper.getMainLooper())
    /**
     * One timer per slot key. startCountdown cancels a key's old timer before storing a new one,
     * and onDestroy cancels every stored timer. Entries are overwritten but never removed.
     */
    val countdownTimers = mutableMapOf<String, CountDownTimer?>()
    @JvmField val countdownActive = mutableMapOf<String, Boolean>()
    /**
     * Guards register and unregister calls. onResume registers only when this is false, and
     * onPause and onDestroy unregister only when it is true, so the receiver is never unregistered
     * twice.
     */
    var receiverRegistered = false
    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires. The callback discards whatever result comes back.
     */
    val activityResultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { _ -> }
    /**
     * Holds the AppPrefs store and is assigned in onCreate. onActivityResult, onResume and
     * startCountdown read it, so they must not run before onCreate.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Registered in onResume for the APP_UNINSTALLED action and unregistered in onPause, so it
     * only receives while this menu is in the foreground.
     */
    val uninstallReceiver = ConstraintBroadcastReceiver(5, this)

    /**
     * Opens whatever the slot holds. A non-empty value that is a well-formed http(s) URL goes to
     * WebViewActivity. Any other non-empty value is treated as a package name. An empty or missing
     * value sends the user to SecondMiddleMenuActivity.
     */
    fun launchSelectedApp(appKey: String) {
        val sharedPref = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
        val packageNameOrUrl = sharedPref.getString(appKey, null)

        if (!packageNameOrUrl.isNullOrEmpty()) {
            // Only http(s) links that parse as a URI open in the web view
            val isValidUrl = (packageNameOrUrl.startsWith("http://") || packageNameOrUrl.startsWith("https://")) && try {
                URL(packageNameOrUrl).toURI()
                true
            } catch (e: Exception) {
                Log.d("URLValidation", "Invalid URL: $packageNameOrUrl", e)
                false
            }
            if (isValidUrl) {
                Log.d("AppLaunch", "Launching URL: $packageNameOrUrl")
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    putExtra("URL", packageNameOrUrl)
                    putExtra("APP_KEY", appKey)
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    // The action embeds the slot key. Intent.filterEquals ignores extras, so this
                    // keeps intents for different slots distinct even though they share a target
                    // class.
                    action = "com.belvirio.dumbphonelauncher.ACTION_VIEW_$appKey"
                }
                startActivity(intent)
                overridePendingTransition(R.anim.fade_in, R.anim.scale_down)
                return
            }
            val packageName = packageNameOrUrl
            // getLaunchIntentForPackage returns null when the package has no launchable activity
            // visible to this app, which leads to the clearing branch below.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
            if (launchIntent != null) {
                Log.d("AppLaunch", "Launching App: $packageName")
                startActivity(launchIntent)
            } else {
                Log.d("AppLaunch", "App not found: $packageName")
                val currentPackageName = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                    .getString(appKey, "")
                if (!currentPackageName.isNullOrEmpty()) {
                    // Clearing writes an empty value and the NO_ICON marker. The next tap then
                    // takes the empty-slot branch, and refreshAppSlot makes the slot fully
                    // transparent.
                    getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).edit().apply {
                        putString(appKey, "")
                        putString("$appKey-name", "NO_ICON")
                        apply()
                        Toast.makeText(applicationContext, getString(R.string.app_name_not_found), Toast.LENGTH_SHORT).show()
                    }
                    refreshAppSlot(appKey)
                }
            }
        } else {
            Log.d("AppLaunch", "No app or URL configured for $appKey")
            // An empty slot opens the second menu with no transition animation.
            val intent = Intent(this, SecondMiddleMenuActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }
    }

    /**
     * Index i in this list matches index i in slotIds, iconIds and labelIds; for example, index 0
     * gives selected_app_28, slot_app_28, icon_app_28 and label_app_28. Reordering only one list
     * breaks that mapping.
     */
    private val appKeys = listOf(
        "selected_app_28", "selected_app_29", "selected_app_30",
        "selected_app_31", "selected_app_32", "selected_app_33",
        "selected_app_34", "selected_app_35", "selected_app_36",
        "selected_app_37", "selected_app_38", "selected_app_39",
        "selected_app_40", "selected_app_41", "selected_app_42"
    )

    private val slotIds = listOf(
        R.id.slot_app_28, R.id.slot_app_29, R.id.slot_app_30,
        R.id.slot_app_31, R.id.slot_app_32, R.id.slot_app_33,
        R.id.slot_app_34, R.id.slot_app_35, R.id.slot_app_36,
        R.id.slot_app_37, R.id.slot_app_38, R.id.slot_app_39,
        R.id.slot_app_40, R.id.slot_app_41, R.id.slot_app_42
    )

    private val iconIds = listOf(
        R.id.icon_app_28, R.id.icon_app_29, R.id.icon_app_30,
        R.id.icon_app_31, R.id.icon_app_32, R.id.icon_app_33,
        R.id.icon_app_34, R.id.icon_app_35, R.id.icon_app_36,
        R.id.icon_app_37, R.id.icon_app_38, R.id.icon_app_39,
        R.id.icon_app_40, R.id.icon_app_41, R.id.icon_app_42
    )

    private val labelIds = listOf(
        R.id.label_app_28, R.id.label_app_29, R.id.label_app_30,
        R.id.label_app_31, R.id.label_app_32, R.id.label_app_33,
        R.id.label_app_34, R.id.label_app_35, R.id.label_app_36,
        R.id.label_app_37, R.id.label_app_38, R.id.label_app_39,
        R.id.label_app_40, R.id.label_app_41, R.id.label_app_42
    )

    /**
     * Rebuilds one slot from SelectedApps, where a missing "-name" entry reads as an empty label.
     * An unknown key gives indexOf -1, so getOrNull returns null and the method returns before
     * touching any view.
     */
    fun refreshAppSlot(appKey: String) {
        val sharedPref = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
        val appName = sharedPref.getString("$appKey-name", null) ?: ""

        val slotId = slotIds.getOrNull(appKeys.indexOf(appKey)) ?: return
        val slotView = findViewById<FrameLayout?>(slotId)
        val iconView = slotView?.findViewById<ImageView?>(iconIds[appKeys.indexOf(appKey)])
        val labelView = slotView?.findViewById<TextView?>(labelIds[appKeys.indexOf(appKey)])

        when (appName) {
            "NO_ICON" -> {
                slotView?.alpha = 0f
                labelView?.visibility = View.INVISIBLE
                iconView?.isClickable = false
                slotView?.setOnClickListener { startActivity(Intent(this, SecondMiddleMenuActivity::class.java)) }
            }
            else -> {
                slotView?.alpha = 1f
                labelView?.visibility = View.VISIBLE
                labelView?.text = appName
                iconView?.isClickable = true
                // This replaces the click listener set in onCreate. An empty name launches the
                // slot directly; a named slot is handled by ActionClickListener.
                iconView?.setOnClickListener { if (appName.isEmpty()) launchSelectedApp(appKey) else ActionClickListener(this, appKey, appName, 3).onClick(it) }
            }
        }
        validateAppKey(appKey)
        // Runs on every refresh, so after the first onResume this listener replaces the
        // listener set in onCreate.
        iconView?.setOnLongClickListener(AppLongPressListener(this, appKey, iconView, 3))
    }

    /**
     * Handles a result only when the code is RESULT_OK and an Intent is present. The slot
     * refreshes only if a package or URL extra came back, but any result that carries an appKey
     * starts the countdown.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val appKey = data.getStringExtra("appKey")
            val packageName = data.getStringExtra("selectedAppPackageName")
            val url = data.getStringExtra("URL")

            if (appKey != null) {
                when {
                    packageName != null -> refreshAppSlot(appKey)
                    url != null -> refreshAppSlot(appKey)
                }
                // Start a 21-second countdown for the newly assigned slot
                val startTime = System.currentTimeMillis()
                // For example, a start time of 1,000,000 ms gives an expiry of 1,021,000 ms.
                val expiryTime = startTime + 21_000L
                // Saving both times lets onResume restart the countdown if the activity is
                // recreated before the expiry.
                prefs.edit().apply {
                    putLong("${appKey}_startTime", startTime)
                    putLong("${appKey}_expiryTime", expiryTime)
                    apply()
                }
                startCountdown(expiryTime, appKey)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_third_middle_menu)
        prefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

        // Repeats the iconIds/appKeys pairing by hand. The listeners set here only last until
        // onResume calls refreshAppSlot.
        listOf(
            Pair(R.id.icon_app_28, "selected_app_28"),
            Pair(R.id.icon_app_29, "selected_app_29"),
            Pair(R.id.icon_app_30, "selected_app_30"),
            Pair(R.id.icon_app_31, "selected_app_31"),
            Pair(R.id.icon_app_32, "selected_app_32"),
            Pair(R.id.icon_app_33, "selected_app_33"),
            Pair(R.id.icon_app_34, "selected_app_34"),
            Pair(R.id.icon_app_35, "selected_app_35"),
            Pair(R.id.icon_app_36, "selected_app_36"),
            Pair(R.id.icon_app_37, "selected_app_37"),
            Pair(R.id.icon_app_38, "selected_app_38"),
            Pair(R.id.icon_app_39, "selected_app_39"),
            Pair(R.id.icon_app_40, "selected_app_40"),
            Pair(R.id.icon_app_41, "selected_app_41"),
            Pair(R.id.icon_app_42, "selected_app_42")
        ).forEach { (iconId, appKey) ->
            val iconView = findViewById<ImageView>(iconId)
            val countdownView = findViewById<TextView>(
                resources.getIdentifier("tv_countdown_$appKey", "id", packageName)
            )
            iconView.setOnClickListener {
                launchSelectedApp(appKey)
            }
            iconView.setOnLongClickListener(AppLongPressListener(this, appKey, iconView, 3))
        }
        applyFontPreference()
        val rootView = findViewById<GridLayout>(R.id.main_menu_root)
        // A tap on the grid background, outside any slot, returns to MainActivity.
        rootView.setOnClickListener {
            startActivity(Intent(this, MainActivity::class.java))
            overridePendingTransition(R.anim.grow_update, R.anim.shrink_update)
        }
        rootView.setOnLongClickListener(LongClickConsumer(1))
        // The button under the grid leads on to the fourth menu, as the second menu's leads here.
        findViewById<View>(R.id.button_fourth_middle_menu).setOnClickListener { startActivity(Intent(this, FourthMiddleMenuActivity::class.java)) }
        val sharedPrefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The flag defaults to true and is cleared right after show(). The dialog cannot be
        // cancelled, yet it will not return even if the activity is destroyed before OK is
        // pressed.
        val isFirstVisit = sharedPrefs.getBoolean("isFirstVisitThirdMiddleMenu", true)
        if (isFirstVisit) {
            val message = getString(R.string.startup_message_three)
            val dialog = AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton("OK") { it, _ -> }
                .setCancelable(false)
                .create()
            dialog.setOnShowListener(SettingsDialogShowListener(dialog, this, 4))
            dialog.show()
            sharedPrefs.edit { putBoolean("isFirstVisitThirdMiddleMenu", false) }
        }
    }

    /**
     * onPause normally unregisters first, so the flag prevents a second unregister. Cancelling the
     * timers stops them from updating views of a destroyed activity.
     */
    override fun onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
        countdownTimers.values.forEach { it?.cancel() }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // MiddleMenuActivity.resumed is a shared flag that this activity sets in onResume and
        // clears in onPause and onStop. A Home press while it is set goes to MainActivity.
        if (intent.hasCategory(Intent.CATEGORY_HOME) && MiddleMenuActivity.resumed) {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    override fun onPause() {
        super.onPause()
        // Unregistering here keeps the uninstall receiver active only between onResume and
        // onPause.
        MiddleMenuActivity.resumed = false
        if (receiverRegistered) {
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()
        MiddleMenuActivity.resumed = true
        ActivityHelper.applyImmersiveMode(this)
        applyFontPreference()
        val sharedPrefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val textSizePref = sharedPrefs.getString("TextSizePreferenceKey", "Medium") ?: "Medium"
        // Width is in dp. For example, 1080 px at density 2.75 is about 392.7 dp, which gives a
        // base of 9f; "Large" then yields 9 × 1.4 = 12.6 sp.
        val screenWidthDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val baseTextSize = when {
            screenWidthDp < 400 -> 9f
            screenWidthDp < 480 -> 12f
            else -> 14f
        }
        // Any unrecognized stored value falls back to a multiplier of 1.0.
        val textSizeMultiplier = when (textSizePref) {
            "Mini" -> 0.6f
            "Small" -> 0.8f
            "Medium" -> 1.0f
            "Large" -> 1.4f
            "Giga" -> 2.0f
            "1" -> 3.0f
            else -> 1.0f
        }
        val updatedTextSize = baseTextSize * textSizeMultiplier
        listOf(
            R.id.label_app_28, R.id.label_app_29, R.id.label_app_30,
            R.id.label_app_31, R.id.label_app_32, R.id.label_app_33,
            R.id.label_app_34, R.id.label_app_35, R.id.label_app_36,
            R.id.label_app_37, R.id.label_app_38, R.id.label_app_39,
            R.id.label_app_40, R.id.label_app_41, R.id.label_app_42
        ).forEach { labelId ->
            findViewById<TextView>(labelId).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, updatedTextSize)
                gravity = Gravity.CENTER
            }
        }
        listOf(
            "selected_app_28", "selected_app_29", "selected_app_30",
            "selected_app_31", "selected_app_32", "selected_app_33",
            "selected_app_34", "selected_app_35", "selected_app_36",
            "selected_app_37", "selected_app_38", "selected_app_39",
            "selected_app_40", "selected_app_41", "selected_app_42"
        ).forEach { appKey ->
            val appName = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                .getString(appKey, null)
            // Besides updating the label and alpha, this replaces each icon's click and long-click
            // listeners.
            refreshAppSlot(appKey)
        }
        prefs.edit().putString("lastActivity", "ThirdMiddleMenuActivity").apply()
        listOf(
            "selected_app_28", "selected_app_29", "selected_app_30",
            "selected_app_31", "selected_app_32", "selected_app_33",
            "selected_app_34", "selected_app_35", "selected_app_36",
            "selected_app_37", "selected_app_38", "selected_app_39",
            "selected_app_40", "selected_app_41", "selected_app_42"
        ).forEach { appKey ->
            val startTime = prefs.getLong("${appKey}_startTime", 0L)
            val expiryTime = prefs.getLong("${appKey}_expiryTime", 0L)
            if (expiryTime > 0 && System.currentTimeMillis() < expiryTime) {
                startCountdown(expiryTime, appKey)
            }
        }
        if (!receiverRegistered) {
            val filter = IntentFilter("com.belvirio.dumbphonelauncher.APP_UNINSTALLED")
            // RECEIVER_NOT_EXPORTED stops other apps from sending this broadcast to the receiver.
            registerReceiver(uninstallReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }
        getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().apply {
            putBoolean("HasVisitedThirdMenu", true)
            apply()
        }
        // Outlines default to on. Every icon's keycap drawable is reset on each resume, so a
        // change to the preference shows up on return.
        val isOutlineEnabled = prefs.getBoolean("outlineEnabled", true)
        listOf(
            R.id.icon_app_28, R.id.icon_app_29, R.id.icon_app_30,
            R.id.icon_app_31, R.id.icon_app_32, R.id.icon_app_33,
            R.id.icon_app_34, R.id.icon_app_35, R.id.icon_app_36,
            R.id.icon_app_37, R.id.icon_app_38, R.id.icon_app_39,
            R.id.icon_app_40, R.id.icon_app_41, R.id.icon_app_42
        ).forEach { iconId ->
            findViewById<ImageView>(iconId).setImageDrawable(
                AppCompatResources.getDrawable(this, if (isOutlineEnabled) R.drawable.square_keycap_outlined else R.drawable.square_keycap)
            )
        }
    }

    override fun onStop() {
        super.onStop()
        Log.d("MiddleMenuActivity", "onStop called")
        MiddleMenuActivity.resumed = false
    }

    /**
     * The stored name is lowercased before matching, so "Pixels" and "pixels" are treated the
     * same. Unknown names and "default" both use quattrocento_regular, and a null typeface leaves
     * the views unchanged.
     */
    fun applyFontPreference() {
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val selectedFont = prefs.getString("fontPreferenceKey", "default")?.lowercase() ?: "default"
        val typeface = when (selectedFont) {
            "pixels" -> ResourcesCompat.getFont(this, R.font.pixels)
            "dots" -> ResourcesCompat.getFont(this, R.font.dospitch_rough)
            "print" -> ResourcesCompat.getFont(this, R.font.print)
            "serif" -> ResourcesCompat.getFont(this, R.font.serif)
            "hand" -> ResourcesCompat.getFont(this, R.font.hand)
            "easy" -> ResourcesCompat.getFont(this, R.font.easy)
            "cool" -> ResourcesCompat.getFont(this, R.font.cool)
            "thin" -> ResourcesCompat.getFont(this, R.font.zen_light)
            "default" -> ResourcesCompat.getFont(this, R.font.quattrocento_regular)
            else -> ResourcesCompat.getFont(this, R.font.quattrocento_regular)
        }

        if (typeface != null) {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            applyTypefaceToViews(rootView, typeface)
        }
    }
    /**
     * Walks the hierarchy depth-first. Any TextView subclass, such as Button, also gets the
     * typeface, while other non-group views are skipped.
     */
    fun applyTypefaceToViews(viewGroup: ViewGroup, typeface: Typeface) {
        for (i in 0 until viewGroup.childCount) {
            val view = viewGroup.getChildAt(i)
            when (view) {
                is TextView -> {
                    view.typeface = typeface
                    view.invalidate()
                    view.requestLayout()
                }
                is ViewGroup -> applyTypefaceToViews(view, typeface)
            }
        }
    }

    fun validateAppKey(appKey: String) {
        when (appKey) {
            "selected_app_28" -> appKey
            "selected_app_29" -> appKey
            "selected_app_30" -> appKey
            "selected_app_31" -> appKey
            "selected_app_32" -> appKey
            "selected_app_33" -> appKey
            "selected_app_34" -> appKey
            "selected_app_35" -> appKey
            "selected_app_36" -> appKey
            "selected_app_37" -> appKey
            "selected_app_38" -> appKey
            "selected_app_39" -> appKey
            "selected_app_40" -> appKey
            "selected_app_41" -> appKey
            "selected_app_42" -> appKey
            else -> return
        }
    }

    /**
     * Remaining time is measured at the moment of the call. For example, an expiry 21,000 ms after
     * the start, reached by a call made 5,000 ms later, runs a 16,000 ms timer. The method returns
     * silently if the slot, label or icon view cannot be found.
     */
    fun startCountdown(expiryTime: Long, appKey: String) {
        val timeRemaining = expiryTime - System.currentTimeMillis()
        val slotId = slotIds.getOrNull(appKeys.indexOf(appKey))
        val slotView = slotId?.let { findViewById<FrameLayout>(it) }
        val labelView = slotView?.findViewById<TextView>(labelIds[appKeys.indexOf(appKey)]) ?: return

        // The label text is captured before the timer starts and passed to MenuCountdownTimer
        // together with the label view.
        val originalText = labelView.text.toString()
        val iconView = iconIds.getOrNull(appKeys.indexOf(appKey))?.let { findViewById<ImageView>(it) } ?: return
        // Cancelling first keeps two timers from writing to the same label when onResume or a new
        // result restarts the countdown.
        countdownTimers[appKey]?.cancel() // Cancel any existing timer

        if (timeRemaining > 0) {
            // The icon stays hidden while the countdown runs.
            iconView.alpha = 0f
            val countdownTimer = MenuCountdownTimer(timeRemaining, labelView, this, appKey, originalText, iconView, 3)
            countdownTimer.start()
            countdownTimers[appKey] = countdownTimer
            countdownActive[appKey] = true
        } else {
            // The expiry has already passed, so the icon and its keycap drawable are restored
            // right away with the current outline setting.
            labelView.text = originalText
            countdownActive[appKey] = false
            iconView.alpha = 1f
            iconView.setImageResource(if (prefs.getBoolean("outlineEnabled", true)) R.drawable.square_keycap_outlined else R.drawable.square_keycap)
        }

    }

    companion object {
        const val MODE = 0
    }
}
