/*
 * Shows a grid of fifteen app slots, keyed "selected_app_43" to "selected_app_57", and handles
 * taps, long presses and per-slot countdowns for them. Each slot is a FrameLayout that holds an
 * icon ImageView and a TextView, which shows either the app name or a running countdown. A tap
 * launches the package or URL stored for the key in "SelectedApps". A long press opens
 * SelectAppDrawerActivity, and its result refreshes the slot and starts a 21000 ms countdown whose
 * start and expiry are saved in "AppPrefs". onResume reapplies text size, font and outline,
 * redraws every slot, restarts unexpired countdowns from the saved expiry and registers the
 * broadcast receiver, which onPause and onDestroy unregister.
 */
package com.belvirio.dumbphonelauncher.menu

import app.tasks.ActivityHelper
import app.ui.ActionClickListener
import app.ui.AppLongPressListener
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import constraints.ConstraintBroadcastReceiver
import android.app.AlertDialog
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
import android.widget.Button
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import java.net.URL
import java.util.concurrent.TimeUnit

class FourthMiddleMenuActivity : BaseThemedActivity() {

    /**
     * Keeps registerReceiver and unregisterReceiver paired: set true in onResume and false in
     * onPause or onDestroy, so the receiver is never unregistered twice, which Android rejects
     * with an IllegalArgumentException.
     */
    var receiverRegistered = false
    /**
     * Holds one CountDownTimer per slot key; startCountdown cancels the old entry before storing a
     * new one, and onDestroy cancels every entry.
     */
    val countdownTimers = mutableMapOf<String, CountDownTimer>()
    @JvmField val countdownActive = mutableMapOf<String, Boolean>()
    /**
     * Bound to "AppPrefs" in onCreate; the result callbacks and startCountdown read it, so it must
     * be set before either runs.
     */
    lateinit var prefs: SharedPreferences
    /**
     * Bound to the main looper, so any Runnable posted to it runs on the UI thread.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Built with this activity as its context and registered in onResume for the APP_UNINSTALLED
     * action only.
     */
    val expiryReceiver = ConstraintBroadcastReceiver(2, this)

    /**
     * Registered as a property initializer, so it exists before the activity starts, as the
     * Activity Result API requires; it receives the result of the picker opened by a slot's long
     * press in onCreate.
     */
    val resultLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            // The picker echoes back the slot key it was given, plus either a package name or a
            // URL for that slot.
            val appKey = result.data?.getStringExtra("appKey")
            val selectedAppPackage = result.data?.getStringExtra("selectedAppPackageName")
            val url = result.data?.getStringExtra("URL")

