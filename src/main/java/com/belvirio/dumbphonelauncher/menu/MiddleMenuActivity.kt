package com.belvirio.dumbphonelauncher.menu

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
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.core.content.res.ResourcesCompat
import androidx.activity.result.contract.ActivityResultContracts
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.MenuDialogClickListener
import app.ui.DialogCancelListener
import app.ui.MiddleMenuDialogStatusBarHider
import app.ui.MiddleMenuLongClickListener
import app.ui.AppTapListener
import app.ui.SettingsNavClickListener
import constraints.ConstraintBroadcastReceiver
import app.callbacks.ActivityResultBillingCallback
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import java.net.URL

// The middle menu activity holds the 14 configurable app slots along with navigation to the
// settings menu. It builds those slots in the UI and refreshes them every time the screen is shown.
class MiddleMenuActivity : BaseThemedActivity() {

    private val handler = Handler(Looper.getMainLooper())

    // Launcher for activity results
    val resultLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult(), ActivityResultBillingCallback(26, this))

    // Handles the result of choosing a new app/URL for an app slot
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results without RESULT_OK or without data are ignored, so a cancelled chooser neither
        // counts toward AppsAdded nor starts a timer.
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == RESULT_OK && data != null) {

            val appKey = data.getStringExtra("appKey")
            val packageName = data.getStringExtra("selectedAppPackageName")
            val url = data.getStringExtra("URL")

            if (appKey != null) {
                // Track how many apps have been added
                val sharedPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                // The count only ever grows here, and each dialog below is tied to one exact
                // value, so each shows on the single result that brings the count to that value.
                val appsAdded = sharedPrefs.getInt("AppsAdded", 0) + 1
                sharedPrefs.edit {
                    putInt("AppsAdded", appsAdded)
                }

                // Call updateAppSlot for the appKey
                if (packageName != null) {
                    // The slot is redrawn only when the result carries a package name or a URL.
                    // The counter above advances either way.
                    updateAppSlot(appKey)
                } else if (url != null) {
                    updateAppSlot(appKey)
                }

                // Start the countdown timer (delay setting slot as an available app or URL)
                val newStartTime = System.currentTimeMillis()
                // The slot stays hidden for 21000 ms (21 s) after a change. Start and expiry are
                // kept in AppPrefs under "<appKey>_startTime" and "<appKey>_expiryTime" so
                // onResume can resume the countdown after the activity is recreated.
                val newExpiryTime = newStartTime + 21000 // Adding 21 seconds
                // This is the lateinit AppPrefs property set in onCreate. It is a different object
                // from the SelectedApps prefs that hold the slot contents.
                appPrefs.edit {
                    putLong("${appKey}_startTime", newStartTime)
                    putLong("${appKey}_expiryTime", newExpiryTime)
                }

                startCountdown(newExpiryTime, appKey)

                // Dialog to explain the app slot's purpose is delayed
                val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                // edit {} applies to the in-memory prefs before returning, so this read already
                // sees the count written above.
                val appsAddedPM = sharedPref.getInt("AppsAdded", 0)
                if (appsAddedPM == 1) {
                    val builder = AlertDialog.Builder(this).apply {
                        setMessage(getString(R.string.app_timer_info))
                        setPositiveButton(getString(R.string.I_get_it)) { _, _ ->
                        }
                        // With setCancelable(false), back and outside taps do not dismiss the
                        // dialog. Only the button closes it.
                        setCancelable(false)
                    }
                    val dialog = builder.create()
                    dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, this, 2))
                    dialog.show()
                }

                // A dialog appears when the user has added 5 apps which describes how to launch
                if (appsAddedPM == 5) {
                    val builder = AlertDialog.Builder(this).apply {
                        setMessage(getString(R.string.added_5))
                        setPositiveButton(getString(R.string.mic_drop)) { _, _ ->
                            launchMainActivity()
                        }
                        setCancelable(false)
                    }
                    val dialog = builder.create()
                    // Because the dialog is not cancelable, this listener fires only if cancel()
                    // is called on the dialog directly, not on back or outside taps.
                    dialog.setOnCancelListener(DialogCancelListener(0))
                    dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, this, 0))
                    dialog.show()
                }

                // A dialog appears when the user has added 8 apps. Provides tips on additional features
                if (appsAddedPM == 8) {

                    val sharedPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                    val isTimerEnabled =
                        sharedPrefs.getBoolean("AppTimerEnabled", false)
                    val isNotificationFilterEnabled =
                        sharedPrefs.getBoolean("NotificationFilterEnabled", false)


                    // Use a StringBuilder to construct the main message
                    val messageBuilder = StringBuilder().apply {
                        // Append the app added message
                        append(getString(R.string.app_added_has_been))

                        // Add the dynamic text based on timer status
                        if (isTimerEnabled) {
                            append(getString(R.string.been))
                        } else {
                            append(getString(R.string.not))
                        }

                        // Add the dynamic text based on notification filter status
                        if (isNotificationFilterEnabled) {
                            append(getString(R.string.notification_filter_on))
                        } else {
                            append(getString(R.string.notification_filter_off))
                        }
                    }


                    val builder = AlertDialog.Builder(this).apply {
                        // Set the dynamic message
                        setMessage(messageBuilder.toString())

                        // Set the positive button
                        setPositiveButton(
                            getString(R.string.app_added_good_to_know),
                            MenuDialogClickListener(this@MiddleMenuActivity, 1)
                        )
                        setCancelable(false)
                    }
                    val dialog = builder.create()
                    // As with the dialog at five apps, this runs only on an explicit cancel(),
                    // since back and outside taps cannot cancel it.
                    dialog.setOnCancelListener {
                        val intent = Intent(this, DumbphoneSettingsActivity::class.java).apply {
                            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                        }
                        startActivity(intent)
                    }
                    dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, this, 1))
                    dialog.show()
                }

                // Challenge dialog, only while the app timer or the notification filter is off
                if (appsAddedPM == 13) {
                    val sharedPrefsCheck = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                    val timerOn = sharedPrefsCheck.getBoolean("AppTimerEnabled", false)
                    val filterOn = sharedPrefsCheck.getBoolean("NotificationFilterEnabled", false)

                    // The challenge shows when at least one of the two features is off. With both
                    // on, the 13th add shows nothing.
                    if (!timerOn || !filterOn) {

                        val sharedPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                        val isTimerEnabled =
                            sharedPrefs.getBoolean("AppTimerEnabled", false)
                        val isNotificationFilterEnabled =
                            sharedPrefs.getBoolean("NotificationFilterEnabled", false)

                        // Use a StringBuilder to construct the main message
                        val messageBuilder = StringBuilder().apply {
                            // Append the app added message
                            append(getString(R.string.challenge_one_part_one))

                            // Add the dynamic text based on timer status
                            if (isTimerEnabled) {
                                append(getString(R.string.been))
                            } else {
                                append(getString(R.string.not))
                            }

                            // Add the dynamic text based on notification filter status
                            if (isNotificationFilterEnabled) {
                                append(getString(R.string.notification_filter_on))
                            } else {
                                append(getString(R.string.notification_filter_off))
                            }

                            append(getString(R.string.challenge_one_part_three))
                        }

                        val builder = AlertDialog.Builder(this).apply {
                            setMessage(messageBuilder.toString())
                            setPositiveButton(getString(R.string.ok)) { _, _ ->
                                val intent = Intent(this@MiddleMenuActivity, DumbphoneSettingsActivity::class.java).apply {
                                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                                }
                                startActivity(intent)
                            }
                            setNegativeButton(getString(R.string.got_it)) { _, _ ->

                            }
                            setCancelable(false)
                        }
                        val dialog = builder.create()
                        dialog.setOnCancelListener {
                            val intent = Intent(this, DumbphoneSettingsActivity::class.java).apply {
                                addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                            }
                            startActivity(intent)
                        }
                        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, this, 5))
                        dialog.show()
                    }

                }

                // Dialog that provides a link to the secondary menu for the first time
                if (appsAddedPM == 14) {

                    val sharedPrefsCheckMenuTwo = getSharedPreferences("AppPrefs", MODE_PRIVATE)
                    // This holds the "VisitedSecondMiddleMenu" flag. When the flag is false, the
                    // "clicked" text and the "aye aye" button are used.
                    val hasNotClickedMenuTwoHint = sharedPrefsCheckMenuTwo.getBoolean("VisitedSecondMiddleMenu", false)

                    val dialogText = if (!hasNotClickedMenuTwoHint) {
                        getString(R.string.clicked)
                    } else {
                        getString(R.string.not_clicked)
                    }
                    // Determine the positive button text
                    val positiveButtonText = if (!hasNotClickedMenuTwoHint) {
                        getString(R.string.aye_aye_mate)
                    } else {
                        getString(R.string.no)
                    }

                        val builder = AlertDialog.Builder(this).apply {
                            setMessage(dialogText)
                            setPositiveButton(positiveButtonText) { _, _ ->
                            }
                            setCancelable(false)
                        }
                        val dialog = builder.create()
                        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, this, 4))
                        dialog.show()



                }


            }

        }

    }


    private val uninstallReceiver = ConstraintBroadcastReceiver(3, this)
    private var receiverRegistered = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_middle_menu)

        // The property must be set before any lifecycle code or result handler reads it. Reading a
        // lateinit property before this line throws.
        appPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // From here to the end of onCreate, this local shadows the property. The long-press check
        // below therefore reads SelectedApps, not AppPrefs.
        val appPrefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)

        // There are 14 slots. "selected_app_-1" maps to the ids with no number suffix, and the
        // other keys map to the _0 to _12 ids.
        val appKeys =
            arrayOf(
                Pair(R.id.icon, "selected_app_-1"),
                Pair(R.id.icon_0, "selected_app_0"),
                Pair(R.id.icon_1, "selected_app_1"),
                Pair(R.id.icon_2, "selected_app_2"),
                Pair(R.id.icon_3, "selected_app_3"),
                Pair(R.id.icon_4, "selected_app_4"),
                Pair(R.id.icon_5, "selected_app_5"),
                Pair(R.id.icon_6, "selected_app_6"),
                Pair(R.id.icon_7, "selected_app_7"),
                Pair(R.id.icon_8, "selected_app_8"),
                Pair(R.id.icon_9, "selected_app_9"),
                Pair(R.id.icon_10, "selected_app_10"),
                Pair(R.id.icon_11, "selected_app_11"),
                Pair(R.id.icon_12, "selected_app_12")
            )

        val sharedPrefsTwo = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val hasPurchased = sharedPrefsTwo.getBoolean("hasPurchased", true)
        sharedPrefsTwo.edit {
            putBoolean("hasAllApps", true)
        }
        val hasAllApps = sharedPrefsTwo.getBoolean("hasAllApps", false)

        Log.d("PurchaseCheck", "Has Purchased: $hasAllApps")

        // Handle third party app selections here
        for ((resId, appKey) in appKeys.asIterable()) {
            findViewById<ImageView>(resId).apply {
                setOnClickListener {
                    if (hasAllApps) {
                        // ADD/UPDATE THIRD-PARTY APP ICON or URL INPUT
                        // Open AppChooser activity to add a new third party app
                        val launchIntent =
                            Intent(context, SelectAppDrawerActivity::class.java)
                        launchIntent.putExtra("appKey", appKey)

                        resultLauncher.launch(launchIntent)
                    } else {
                        // Show a "Not Purchased" dialog message
                        AlertDialog.Builder(context).apply {
                            setTitle("Premium Feature")
                            setMessage("You need to purchase this feature to unlock it.")
                            setPositiveButton("OK", null)
                            show()
                        }
                    }
                }
                setOnLongClickListener {
                    if (hasAllApps) {
                        // Long-pressing slot 0 opens the timer duration dialog instead of the
                        // clear dialog.
                        if (appKey == "selected_app_0") {
                            val fragment = AppTimerDurationDialogFragment()
                            fragment.show(supportFragmentManager, "durationDialog")
                        } else {
                            // A null or empty stored value means the slot is empty. In that case a
                            // long press shows nothing but is still consumed.
                            val shouldClear =
                                appPrefs.getString(appKey, "") ?: ""
                            // Handle long press for removing an app icon
                            if (shouldClear.isNotEmpty()) {
                                val fragment = ClearAppDialogFragment().apply {
                                    arguments = Bundle().apply {
                                        putString(
                                            "appNameKey",
                                            "$appKey-name"
                                        )
                                        putString("appKey", appKey) // Pass the appKey to the fragment

                                    }
                                }
                                fragment.show(supportFragmentManager, "appRemovalDialog")
                            }
                        }
                    } else {
                        // Show a "Not Purchased" dialog or toast message
                        AlertDialog.Builder(context).apply {
                            setTitle("Premium Feature")
                            setMessage("You need to purchase this feature to unlock it.")
                            setPositiveButton("OK", null)
                            show()
                        }
                    }
                    // Returning true consumes the long press, so the click listener does not also
                    // fire.
                    true
                }
            }
        }

        // A long press on the title offers to rename it or reset it to "Dumbphone"
        findViewById<TextView>(R.id.dumbphone_title).setOnLongClickListener(MiddleMenuLongClickListener(this, 0))

        // Handle settings button here
        findViewById<ImageView>(R.id.add_icon).apply {
            // LAUNCH SETTINGS MENU
            setOnClickListener(SettingsNavClickListener(this@MiddleMenuActivity, 1))

            // LAUNCH DELETE ALL APP DIALOG
            setOnLongClickListener {
                val clearAppsDialog = DeleteAllAppsDialogFragment()
                clearAppsDialog.show(supportFragmentManager, "deleteAllAppsDialog")
                true
            }
        }

        applyFontFromPrefs() // Apply the font from preferences

        // Handle the icon grid here
        findViewById<GridLayout>(R.id.icon_grid).apply {
            // A tap on empty grid space opens settings, the same as the add icon.
            setOnClickListener {
                val intent = Intent(context, DumbphoneSettingsActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
                }
                startActivity(intent)
            }

            // LAUNCH DELETE ALL APP DIALOG
            setOnLongClickListener {
                val clearAppsDialog = DeleteAllAppsDialogFragment()
                clearAppsDialog.show(supportFragmentManager, "deleteAllAppsDialog")
                true
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // The flag is static and is read by onNewIntent. It is cleared again in onPause and
        // onStop.
        resumed = true
        ActivityHelper.applyImmersiveMode(this)

        applyFontFromPrefs() // Apply the font from preferences
        val loadedTextSizeKey = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .getString("TextSizePreferenceKey", "Medium")
        // This is the screen width in dp, not a text size. For example, 1080 px at density 2.625
        // gives about 411 dp, so the base size is 12f, and "Large" makes it 12 × 1.4 = 16.8 sp.
        val textSize = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        val baseSize = when {
            // Small screen (e.g., width < 400dp)
            textSize < 400 -> 9f
            // Medium screen (e.g., width between 400 and 480 dp)
            textSize < 480 -> 12f
            // Larger screen (e.g., width >= 480 dp)
            else -> 14f
        }

        // An unknown or missing key falls back to 1f, the same as "Medium".
        val textSizeMultiplier = when (loadedTextSizeKey) {
            "Small" -> 0.8f
            "Mini" -> 0.6f
            "Medium" -> 1f
            "Large" -> 1.4f
            "Giga" -> 2f
            "1" -> 3f
            else -> 1f  // Default to "Medium" if the preference is corrupted or unexpected
        }

        val newTextSize = baseSize * textSizeMultiplier
            // The title view is sized along with the 14 slot labels.
            arrayOf(
                R.id.icon_name,
                R.id.icon_name_0,
                R.id.dumbphone_title,
                R.id.icon_name_1,
                R.id.icon_name_2,
                R.id.icon_name_3,
                R.id.icon_name_4,
                R.id.icon_name_5,
                R.id.icon_name_6,
                R.id.icon_name_7,
                R.id.icon_name_8,
                R.id.icon_name_9,
                R.id.icon_name_10,
                R.id.icon_name_11,
                R.id.icon_name_12

            ).asIterable()
                .forEach { textViewId ->
                    findViewById<TextView>(textViewId).apply {
                        setTextSize(TypedValue.COMPLEX_UNIT_SP, newTextSize)
                        gravity=Gravity.CENTER
                    }
                }

        val appKeys = arrayOf(
            "selected_app_-1",
            "selected_app_0",
            "selected_app_1",
            "selected_app_2",
            "selected_app_3",
            "selected_app_4",
            "selected_app_5",
            "selected_app_6",
            "selected_app_7",
            "selected_app_8",
            "selected_app_9",
            "selected_app_10",
            "selected_app_11",
            "selected_app_12"
        )

        for (appKey in appKeys) {
            // Load the app name or package using the appKey
            val appIcon = getSharedPreferences("SelectedApps", MODE_PRIVATE).getString(appKey, null)

            // Each call also replaces the icon click and long-press listeners set in onCreate.
            // After the first resume, tapping a filled slot launches it instead of opening the
            // chooser.
            updateAppSlot(appKey)
        }

        // Set last "destination"
        appPrefs.edit().putString("lastActivity", "MiddleMenuActivity").apply()

        // The value passed is the full package name. It matches the "<package>.customName" key
        // that saveCustomName writes and the title lookup in refreshAppName. The "dumbphone"
        // fallback text does not apply to it, so the title changes only when a custom name is
        // stored.
        for (packageName in packageNames.values) {
            refreshAppName(packageName)
        }

        // Countdowns are rebuilt from the stored expiry times. An expiry of 0 means none was ever
        // set, and a past expiry is skipped, so such slots keep the state updateAppSlot gave them.
        for (key in appKeys.asIterable()) {
            // Retrieve start time and expiry time from SharedPreferences
            val startTime = appPrefs.getLong("${key}_startTime", 0)
            val expiryTime = appPrefs.getLong("${key}_expiryTime", 0)
            val currentTime = System.currentTimeMillis()

            // Check if the expiry time is in the future
            if (expiryTime > 0 && currentTime < expiryTime) {
                // Start the countdown timer with the remaining time
                startCountdown(expiryTime, key)
            }
        }



        // The receiver is registered here and unregistered in onPause. The flag prevents a second
        // register, and unregistering a receiver that is not registered throws
        // IllegalArgumentException. RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from
        // reaching it.
        if (!receiverRegistered) {
            val filter = IntentFilter("com.belvirio.dumbphonelauncher.APP_UNINSTALLED")
            registerReceiver(uninstallReceiver, filter, RECEIVER_NOT_EXPORTED)
            receiverRegistered = true
        }


        // Defaults to true, so the bright drawable is used unless the preference was saved as
        // false.
        val outlineEnabled = appPrefs.getBoolean("outlineEnabled", true)

        arrayOf(
            R.id.icon,
            R.id.icon_0,
            R.id.add_icon,
            R.id.icon_1,
            R.id.icon_2,
            R.id.icon_3,
            R.id.icon_4,
            R.id.icon_5,
            R.id.icon_6,
            R.id.icon_7,
            R.id.icon_8,
            R.id.icon_9,
            R.id.icon_10,
            R.id.icon_11,
            R.id.icon_12
        ).forEach { iconId ->
            findViewById<ImageView>(iconId).apply {
                // This runs after updateAppSlot and sets the add_app image on every slot and on
                // the add icon. Slot icons are therefore always one of these two drawables after a
                // resume.
                setImageDrawable(
                    ContextCompat.getDrawable(
                        context, if (outlineEnabled) R.drawable.add_app_bright else {
                            R.drawable.add_app_dark
                        }
                    )
                )
            }
        }




    }

    /**
     * Property initializers run at construction, so this map is ready before onResume reads it
     * even though it is declared below.
     */
    private val packageNames: Map<String, String> = mapOf(
        "dumbphone" to "com.belvirio.dumbphonelauncher"

    )

    // Called whenever a HOME intent occurs (ie. pressing the Home/Android button). Launches MainActivity
    // while this Activity is in the foreground.
    override fun onNewIntent(intent: Intent) {
        // HOME is ignored unless this activity is between onResume and onPause/onStop, so a HOME
        // intent while it is in the background does not start MainActivity.
        super.onNewIntent(intent)
        // Check if the intent has the HOME category

        if (intent.hasCategory(Intent.CATEGORY_HOME)) {
            // Re-launch MainActivity if the user pressed the Home button
            if (resumed) {
                startActivity(Intent(this, MainActivity::class.java))
            }
        }
    }

    /**
     * Redraws one slot from SelectedApps. A missing name becomes "", which shows an empty label.
     * "NO_ICON", written by resetApp, hides the slot.
     */
    fun updateAppSlot(appKey: String) {
        val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        val appNameKey = "$appKey-name"
        val appPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val appName = prefs.getString(appNameKey, null) ?: ""

        // Map the appKey to the corresponding FrameLayout resource ID
        val frameLayoutId = when (appKey) {
            "selected_app_0" -> R.id.icon_frame_0
            "selected_app_1" -> R.id.icon_frame_1
            "selected_app_2" -> R.id.icon_frame_2
            "selected_app_3" -> R.id.icon_frame_3
            "selected_app_4" -> R.id.icon_frame_4
            "selected_app_5" -> R.id.icon_frame_5
            "selected_app_6" -> R.id.icon_frame_6
            "selected_app_7" -> R.id.icon_frame_7
            "selected_app_8" -> R.id.icon_frame_8
            "selected_app_9" -> R.id.icon_frame_9
            "selected_app_10" -> R.id.icon_frame_10
            "selected_app_11" -> R.id.icon_frame_11
            "selected_app_12" -> R.id.icon_frame_12
            "selected_app_-1" -> R.id.icon_frame

            else -> null

        }

        // Get the FrameLayout based on the resolved frameLayoutId
        val frameLayout = frameLayoutId?.let { findViewById<FrameLayout>(it) }
        // Retrieve the ImageView and TextView within the FrameLayout
        val iconView = frameLayout?.findViewById<ImageView>(
            when (appKey) {
                "selected_app_0" -> R.id.icon_0
                "selected_app_1" -> R.id.icon_1
                "selected_app_2" -> R.id.icon_2
                "selected_app_3" -> R.id.icon_3
                "selected_app_4" -> R.id.icon_4
                "selected_app_5" -> R.id.icon_5
                "selected_app_6" -> R.id.icon_6
                "selected_app_7" -> R.id.icon_7
                "selected_app_8" -> R.id.icon_8
                "selected_app_9" -> R.id.icon_9
                "selected_app_10" -> R.id.icon_10
                "selected_app_11" -> R.id.icon_11
                "selected_app_12" -> R.id.icon_12
                "selected_app_-1" -> R.id.icon
                else -> throw IllegalArgumentException("Invalid app key")
            }
        )


        val textView = frameLayout?.findViewById<TextView>(
            when (appKey) {
                "selected_app_0" -> R.id.icon_name_0
                "selected_app_1" -> R.id.icon_name_1
                "selected_app_2" -> R.id.icon_name_2
                "selected_app_3" -> R.id.icon_name_3
                "selected_app_4" -> R.id.icon_name_4
                "selected_app_5" -> R.id.icon_name_5
                "selected_app_6" -> R.id.icon_name_6
                "selected_app_7" -> R.id.icon_name_7
                "selected_app_8" -> R.id.icon_name_8
                "selected_app_9" -> R.id.icon_name_9
                "selected_app_10" -> R.id.icon_name_10
                "selected_app_11" -> R.id.icon_name_11
                "selected_app_12" -> R.id.icon_name_12
                "selected_app_-1" -> R.id.icon_name
                else -> throw IllegalArgumentException("Invalid app key")
            }
        )

        // Hide slots that have no app

        if (appName == "NO_ICON") {
            // Alpha 0 hides the slot but leaves it in the layout, so the grid keeps its shape. A
            // tap on the invisible frame opens settings.
            frameLayout?.alpha = 0.0f

            textView?.visibility = View.INVISIBLE
            iconView?.let { it.isClickable = false }
            frameLayout?.setOnClickListener {
                launchSettingsActivity()

            }
        } else {

            frameLayout?.alpha = 1.0f

            textView?.visibility = View.VISIBLE

            // The label is written before the click listener. A countdown running for this slot
            // overwrites it on each tick and restores the text it captured when it started.
            textView?.text = appName
            iconView?.let { it.isClickable = true }

            iconView?.setOnClickListener {
                if (appName.isEmpty()) launchApp(appKey) else AppTapListener(this, appKey, appName, appPrefs).onClick(it)
            }
        }

        // This is set in both branches and replaces the long-press listener from onCreate,
        // including slot 0's duration dialog.
        iconView?.setOnLongClickListener {

            val iconAddDialog = IconAppClearDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(
                        "appNameKey",
                        "$appKey-name"
                    )
                    putString("appKey", appKey) // Pass the appKey to the fragment

                }
            }
            iconAddDialog.show(supportFragmentManager, "theFragTag")
            true
        }
    }

    /**
     * Shows the stored custom name in the title. If no custom name exists and the fallback is
     * null, it logs and returns without touching the view.
     */
    fun refreshAppName(packageName: String) {
        val prefs: SharedPreferences = getSharedPreferences("SelectedApps", MODE_PRIVATE)

        // Fallback name if no customName exists
        val fallbackName = if (packageName == "dumbphone") {
            getString(R.string.dumbphone)
        } else {
            null // For other packages, the fallback will depend on custom preferences
        }

        // Retrieve the custom name or fallback to the default name
        val appName = prefs.getString("$packageName.customName", fallbackName)
            ?: fallbackName

        // If no valid name exists, skip the update
        if (appName == null) {
            Log.d("MiddleMenuActivity", "No valid name found for $packageName, skipping update.")
            return
        }

        // Map package names to their corresponding TextView IDs
        val textViewId = when (packageName) {
            // This matches when packageName is the full package string held in packageNames.
            packageNames["dumbphone"] -> R.id.dumbphone_title
            else -> null
        }

        // Update the TextView if a valid ID is found
        if (textViewId != null) {
            val appNameTextView = findViewById<TextView>(textViewId)
            appNameTextView?.text = appName
        } else {
            Log.e("MiddleMenuActivity", "Failed to find a matching TextView for $packageName")
        }
    }

    // Call these functions to launch the activities
    fun launchMainActivity() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        // 0, 0 turns off the enter and exit animations.
        overridePendingTransition(0, 0)
    }

    private fun launchSettingsActivity() {
        val intent = Intent(this, DumbphoneSettingsActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        }
        startActivity(intent)
    }

    /**
     * First long press on a locked slot (7 to 12 without the full unlock): tells the user the slot
     * is a premium one. Later presses get the purchase dialog instead.
     */
    fun handleLockedSlotFirstPress() {
        Toast.makeText(
            applicationContext,
            getString(R.string.this_option_is_premium),
            Toast.LENGTH_SHORT
        ).show()
    }

    /**
     * Every long press on a locked slot: the slot's frame shakes to show that it stays locked.
     */
    fun onLockedSlotLongPress(appKey: String) {
        Log.d("MiddleMenuActivity", "Locked slot long-pressed: $appKey")
        val frameId = resources.getIdentifier(
            "icon_frame_" + appKey.removePrefix("selected_app_"), "id", packageName
        )
        findViewById<FrameLayout>(frameId)?.startAnimation(
            android.view.animation.AnimationUtils.loadAnimation(this, R.anim.shake)
        )
    }

    override fun onDestroy() {
        // Unregister the broadcast receiver if it was registered
        if (receiverRegistered) {
            // onPause normally unregisters first. The flag keeps this from unregistering a second
            // time.
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
        countDownTimers.values.forEach { it.cancel() }

        super.onDestroy()
    }

    // Called whenever Activity pauses (loses focus). Used to unregister the uninstall reciever.
    override fun onPause() {
        super.onPause()
        resumed = false
        if (receiverRegistered) {
            unregisterReceiver(uninstallReceiver)
            receiverRegistered = false
        }
    }

    // Save the custom name
    fun saveCustomName(customName: String) {
        val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        // This is the key refreshAppName reads when onResume passes it the full package name.
        prefs.edit { putString("com.belvirio.dumbphonelauncher.customName", customName) }
        Log.d(
            "MiddleMenuActivity",
            "Custom name saved: com.belvirio.dumbphonelauncher - $customName"
        )
    }

    /**
     * These are keyed by appKey. At most one timer per slot is kept, because startCountdown
     * cancels the previous one before storing a new one.
     */
    private val countDownTimers = mutableMapOf<String, CountDownTimer>()
    @JvmField val timerRunning =
        mutableMapOf<String, Boolean>() // Tracks whether the timer is running for each app

    /**
     * Hides the slot's icon and shows a countdown in its label until timeInFuture, a wall-clock
     * time in ms. A time already past restores the icon at once.
     */
    private fun startCountdown(timeInFuture: Long, appKey: String) {
        // Calculate the remaining time
        var remainingTime = timeInFuture - System.currentTimeMillis()

        // Map appKey to a corresponding icon_name_X and image ID
        val relativeLayoutId = when (appKey) {
            "selected_app_0" -> R.id.icon_frame_0
            "selected_app_1" -> R.id.icon_frame_1
            "selected_app_2" -> R.id.icon_frame_2
            "selected_app_3" -> R.id.icon_frame_3
            "selected_app_4" -> R.id.icon_frame_4
            "selected_app_5" -> R.id.icon_frame_5
            "selected_app_6" -> R.id.icon_frame_6
            "selected_app_7" -> R.id.icon_frame_7
            "selected_app_8" -> R.id.icon_frame_8
            "selected_app_9" -> R.id.icon_frame_9
            "selected_app_10" -> R.id.icon_frame_10
            "selected_app_11" -> R.id.icon_frame_11
            "selected_app_12" -> R.id.icon_frame_12
            "selected_app_-1" -> R.id.icon_frame
            else -> null
        }


        // Get the TextView and ImageView based on the appKey
        val textView = relativeLayoutId?.let {
            findViewById<FrameLayout>(it)?.findViewById<TextView>(
                when (appKey) {
                    "selected_app_0" -> R.id.icon_name_0
                    "selected_app_1" -> R.id.icon_name_1
                    "selected_app_2" -> R.id.icon_name_2
                    "selected_app_3" -> R.id.icon_name_3
                    "selected_app_4" -> R.id.icon_name_4
                    "selected_app_5" -> R.id.icon_name_5
                    "selected_app_6" -> R.id.icon_name_6
                    "selected_app_7" -> R.id.icon_name_7
                    "selected_app_8" -> R.id.icon_name_8
                    "selected_app_9" -> R.id.icon_name_9
                    "selected_app_10" -> R.id.icon_name_10
                    "selected_app_11" -> R.id.icon_name_11
                    "selected_app_12" -> R.id.icon_name_12
                    "selected_app_-1" -> R.id.icon_name
                    else -> return
                }
            )
        }


        // If the TextView is not found, return early (to avoid null operations)
        textView ?: return

        // Save the original text to restore it later
        val originalText = textView.text.toString()


        // This unknown-key check returns before any timer is touched, like the TextView check
        // above.
        val imageView = when (appKey) {
            "selected_app_0" -> findViewById<ImageView>(R.id.icon_0)
            "selected_app_1" -> findViewById<ImageView>(R.id.icon_1)
            "selected_app_2" -> findViewById<ImageView>(R.id.icon_2)
            "selected_app_3" -> findViewById<ImageView>(R.id.icon_3)
            "selected_app_4" -> findViewById<ImageView>(R.id.icon_4)
            "selected_app_5" -> findViewById<ImageView>(R.id.icon_5)
            "selected_app_6" -> findViewById<ImageView>(R.id.icon_6)
            "selected_app_7" -> findViewById<ImageView>(R.id.icon_7)
            "selected_app_8" -> findViewById<ImageView>(R.id.icon_8)
            "selected_app_9" -> findViewById<ImageView>(R.id.icon_9)
            "selected_app_10" -> findViewById<ImageView>(R.id.icon_10)
            "selected_app_11" -> findViewById<ImageView>(R.id.icon_11)
            "selected_app_12" -> findViewById<ImageView>(R.id.icon_12)
            "selected_app_-1" -> findViewById<ImageView>(R.id.icon)
            else -> null
        }

        // If the ImageView is not found, return early (to avoid null operations)
        imageView ?: return

        // Cancel any existing timer for this appKey before starting a new one
        countDownTimers[appKey]?.cancel()

        // Example: 21000 ms left gives a timer of 21000 ms that ticks about every second. Each
        // tick shows hours, minutes and seconds, so 3725000 ms shows as 1, 2 and 5.
        if (remainingTime > 0) {
            imageView?.let { it.alpha = 0.0f }

            // Create a new CountDownTimer
            val timer = object : CountDownTimer(remainingTime, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    // Update the TextView with the remaining time in hh:mm:ss format
                    val seconds = (millisUntilFinished / 1000) % 60
                    // 1000 * 60 * 60 = 3600000 ms per hour. Hours are not wrapped, so a count
                    // above 24 h shows a large hour value.
                    val minutes = (millisUntilFinished / (1000 * 60)) % 60
                    val hours = (millisUntilFinished / (1000 * 60 * 60))
                    textView.text =
                        getString(R.string.countdown_format, hours, minutes, seconds)

                }

                override fun onFinish() {
                    // Restore the original text and alpha when the timer finishes
                    textView.text = originalText
                    timerRunning[appKey] = false // Mark the timer as finished
                    // The icon comes back with the drawable the outline preference picks.
                    imageView?.let { it.alpha = 1.0f; it.setImageResource(if (appPrefs.getBoolean("outlineEnabled", true)) R.drawable.add_app_bright else R.drawable.add_app_dark) }
                }
            }

            // Start the timer and store it for later reference
            timer.start()
            countDownTimers[appKey] = timer

            // Mark that the timer is running for this appKey
            timerRunning[appKey] = true
        } else {
            // If there's no remaining time, ensure everything is reset
            textView.text = originalText
            timerRunning[appKey] = false
            imageView?.let { it.alpha = 1.0f; it.setImageResource(if (appPrefs.getBoolean("outlineEnabled", true)) R.drawable.add_app_bright else R.drawable.add_app_dark) }
        }
    }

    // Given an appkey, pulls and launches the app from SharedPreferences
    fun launchApp(appKey: String) {
        val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)

        val appOrUrl = prefs.getString(appKey, null)

        // An empty slot sends the user to MainActivity instead of doing nothing.
        if (appOrUrl.isNullOrEmpty()) {
            Log.d("AppLaunch", "No app or URL configured for $appKey")
            launchMainActivity()
            return
        }

        var launchIntent: Intent? = null

        if (appOrUrl.startsWith("http://") || appOrUrl.startsWith("https://")) {
            // Validate URL
            val isValidUrl = try {
                // URL() rejects an unknown protocol, and toURI() rejects characters URI syntax
                // forbids. Either throws, and the string then falls through to the package lookup
                // below.
                URL(appOrUrl).toURI()
                true
            } catch (e: Exception) {
                Log.d("URLValidation", "Invalid URL: $appOrUrl", e)
                false
            }
            if (isValidUrl) {
                Log.d("AppLaunch", "Launching URL: $appOrUrl")
                // Launch the WebViewActivity
                val intent = Intent(this, WebViewActivity::class.java).apply {
                    putExtra("URL", appOrUrl)
                    putExtra("APP_KEY", appKey) // Add the appKey extra
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                    action =
                        "com.belvirio.dumbphonelauncher.ACTION_VIEW_$appKey" // Unique action for each appKey
                }
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left)
                return
            }
        }

        // Handle app package name (an invalid URL is tried as a package name too)
        launchIntent = packageManager.getLaunchIntentForPackage(appOrUrl)?.apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        // Launch the intent if valid
        try {
            if (launchIntent != null) {
                Log.d("AppLaunch", "Launching App: $appOrUrl")
                startActivity(launchIntent)
            } else {
                Log.d("AppLaunch", "App not found: $appOrUrl")
                // The stored value was non-empty at the top of this method, so a missing package
                // normally clears the slot and shows the toast.
                val appIcon = prefs.getString(appKey, "") ?: ""

                // Check if the package is no longer installed
                if (appIcon.isNotEmpty()) {
                    resetApp(appKey)
                    Toast.makeText(
                        applicationContext,
                        getString(R.string.package_not_found),
                        Toast.LENGTH_SHORT
                    ).show()
                    updateAppSlot(appKey)

                }
            }
        } catch (e: SecurityException) {
            Log.e("LaunchApp", "Failed to launch app due to security restrictions", e)
        }
    }

    /**
     * Writes "" as the slot value and "NO_ICON" as its name. updateAppSlot treats that pair as a
     * hidden slot.
     */
    fun resetApp(appKey: String) {
        val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        prefs.edit {
            putString(appKey, "")
            putString("$appKey-name", "NO_ICON")
        }
        updateAppSlot(appKey)
    }

    /**
     * Points to the "AppPrefs" file. It is assigned in onCreate, and methods that need another
     * file open it under a local name.
     */
    private lateinit var appPrefs: SharedPreferences


    private fun applyFontFromPrefs() {
        // Get the font preference from SharedPreferences
        val appPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        // Retrieve the font preference, defaulting to the first font if not set
        val fontPreferenceKey = appPrefs.getString("fontPreferenceKey", "default")?.lowercase()

        // Map the preference to the font resource
        val fontResId = when (fontPreferenceKey) {
            "default" -> R.font.default_button_font
            "thin" -> R.font.very_slim_dee_jay
            "cool" -> R.font.cool_font
            "dots" -> R.font.dots_text_font
            "easy" -> R.font.easy_reader
            "hand" -> R.font.hand_drawn
            "print" -> R.font.print_pen
            "serif" -> R.font.social_serif
            "pixels" -> R.font.pixels
            else -> R.font.default_button_font // Fallback to the default font
        }

        // Load the typeface and apply it to the TextViews
        val typeface = ResourcesCompat.getFont(this, fontResId)

        // Check if the typeface is null before applying

        typeface?.let {
            // Apply the typeface to all TextViews on the screen recursively
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            // This walks the whole content view, so labels created after this call keep their old
            // typeface until the next call.
            setTypefaceRecursively(rootView, it)
        }
    }


    // Clears the flag that marks this Activity as being in the foreground.
    override fun onStop() {
        super.onStop()
        Log.d("MiddleMenuActivity", "onStop called")
        // onStop also clears the flag, in case onPause did not.
        resumed = false
    }

    companion object {
        /**
         * Shared by every instance of this activity, so it reflects the last callback of any of
         * them.
         */
        @JvmField
        var resumed: Boolean = false
        fun setTypefaceRecursively(viewGroup: ViewGroup, typeface: Typeface?) {
            for (i in 0 until viewGroup.childCount) {
                val child = viewGroup.getChildAt(i)
                // TextView is checked first, so TextView subclasses such as Button get the
                // typeface. Other ViewGroups are searched recursively.
                when (child) {
                    is TextView -> {
                        child.typeface = typeface
                        child.invalidate()
                        child.requestLayout()
                    }

                    is ViewGroup -> setTypefaceRecursively(child, typeface) // Recursively apply
                }
            }
        }
    }

}