            // Ensure appKey is valid before calling refreshAppSlot
            if (appKey != null) {
                // Both branches refresh the slot; when the result carries neither a package nor a
                // URL, the slot is not redrawn but the countdown below still starts.
                if (selectedAppPackage != null) {
                    refreshAppSlot(appKey)
                } else if (url != null) {
                    refreshAppSlot(appKey)
                }

                // Set start and expiry times based on appKey
                val start = System.currentTimeMillis()
                // For example, start 1,000,000 gives expiry 1,021,000; both times are stored per
                // key as "<appKey>_startTime" and "<appKey>_expiryTime" so onResume can restart
                // the timer later.
                val expiry = start + 21000L
                val prefs = prefs
                // apply() writes to disk in the background, but the in-memory values are visible
                // at once, so onResume reads them even before the write lands.
                val editor = prefs.edit()
                editor.putLong(appKey + "_startTime", start)
                editor.putLong(appKey + "_expiryTime", expiry)
                editor.apply()

                // Start countdown
                startCountdown(expiry, appKey)

            } else {
                // No preferences are written and no timer starts when the key is missing.
                Log.e("FourthMiddleMenuActivity", "No valid appKey found in the result.")
            }
        }
    }

    /**
     * Handles results that arrive through the older startActivityForResult path in the same way as
     * resultLauncher: redraw the slot, save a 21000 ms expiry, start the countdown; a null Intent
     * is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {
            val appKey = data.getStringExtra("appKey")
            val selectedAppPackage = data.getStringExtra("selectedAppPackageName")
            val url = data.getStringExtra("URL")

            if (appKey != null) {
                if (selectedAppPackage != null) {
                    refreshAppSlot(appKey)
                } else if (url != null) {
                    refreshAppSlot(appKey)
                }

                // Set start and expiry times based on appKey
                val start = System.currentTimeMillis()
                val expiry = start + 21000L
                val editor = prefs.edit()
                editor.putLong(appKey + "_startTime", start)
                editor.putLong(appKey + "_expiryTime", expiry)
                editor.apply()

                startCountdown(expiry, appKey)
            }
        }
    }

    /**
     * Inflates the grid, wires each slot's tap and long press, applies the font and shows a
     * one-time info dialog on the first visit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fourth_middle_menu_layout)
        // Must run before any callback or countdown touches prefs.
        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Pairs each slot key with its icon view id; mapOf keeps insertion order, so slots are
        // wired in order from icon1 to icon15.
        mapOf(
            "selected_app_43" to R.id.fourth_middle_icon1,
            "selected_app_44" to R.id.fourth_middle_icon2,
            "selected_app_45" to R.id.fourth_middle_icon3,
            "selected_app_46" to R.id.fourth_middle_icon4,
            "selected_app_47" to R.id.fourth_middle_icon5,
            "selected_app_48" to R.id.fourth_middle_icon6,
            "selected_app_49" to R.id.fourth_middle_icon7,
            "selected_app_50" to R.id.fourth_middle_icon8,
            "selected_app_51" to R.id.fourth_middle_icon9,
            "selected_app_52" to R.id.fourth_middle_icon10,
            "selected_app_53" to R.id.fourth_middle_icon11,
            "selected_app_54" to R.id.fourth_middle_icon12,
            "selected_app_55" to R.id.fourth_middle_icon13,
            "selected_app_56" to R.id.fourth_middle_icon14,
            "selected_app_57" to R.id.fourth_middle_icon15,
        ).forEach { (key, id) ->
            val iconSlot = findViewById<ImageView>(id)
            // Builds the id name from the key at run time, for example "selected_app_43" becomes
            // "tv_countdown_selected_app_43"; getIdentifier returns 0 when no such id exists.
            val countdownId = resources.getIdentifier("tv_countdown_$key", "id", packageName)
            val countdownTextView = findViewById<TextView>(countdownId)
            // This first tap handler is replaced by refreshAppSlot, which onResume runs for every
            // key, for each slot not marked NO_ICON.
            iconSlot.setOnClickListener { launchSelectedApp(key) }
            iconSlot.setOnLongClickListener {
                // Sends the slot key to the picker so that the result can say which slot to
                // update; returning true consumes the press so no click follows it.
                resultLauncher.launch(Intent(this, SelectAppDrawerActivity::class.java).apply {
                    putExtra("appKey", key)
                    putExtra("editSlot", false)
                })
                true
            }
        }
        // onResume applies the font again, so views shown later pick it up too.
        applyFontPreference()


        val gridLayout = findViewById<GridLayout>(R.id.fourth_middle_root_layout)
        // Taps that land on the grid itself and not on a slot go to ThirdMiddleMenuActivity;
        // overridePendingTransition(0, 0) turns off the switch animation.
        gridLayout.setOnClickListener {
            startActivity(Intent(this, ThirdMiddleMenuActivity::class.java))
            overridePendingTransition(0, 0)
        }
        // Returning true stops a long press on the grid from reaching any other handler.
        gridLayout.setOnLongClickListener { true } // Consume the long press

        val settingsPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Defaults to true, so the dialog shows when the flag has never been written; it is
        // cleared below right after the dialog is shown, so it appears only once.
        val isFirstVisitFourthMenu = settingsPrefs.getBoolean("isFirstVisitFourthMiddleMenu", true)
        if (isFirstVisitFourthMenu) {
            // Show a simple dialog
            val dialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.dialog_fourthmenu_info)) // Use the string from resources
                .setPositiveButton("OK") { dialog, _ ->
                    dialog.dismiss()
                }
                .create()


            // Adjust text size and width after dialog is shown
            dialog.setOnShowListener { dialogInterface ->
                val screenWidth =
                    resources.displayMetrics.widthPixels * 0.75 // 75% of screen width
                // Done in the show listener because the dialog's window and its child views exist
                // only once it is shown; the copied attributes keep everything but the width,
                // which on a 1080 px screen becomes 810 px.
                dialog.window?.let {
                    val layoutParams = android.view.WindowManager.LayoutParams().apply {
                        copyFrom(it.attributes)
                        width = screenWidth.toInt()
                    }
                    it.attributes = layoutParams

                    // Find the AlertDialog message TextView and reduce its text size
                    val messageTextView = it.findViewById<TextView>(android.R.id.message)
                    // Uses pixel units because textSize returns pixels; for example, 40 px becomes
                    // 35.6 px. Using SP here would scale the value a second time.
                    messageTextView?.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextView.textSize * 0.89f)
                    // Find the AlertDialog button (OK) and reduce its size and padding
                    val button = it.findViewById<Button>(android.R.id.button1)
                    // For example, at density 2.75 the padding is 15 × 2.75 = 41.25, truncated to
                    // 41 px on each side.
                    button?.apply {
                        // Set text size to 90% of the original size
                        button?.setTextSize(TypedValue.COMPLEX_UNIT_PX, button.textSize * 0.9f)

// **Add padding around the button**
                        val paddingInPixels =
                            (15 * context.resources.displayMetrics.density).toInt() // 15dp padding
                        button?.setPadding(
                            paddingInPixels, // Left padding
                            paddingInPixels, // Top padding
                            paddingInPixels, // Right padding
                            paddingInPixels  // Bottom padding
                        )
                    }
                }
            }
            // Calling show() fires the OnShowListener above, which then resizes the window, text
            // and button.
            dialog.show()

            // The core-ktx edit block commits with apply(), writing in the background.
            settingsPrefs.edit { putBoolean("isFirstVisitFourthMiddleMenu", false) }
        }
    }

    /**
     * Redraws all slots from stored preferences each time the screen comes back, restarts pending
     * countdowns and registers the receiver.
     */
    override fun onResume() {
        super.onResume()
        // Shared flag in MiddleMenuActivity; onNewIntent reads it, and onPause and onStop clear
        // it.
        MiddleMenuActivity.resumed = true
        ActivityHelper.applyImmersiveMode(this)
        applyFontPreference()
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // A null stored value falls back to "Medium", the same as a missing one.
        val textSizeKey = prefs.getString("TextSizePreferenceKey", "Medium") ?: "Medium"

        val screenWidth = resources.displayMetrics.widthPixels
        val density = resources.displayMetrics.density
        // Dividing pixels by density gives the width in dp; for example, 1080 px at density 2.625
        // is about 411, which selects the 12f base.
        val screenWidthInPx = screenWidth / density

        // The bands are: under 400 gives 9, under 480 gives 12, and anything wider gives 14.
        val baseTextSize = when {
            screenWidthInPx < 400 -> 9f
            screenWidthInPx < 480 -> 12f
            else -> 14f
        }

        val multipliers = mapOf(
            "1" to 3.0f,
            "Giga" to 2.0f,
            "Mini" to 0.6f,
            "Small" to 0.8f,
            "Medium" to 1.0f,
            "Large" to 1.4f,
        )

        // An unknown preference value falls back to 1.0; with the 411 example, "Large" gives 12 ×
        // 1.4 = 16.8 sp.
        val multiplier = multipliers[textSizeKey] ?: 1.0f
        val finalTextSize = baseTextSize * multiplier

        // Countdown TextView IDs
        val countdownTextViewIds = listOf(
            R.id.tv_countdown_selected_app_43,
            R.id.tv_countdown_selected_app_44,
            R.id.tv_countdown_selected_app_45,
            R.id.tv_countdown_selected_app_46,
            R.id.tv_countdown_selected_app_47,
            R.id.tv_countdown_selected_app_48,
            R.id.tv_countdown_selected_app_49,
            R.id.tv_countdown_selected_app_50,
            R.id.tv_countdown_selected_app_51,
            R.id.tv_countdown_selected_app_52,
            R.id.tv_countdown_selected_app_53,
            R.id.tv_countdown_selected_app_54,
            R.id.tv_countdown_selected_app_55,
            R.id.tv_countdown_selected_app_56,
            R.id.tv_countdown_selected_app_57
        )

        // Set the text size for each countdown TextView
        countdownTextViewIds.forEach { id ->
            val textView = findViewById<TextView>(id)
            // SP units let the system font scale apply on top of the computed size.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, finalTextSize)
            textView.gravity = Gravity.CENTER
        }
        listOf(
            "selected_app_43",
            "selected_app_44",
            "selected_app_45",
            "selected_app_46",
            "selected_app_47",
            "selected_app_48",
            "selected_app_49",
            "selected_app_50",
            "selected_app_51",
            "selected_app_52",
            "selected_app_53",
            "selected_app_54",
            "selected_app_55",
            "selected_app_56",
            "selected_app_57",
        ).forEach { appKey ->
            val iconName =
                getSharedPreferences("SelectedApps", MODE_PRIVATE).getString(appKey, null)
            // Rebuilds the label, visibility and listeners of each slot from "SelectedApps"; this
            // runs before the countdown loop, so startCountdown captures the app name and not
            // leftover countdown text.
            refreshAppSlot(appKey)
        }

        // Records in "AppPrefs" that this screen was the last one shown.
        prefs.edit().putString("lastActivity", "FourthMiddleMenuActivity").apply()
        listOf(
            "selected_app_43",
            "selected_app_44",
            "selected_app_45",
            "selected_app_46",
            "selected_app_47",
            "selected_app_48",
            "selected_app_49",
            "selected_app_50",
            "selected_app_51",
            "selected_app_52",
            "selected_app_53",
            "selected_app_54",
            "selected_app_55",
            "selected_app_56",
            "selected_app_57",
        ).forEach { appKey ->
            val startTime = prefs.getLong("${appKey}_startTime", 0L)
            // A default of 0 means no countdown was ever stored for this key, and the check below
            // skips it.
            val expiryTime = prefs.getLong("${appKey}_expiryTime", 0L)

            // Restarts only timers that have not yet expired, measuring the time left from the
            // stored expiry; expired slots keep the state refreshAppSlot gave them.
            if (expiryTime > 0 && System.currentTimeMillis() < expiryTime) {
                startCountdown(expiryTime, appKey)
            }
        }
        // Registers only once per resume; RECEIVER_NOT_EXPORTED keeps other apps from sending to
        // this receiver.
        if (!receiverRegistered) {
            val filter = IntentFilter("com.belvirio.dumbphonelauncher.APP_UNINSTALLED")
            registerReceiver(expiryReceiver, filter, RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }

        // Marks in "AppPrefs" that this menu has been visited.
        getSharedPreferences("AppPrefs", MODE_PRIVATE).edit {
            putBoolean(
                "HasVisitedFourthMenu",
                true
            )
        } // Save that the fourth middle menu has been visited
// Reapply outline preference:
        val showOutline = prefs.getBoolean("outlineEnabled", true)
        // Ids of the fifteen icon views, in slot order.
        val appSlotIds = listOf(
            R.id.fourth_middle_icon1,
            R.id.fourth_middle_icon2,
            R.id.fourth_middle_icon3,
            R.id.fourth_middle_icon4,
            R.id.fourth_middle_icon5,
            R.id.fourth_middle_icon6,
            R.id.fourth_middle_icon7,
            R.id.fourth_middle_icon8,
            R.id.fourth_middle_icon9,
            R.id.fourth_middle_icon10,
            R.id.fourth_middle_icon11,
            R.id.fourth_middle_icon12,
            R.id.fourth_middle_icon13,
            R.id.fourth_middle_icon14,
            R.id.fourth_middle_icon15,
        )
        // Runs after the timers start and changes only the drawable, so slots a timer has hidden
        // with alpha 0 stay hidden.
        appSlotIds.forEach { id ->
            val imageView = findViewById<ImageView>(id)
            imageView.setImageDrawable(
                if (showOutline)
                    AppCompatResources.getDrawable(this, R.drawable.ic_outline)
                else
                    AppCompatResources.getDrawable(this, R.drawable.ic_header)
            )

        }

    }


    /**
     * Clears the shared resumed flag again, in case onStop runs without a preceding onPause having
     * cleared it.
     */
    override fun onStop() {
        super.onStop()
        android.util.Log.d("MiddleMenuActivity", "onStop called")
        MiddleMenuActivity.resumed = false
    }

    /**
     * With this instance already on top, a new HOME-category intent arriving while the screen is
     * resumed opens MainActivity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.hasCategory(Intent.CATEGORY_HOME) && MiddleMenuActivity.resumed) {
            startActivity(Intent(this, MainActivity::class.java))
        }
    }

    /**
     * Unregisters the receiver so broadcasts are handled only while this screen is in the
     * foreground, matching the registration in onResume.
     */
    override fun onPause() {
        super.onPause()
        MiddleMenuActivity.resumed = false
        if (receiverRegistered) {
            unregisterReceiver(expiryReceiver)
            receiverRegistered = false
        }
    }

    /**
     * Cancels every timer so that no onTick or onFinish touches views after the activity is
     * destroyed.
     */
    override fun onDestroy() {
        if (receiverRegistered) {
            unregisterReceiver(expiryReceiver)
            receiverRegistered = false
        }
        countdownTimers.values.forEach { it.cancel() }
        super.onDestroy()
    }

    /**
     * Reads the slot name stored under "<appKey>-name" in "SelectedApps", with null becoming "",
     * and redraws the slot. For an unknown key the frame lookup gives null, so the icon and label
     * are null too and every ?. step below is skipped; the throw branches are reached only for
     * known keys, which always match.
     */
    fun refreshAppSlot(appKey: String) {
        val appName = getSharedPreferences("SelectedApps", MODE_PRIVATE)
            .getString("$appKey-name", null) ?: ""

        val appSlotId = when (appKey) {
            "selected_app_43" -> R.id.fourth_slot_frame_layout_1
            "selected_app_44" -> R.id.fourth_slot_frame_layout_2
            "selected_app_45" -> R.id.fourth_slot_frame_layout_3
            "selected_app_46" -> R.id.fourth_slot_frame_layout_4
            "selected_app_47" -> R.id.fourth_slot_frame_layout_5
            "selected_app_48" -> R.id.fourth_slot_frame_layout_6
            "selected_app_49" -> R.id.fourth_slot_frame_layout_7
            "selected_app_50" -> R.id.fourth_slot_frame_layout_8
            "selected_app_51" -> R.id.fourth_slot_frame_layout_9
            "selected_app_52" -> R.id.fourth_slot_frame_layout_10
            "selected_app_53" -> R.id.fourth_slot_frame_layout_11
            "selected_app_54" -> R.id.fourth_slot_frame_layout_12
            "selected_app_55" -> R.id.fourth_slot_frame_layout_13
            "selected_app_56" -> R.id.fourth_slot_frame_layout_14
            "selected_app_57" -> R.id.fourth_slot_frame_layout_15
            else -> null
        }?.let { findViewById<FrameLayout>(it) }

        val iconSlot = appSlotId?.let { frameLayout ->
            when (appKey) {
                "selected_app_43" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon1)
                "selected_app_44" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon2)
                "selected_app_45" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon3)
                "selected_app_46" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon4)
                "selected_app_47" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon5)
                "selected_app_48" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon6)
                "selected_app_49" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon7)
                "selected_app_50" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon8)
                "selected_app_51" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon9)
                "selected_app_52" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon10)
                "selected_app_53" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon11)
                "selected_app_54" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon12)
                "selected_app_55" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon13)
                "selected_app_56" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon14)
                "selected_app_57" -> frameLayout.findViewById<ImageView>(R.id.fourth_middle_icon15)
                else -> throw IllegalArgumentException("Invalid app key")
            }
        }

        val countdownText = appSlotId?.let { frameLayout ->
            when (appKey) {
                "selected_app_43" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_43)
                "selected_app_44" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_44)
                "selected_app_45" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_45)
                "selected_app_46" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_46)
                "selected_app_47" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_47)
                "selected_app_48" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_48)
                "selected_app_49" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_49)
                "selected_app_50" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_50)
                "selected_app_51" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_51)
                "selected_app_52" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_52)
                "selected_app_53" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_53)
                "selected_app_54" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_54)
                "selected_app_55" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_55)
                "selected_app_56" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_56)
                "selected_app_57" -> frameLayout.findViewById<TextView>(R.id.tv_countdown_selected_app_57)
                else -> throw IllegalArgumentException("Invalid app key")
            }
        }

        // "NO_ICON" is the name launchSelectedApp writes after clearing a slot; alpha 0 hides the
        // frame while keeping its place in the grid.
        if (appName == "NO_ICON") {
            // Hide the app slot but keep space
            appSlotId?.alpha = 0f
            countdownText?.visibility = View.INVISIBLE
            iconSlot?.isClickable = false
            // Taps on a hidden slot's frame go to the third menu.
            appSlotId?.setOnClickListener {
// Open the third menu on click
                val intent = Intent(this, ThirdMiddleMenuActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }
        } else {
            // Show the app slot normally
            appSlotId?.alpha = 1f
            countdownText?.visibility = View.VISIBLE
            // An empty name shows a blank label.
            countdownText?.setText(appName)
            iconSlot?.isClickable = true
            iconSlot?.setOnClickListener {
                // A slot with no stored name launches directly; otherwise the tap goes to
                // ActionClickListener with this key, the name and 1.
                if (appName.isEmpty()) launchSelectedApp(appKey) else ActionClickListener(this, appKey, appName, 1).onClick(it)
            }
        }
        validateAppKey(appKey)
        // Every slot found gets this long-press handler, replacing the picker launch wired in
        // onCreate.
        iconSlot?.setOnLongClickListener {
            AppLongPressListener(
                this,
                appKey,
                iconSlot,
                0
            ).onLongClick(it) // iconSlot is the ImageView of the clicked app
            true
        }
    }

    fun validateAppKey(appKey: String) {
        val validAppKey = when (appKey) {
            "selected_app_43" -> "selected_app_43"
            "selected_app_44" -> "selected_app_44"
            "selected_app_45" -> "selected_app_45"
            "selected_app_46" -> "selected_app_46"
            "selected_app_47" -> "selected_app_47"
            "selected_app_48" -> "selected_app_48"
            "selected_app_49" -> "selected_app_49"
            "selected_app_50" -> "selected_app_50"
            "selected_app_51" -> "selected_app_51"
            "selected_app_52" -> "selected_app_52"
            "selected_app_53" -> "selected_app_53"
            "selected_app_54" -> "selected_app_54"
            "selected_app_55" -> "selected_app_55"
            "selected_app_56" -> "selected_app_56"
            "selected_app_57" -> "selected_app_57"
            else -> return  // Unknown key: return early
        }
    }

    /**
     * Resolves the identifier stored under the bare key in "SelectedApps", in this order: empty
     * goes to the third menu, a valid http or https URL opens WebViewActivity, and anything else
     * is tried as a package name.
     */
    fun launchSelectedApp(appKey: String) {
        val sharedPreferences = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        val appIdentifier = sharedPreferences.getString(appKey, null)
        // Covers both a slot that was never set and one cleared to "" below, so a tap on a cleared
        // slot opens the third menu.
        if (appIdentifier.isNullOrEmpty()) {
            Log.d("AppLaunch", "No app or URL configured for $appKey")
            val intent = Intent(this, ThirdMiddleMenuActivity::class.java)
            startActivity(intent)
            overridePendingTransition(0, 0)
            return
        }

        // Check if the identifier is a URL
        if (appIdentifier.startsWith("http://") || appIdentifier.startsWith("https://")) {
            val isValidUrl = try {
                URL(appIdentifier).toURI() // Check if it's a valid URI
                true
            } catch (e: Exception) {
                Log.d("URLValidation", "Invalid URL: $appIdentifier", e)
                false
            }

            if (isValidUrl) {
                Log.d("AppLaunch", "Launching URL: $appIdentifier")
                val webIntent = Intent(this, WebViewActivity::class.java).apply {
                    putExtra("URL", appIdentifier)
                    putExtra("APP_KEY", appKey) // Pass app key
                    // NEW_TASK and CLEAR_TOP control how the web view is placed in the task stack;
                    // EXCLUDE_FROM_RECENTS keeps it out of the recents screen.
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    // Intent.filterEquals ignores extras, so the per-key action is what tells one
                    // slot's web intent apart from another's.
                    action = "com.belvirio.dumbphonelauncher.ACTION_VIEW_$appKey" // Make intent unique
                }
                startActivity(webIntent)

                overridePendingTransition(
                    R.anim.slide_in_right,
                    R.anim.slide_out_right
                ) // Apply slide animation
                return
            }
        }

        // Otherwise, treat it as a package name and try launching it
        var intent: Intent? = packageManager.getLaunchIntentForPackage(appIdentifier)?.apply {
            // getLaunchIntentForPackage returns null when the package is not installed or has no
            // launcher entry, which leads to the reset branch below.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        if (intent != null) {
            Log.d("AppLaunch", "Launching App: $appIdentifier")
            startActivity(intent)
        } else {
            // The identifier is read again; clearing happens only when it is still set, so a
            // second miss after clearing does nothing.
            Log.d("AppLaunch", "App not found: $appIdentifier")
            val newAppIdentifier =
                getSharedPreferences("SelectedApps", MODE_PRIVATE).getString(appKey, "")
            // Reset both the package name and the app name preferences for this key
            if (!newAppIdentifier.isNullOrEmpty()) {

                // Clears the identifier and sets the name to "NO_ICON"; the refreshAppSlot call
                // below then hides the slot, and its next tap goes to the third menu.
                val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString(appKey, "")
                editor.putString("$appKey-name", "NO_ICON")
                editor.apply()

                // Uses the application context so the toast does not depend on this activity's
                // window.
                Toast.makeText(applicationContext, getString(R.string.app_not_found_removed), Toast.LENGTH_SHORT).show()
                refreshAppSlot(appKey) // Refresh the UI to reflect the removal
            }
        }
    }

    /**
     * Walks the tree depth-first and sets the typeface on every TextView, including subclasses
     * such as Button; views added after this call are not covered.
     */
    fun applyTypefaceToViews(viewGroup: ViewGroup, typeface: Typeface) {
        for (i in 0 until viewGroup.childCount) {
            val child = viewGroup.getChildAt(i)
            if (child is TextView) {
                child.typeface = typeface
                child.invalidate()
                child.requestLayout() // Request layout refresh to force the UI update
            } else if (child is ViewGroup) {
                applyTypefaceToViews(child, typeface)
            }
        }
    }

    /**
     * The key is lowercased, so "Serif" and "serif" both match; any other value, including the
     * "default" fallback, picks the akronim font.
     */
    fun applyFontPreference() {
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val fontKey =
            prefs.getString("fontPreferenceKey", "default")?.lowercase()

        val fontResource = when (fontKey) {
            "hand" -> R.font.handwriting_font
            "serif" -> R.font.cherry_font
            "print" -> R.font.print_font
            "dots" -> R.font.dots_font
            "easy" -> R.font.easy_font
            "pixels" -> R.font.pixel_font
            "cool" -> R.font.bnmach_font
            "thin" -> R.font.fontthin
            else -> R.font.akronim_font //Default
        }

        // When getFont gives null, no view is changed.
        val typeface = ResourcesCompat.getFont(this, fontResource)
        typeface?.let {
            // Apply typeface to the root layout
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            applyTypefaceToViews(rootView, it)
        }
    }

    /**
     * Shows a countdown on one slot until expiryTime and hides its icon meanwhile. For example,
     * expiry 1,021,000 read at 1,005,000 gives a delay of 16,000 ms. An unknown key finds no views
     * and returns at once.
     */
    fun startCountdown(expiryTime: Long, appKey: String) {
        val startTime = System.currentTimeMillis() // Get the current time

        val delay = expiryTime - startTime // Calculate remaining delay based on expiry time

        // Find or retrieve the TextView for each app slot
        val appSlotId = when (appKey) {
            "selected_app_43" -> R.id.fourth_slot_frame_layout_1
            "selected_app_44" -> R.id.fourth_slot_frame_layout_2
            "selected_app_45" -> R.id.fourth_slot_frame_layout_3
            "selected_app_46" -> R.id.fourth_slot_frame_layout_4
            "selected_app_47" -> R.id.fourth_slot_frame_layout_5
            "selected_app_48" -> R.id.fourth_slot_frame_layout_6
            "selected_app_49" -> R.id.fourth_slot_frame_layout_7
            "selected_app_50" -> R.id.fourth_slot_frame_layout_8
            "selected_app_51" -> R.id.fourth_slot_frame_layout_9
            "selected_app_52" -> R.id.fourth_slot_frame_layout_10
            "selected_app_53" -> R.id.fourth_slot_frame_layout_11
            "selected_app_54" -> R.id.fourth_slot_frame_layout_12
            "selected_app_55" -> R.id.fourth_slot_frame_layout_13
            "selected_app_56" -> R.id.fourth_slot_frame_layout_14
            "selected_app_57" -> R.id.fourth_slot_frame_layout_15

            else -> null
        }?.let { findViewById<FrameLayout>(it) }

        val textViewId = when (appKey) {
            "selected_app_43" -> R.id.tv_countdown_selected_app_43
            "selected_app_44" -> R.id.tv_countdown_selected_app_44
            "selected_app_45" -> R.id.tv_countdown_selected_app_45
            "selected_app_46" -> R.id.tv_countdown_selected_app_46
            "selected_app_47" -> R.id.tv_countdown_selected_app_47
            "selected_app_48" -> R.id.tv_countdown_selected_app_48
            "selected_app_49" -> R.id.tv_countdown_selected_app_49
            "selected_app_50" -> R.id.tv_countdown_selected_app_50
            "selected_app_51" -> R.id.tv_countdown_selected_app_51
            "selected_app_52" -> R.id.tv_countdown_selected_app_52
            "selected_app_53" -> R.id.tv_countdown_selected_app_53
            "selected_app_54" -> R.id.tv_countdown_selected_app_54
            "selected_app_55" -> R.id.tv_countdown_selected_app_55
            "selected_app_56" -> R.id.tv_countdown_selected_app_56
            "selected_app_57" -> R.id.tv_countdown_selected_app_57

            else -> null
        }
        // The TextView is searched inside the slot's frame and not across the whole layout.
        val tvCountdown = textViewId?.let { appSlotId?.findViewById<TextView>(it) }

        if (tvCountdown == null) {

            return
        }



        // Captures the current label, normally the app name set by refreshAppSlot, so that
        // onFinish can put it back after the countdown text overwrites it.
        val appNameText = tvCountdown.text.toString()
        val iconSlotId = when (appKey) {
            "selected_app_43" -> R.id.fourth_middle_icon1
            "selected_app_44" -> R.id.fourth_middle_icon2
            "selected_app_45" -> R.id.fourth_middle_icon3
            "selected_app_46" -> R.id.fourth_middle_icon4
            "selected_app_47" -> R.id.fourth_middle_icon5
            "selected_app_48" -> R.id.fourth_middle_icon6
            "selected_app_49" -> R.id.fourth_middle_icon7
            "selected_app_50" -> R.id.fourth_middle_icon8
            "selected_app_51" -> R.id.fourth_middle_icon9
            "selected_app_52" -> R.id.fourth_middle_icon10
            "selected_app_53" -> R.id.fourth_middle_icon11
            "selected_app_54" -> R.id.fourth_middle_icon12
            "selected_app_55" -> R.id.fourth_middle_icon13
            "selected_app_56" -> R.id.fourth_middle_icon14
            "selected_app_57" -> R.id.fourth_middle_icon15

            else -> null
        }
        // The icon is looked up from the activity root, not from the frame.
        val iconSlot = iconSlotId?.let { findViewById<ImageView>(it) }

        if (iconSlot == null) {
            return
        }
        // Cancels any earlier timer for this key so that two timers never write to the same label.
        countdownTimers[appKey]?.cancel()

        // When time remains, the icon is hidden and the label updates every 1000 ms.
        if (delay > 0) {
            iconSlot.alpha = 0f
            val timer = object : CountDownTimer(delay, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    // Each field is reduced modulo its larger unit; for example, 90,061,000 ms
                    // shows "D: 01: H: 01: M: 01: S: 01", and 16,000 ms shows "D: 00: H: 00: M:
                    // 00: S: 16".
                    val days =
                        TimeUnit.MILLISECONDS.toDays(millisUntilFinished).toString().padStart(2, '0')
                    val hours = (TimeUnit.MILLISECONDS.toHours(millisUntilFinished) % 24).toString()
                        .padStart(2, '0')
                    val minutes =
                        (TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished) % 60).toString()
                            .padStart(2, '0')
                    val seconds =
                        (TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) % 60).toString()
                            .padStart(2, '0')

                    tvCountdown.text = "D: $days: H: $hours: M: $minutes: S: $seconds"
                    // Sets alpha to 0 again on every tick, so the icon stays hidden even if
                    // another path has made it visible.
                    iconSlot.alpha = 0f
                }

                // Restores the captured name, marks the key inactive and shows the icon again.
                override fun onFinish() {
                    tvCountdown.text = appNameText
                    countdownActive[appKey] = false
                    iconSlot.alpha = 1f
                    // Finishing shows the drawable the outline preference picks.
                    iconSlot.setImageResource(if (prefs.getBoolean("outlineEnabled", true)) R.drawable.ic_outline else R.drawable.ic_header)
                }
            }
            // The timer is stored after starting so that a later call for the same key can cancel
            // it.
            timer.start()
            countdownTimers[appKey] = timer
            countdownActive[appKey] = true
        } else {
            // A delay of zero or less, meaning the expiry has already passed, restores the slot at
            // once without starting a timer.
            tvCountdown.text = appNameText
            countdownActive[appKey] = false
            iconSlot.alpha = 1f
            iconSlot.setImageResource(if (prefs.getBoolean("outlineEnabled", true)) R.drawable.ic_outline else R.drawable.ic_header)
        }
    }

    companion object {
        const val REQUEST_CODE = 0
    }
}
