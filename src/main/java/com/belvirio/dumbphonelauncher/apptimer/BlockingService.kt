/*
 * Accessibility service that watches which app comes to the foreground and shows a block screen
 * when that app is not permitted. Each event must pass three gates in onAccessibilityEvent before
 * handleForegroundApp decides: AppTimerEnabled must be on, timer_active must not be set without
 * dumb mode, and the event must be a window-state change. In dumb mode the decision uses
 * isEssentialPackage, which rebuilds its set on every call. Otherwise it uses allowedPackages,
 * which refreshAllowedPackages fills in onCreate, where the receiver is also registered with this
 * instance. showBlockScreen and removeOverlay coordinate through the main-thread handler.
 */
package com.belvirio.dumbphonelauncher.apptimer

import app.callbacks.RemoveOverlayRunnable
import app.tasks.TaskRunnable
import constraints.ConstraintBroadcastReceiver

import android.accessibilityservice.AccessibilityService
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.os.Handler
import android.os.Looper
import android.provider.AlarmClock
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent

class BlockingService : AccessibilityService() {
    /**
     * Non-null only while a block view is attached; removeOverlay detaches it and resets both this
     * and overlayShown.
     */
    var overlayView: View? = null
    var overlayShown = false
    /**
     * Rebuilt from scratch by refreshAllowedPackages and read only outside dumb mode. Being a
     * list, it keeps duplicates from repeated adds, which contains ignores.
     */
    val allowedPackages = mutableListOf<String>()
    /**
     * Bound to the main looper, so all posted block-screen work runs on the main thread.
     */
    val handler = Handler(Looper.getMainLooper())
    val receiver = ConstraintBroadcastReceiver(1, this)

    fun showBlockScreen(packageName: String) {
        // Falls back to the raw package name when the package cannot be found, so
        // "com.example.app" would be shown as is.
        val appName: String? = try {
            val packageManager = applicationContext.packageManager
            val applicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            Log.e("BlockingService", "Failed to get app name for package: $packageName", e)
            null
        }
        val displayName = appName ?: packageName;

        // The runnable gets the name to show and this service. A second runnable follows 5000 ms
        // later unless removeOverlay clears the handler first.
        handler.post(TaskRunnable(8, this, displayName))

        handler.postDelayed(RemoveOverlayRunnable(6, this), 5000)

    }
    fun handleForegroundApp(packageName: String) {
        try {
            // Packages with no launcher entry cannot be opened by the user, so they are never
            // blocked here.
            val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
            if (launchIntent == null) {
                Log.d("BlockingService", "Skipping blocking non-user-openable app: $packageName")
                return
            }

            val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            val isDumbModeActive = sharedPref.getBoolean("isDumbMode", false)

            // Dumb mode ignores allowedPackages entirely: with it on, a menu-slot app that is not
            // essential is still blocked, and with it off, only allowedPackages counts.
            val shouldRemove = if (isDumbModeActive) {
                !isEssentialPackage(packageName)
            } else {
                !allowedPackages.contains(packageName)
            }

            if (shouldRemove) {
                Log.d("BlockingService", "Enforcing policy on $packageName")
                showBlockScreen(packageName)

            } else {
                Log.d("BlockingService", "No enforcement needed.")
            }
        } catch (e: Exception) {
            Log.e("BlockingService", "Error in handleForegroundApp: ${e.message}")
            Log.e("BlockingService", Log.getStackTraceString(e))
        }
    }

    fun isAppTimerEnabled(): Boolean {
        val sharedPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Defaults to false, so nothing is enforced until this flag has been written as true.
        val isEnabled = sharedPrefs.getBoolean("AppTimerEnabled", false)

        Log.d("BlockingService", "App Timer Enabled: $isEnabled")
        return isEnabled
    }

    /**
     * Answers whether a package may stay open in dumb mode. The set is rebuilt on every call, so
     * changes to default handlers or to the apps chosen in AppPrefs and AppPreferences apply at
     * the next check without any refresh.
     */
    fun isEssentialPackage(packageName: String): Boolean {
        val essentials = mutableSetOf<String>()


        val commonIntents = arrayOf(
            Intent(Intent.ACTION_DIAL),
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
            Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MESSAGING) }
        )

        for (intent in commonIntents) {
            // Looks up the current default handler for dialling, alarms and messaging; when
            // nothing resolves, nothing is added.
            val resolvedInfo: ResolveInfo? = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            val commonApp = resolvedInfo?.activityInfo?.packageName
            if (commonApp != null) {
                essentials.add(commonApp)
            }
        }

        val defaultAppPackages = arrayOf(
                    "android",
            "com.android.bluetooth",
            "com.android.contacts",
            "com.android.keychain",
            "com.android.keyguard",
            "com.android.launcher",
            "com.android.nfc",
            "com.android.phone",
            "com.android.providers.downloads",
            "com.android.settings",
            "com.android.systemui",
            "com.android.vending",
            "com.google.android.deskclock",
            "com.google.android.dialer",
            "com.google.android.gms",
            "com.google.android.GoogleCamera",
            "com.google.android.googlequicksearchbox",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.google.android.inputmethod.latin",
            "com.google.android.marvin.talkback",
            "com.google.android.nfcprovision",
            "com.google.android.setupwizard",
            "com.google.android.webview",
            "com.samsung.android.contacts",
            "com.samsung.android.phone",
            "com.google.android.accessibility.soundamplifier",
            "com.google.audio.hearing.visualization.accessibility.scribe",
            "com.belvirio.dumbphonelauncher",
            "com.sec.android.app.launcher",
            "com.sec.android.soagent",
            "com.wssyncmldm",
            "com.samsung.safetyinformation",
            "com.osp.app.signin",
            "com.samsung.android.app.homestar",
            "com.samsung.accessibility",
            "com.samsung.android.qstuner",
            "com.android.camera",
            "com.android.settings.intelligence",
            "com.miui.global.packageinstaller",
            "com.google.android.packageinstaller",
            "com.google.android.settings.intelligence",
            "com.google.android.GoogleCamera",
            "com.google.android.permissioncontroller",
            "com.google.android.apps.nexuslauncher",
            "com.google.android.app.docs",
            "com.google.android.contacts",
            "com.google.android.apps.walletnfcrel",
            "com.samsung.android.gearoplugin",
            "com.samsung.android.gearrplugin",
            "com.google.android.markup",
            "com.google.android.apps.safetyhub",
            "com.android.providers.calendar",
            "com.android.intentresolver",
            "com.google.android.providers.media.module",
            "com.google.android.networkstack.tethering",
            "com.samsung.android.mtp",
            "com.google.android.ext.services",
            "com.sec.android.inputmethod",
            "com.google.android.apps.wellbeing",
            "com.sec.android.app.camera",
        )

        essentials.addAll(defaultAppPackages)

        val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val isDumbModeActive = sharedPref.getBoolean("isDumbMode", false)
        val selectedDumbModeApp = sharedPref.getString("dumbModeSelectedApp", null)

        // This is reached only from handleForegroundApp in dumb mode, where the flag is already
        // true, so the selected app is added whenever one is saved.
        if (isDumbModeActive && selectedDumbModeApp != null) {
            essentials.add(selectedDumbModeApp)
            Log.d("BlockingService", "Dumb Mode is active; added selected app to essential packages: $selectedDumbModeApp")
        }

        // The user's chosen phone, clock and messaging apps are stored in a separate file,
        // AppPreferences, not AppPrefs.
        val sharedPrefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val phoneApp = sharedPrefs.getString("selectedPhoneApp", null)
        val clockApp = sharedPrefs.getString("selectedClockApp", null)
        val messagingApp = sharedPrefs.getString("selectedMessagingApp", null)

        phoneApp?.let { essentials.add(it) }
        clockApp?.let { essentials.add(it) }
        messagingApp?.let { essentials.add(it) }

        return essentials.contains(packageName)
    }

    /**
     * Gate order: a disabled timer feature stops here, a running timer without dumb mode returns
     * next, and only window-state changes reach handleForegroundApp. For example, timer_active
     * true with isDumbMode false means no blocking until AppTimerService clears the flag.
     */
    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        event ?: return

        // This is checked before the event type, so every event re-reads the preference.
        if (!isAppTimerEnabled()) {
            Log.d("BlockingService", "App Timer is disabled. Service will stop.")
            stopSelf()
            return
        }

        val sharedPrefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val isDumbModeActive = sharedPrefs.getBoolean("isDumbMode", false)

        if (sharedPrefs.getBoolean("timer_active", false)) {
            Log.d("BlockingService", "Dumb Mode Active: $isDumbModeActive")
            if (!isDumbModeActive) {
                Log.d("BlockingService", "App timer is active and Dumb Mode is not active; skipping enforcement.")
                return
            }
        }

        if (event.eventType == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            event.packageName?.toString()?.let { foregroundPkg ->
                Log.d("BlockingService", "Foreground app: $foregroundPkg")
                // Events with a null package name are skipped.
                handleForegroundApp(foregroundPkg)
            }
        }
    }

    fun removeOverlay() {
        // Does nothing when no overlay is attached.
        overlayView?.let {
            val windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
            windowManager.removeView(it)
            overlayView = null
            overlayShown = false
            // Clears every pending post, including the delayed one from showBlockScreen, so it
            // cannot run after the view is gone.
            handler.removeCallbacksAndMessages(null)
        }
    }

    /**
     * Rebuilds allowedPackages for checks outside dumb mode. It adds the fixed defaults, then the
     * current default dial, alarm and messaging handlers, then either the menu-slot apps or the
     * single dumb-mode app, and finally the user's chosen phone, clock and messaging apps.
     * Clearing first means a package removed from every source drops out; for example, an app
     * taken off its menu slot is no longer allowed after the next refresh.
     */
    fun refreshAllowedPackages() {
        val sharedPref = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val selectedDumbModeApp = sharedPref.getString("dumbModeSelectedApp", null)
        val isDumbModeActive = sharedPref.getBoolean("isDumbMode", false)

        val prefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        allowedPackages.clear()


        val defaultAppPackages = arrayOf(
            "android",
            "com.android.bluetooth",
            "com.android.contacts",
            "com.android.keychain",
            "com.android.keyguard",
            "com.android.launcher",
            "com.android.nfc",
            "com.android.phone",
            "com.android.providers.downloads",
            "com.android.settings",
            "com.android.systemui",
            "com.android.vending",
            "com.google.android.deskclock",
            "com.google.android.dialer",
            "com.google.android.gms",
            "com.google.android.GoogleCamera",
            "com.google.android.googlequicksearchbox",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.google.android.inputmethod.latin",
            "com.google.android.marvin.talkback",
            "com.google.android.nfcprovision",
            "com.google.android.setupwizard",
            "com.google.android.webview",
            "com.samsung.android.contacts",
            "com.samsung.android.phone",
            "com.google.android.accessibility.soundamplifier",
            "com.google.audio.hearing.visualization.accessibility.scribe",
            "com.belvirio.dumbphonelauncher",
            "com.sec.android.app.launcher",
            "com.sec.android.soagent",
            "com.wssyncmldm",
            "com.samsung.safetyinformation",
            "com.osp.app.signin",
            "com.samsung.android.app.homestar",
            "com.samsung.accessibility",
            "com.samsung.android.qstuner",
            "com.android.camera",
            "com.android.settings.intelligence",
            "com.miui.global.packageinstaller",
            "com.google.android.packageinstaller",
            "com.google.android.settings.intelligence",
            "com.google.android.GoogleCamera",
            "com.google.android.permissioncontroller",
            "com.google.android.apps.nexuslauncher",
            "com.google.android.app.docs",
            "com.google.android.contacts",
            "com.google.android.apps.walletnfcrel",
            "com.samsung.android.gearoplugin",
            "com.samsung.android.gearrplugin",
            "com.google.android.markup",
            "com.google.android.apps.safetyhub",
            "com.android.providers.calendar",
            "com.android.intentresolver",
            "com.google.android.providers.media.module",
            "com.google.android.networkstack.tethering",
            "com.samsung.android.mtp",
            "com.google.android.ext.services",
            "com.sec.android.inputmethod",
            "com.google.android.apps.wellbeing",
            "com.sec.android.app.camera",
        )

        allowedPackages.addAll(defaultAppPackages)

        val commonIntents = arrayOf(
            Intent(Intent.ACTION_DIAL),
            Intent(AlarmClock.ACTION_SHOW_ALARMS),
            Intent(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_APP_MESSAGING) }
        )
        for (intent in commonIntents) {
            val resolvedInfo: ResolveInfo? = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            resolvedInfo?.activityInfo?.packageName?.let { allowedPackages.add(it) }
        }


        // Only the launchable subset is used, and only in the non-dumb-mode branch.
        val installedApps = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        val userOpenableApps = installedApps
            .filter { packageManager.getLaunchIntentForPackage(it.packageName) != null }
            .map { it.packageName }
        if (!isDumbModeActive) {

            // Reads keys "selected_app_-1" through "selected_app_57", the slots of menus 1-4. Empty
            // slots return null and are skipped.
            for (page in -1..57) {
                val selectedPackage = prefs.getString("selected_app_$page", null)
                selectedPackage?.let { allowedPackages.add(it) }
            }

            val selectedAppPackages = (-1..57).mapNotNull { page ->
                prefs.getString("selected_app_$page", null)
            }.toMutableSet()

            // Keeps launchable installed packages that are already selected or already allowed, so
            // it adds no package outside those two sets.
            val filteredApps = userOpenableApps.filter { app ->
                selectedAppPackages.contains(app) || allowedPackages.contains(app)
            }
            allowedPackages.addAll(filteredApps)
        } else {
            // In dumb mode the menu slots are skipped, and only the one saved dumb-mode app joins
            // the defaults.
            if (selectedDumbModeApp != null) {
                allowedPackages.add(selectedDumbModeApp)
                Log.d("BlockingService", "Dumb Mode is active; allowing one dumb mode selected app: $selectedDumbModeApp")
            } else {
                Log.d("BlockingService", "Dumb Mode is active; no dumb mode app selected")
            }
        }




        val sharedPrefs = getSharedPreferences("AppPreferences", MODE_PRIVATE)
        val phoneApp = sharedPrefs.getString("selectedPhoneApp", null)
        val clockApp = sharedPrefs.getString("selectedClockApp", null)
        val messagingApp = sharedPrefs.getString("selectedMessagingApp", null)


        phoneApp?.let { allowedPackages.add(it) }
        clockApp?.let { allowedPackages.add(it) }
        messagingApp?.let { allowedPackages.add(it) }

        Log.d("BlockingService", "Allowed packages updated: $allowedPackages")
    }

    /**
     * Required override; interruptions need no handling here.
     */
    override fun onInterrupt() {

    }

    override fun onCreate() {
        super.onCreate()
        // With RECEIVER_NOT_EXPORTED, only this app and the system can deliver these five actions
        // to the receiver.
        val filter = IntentFilter().apply {
            addAction("com.belvirio.dumbphonelauncher.PREF_UPDATE")
            addAction("com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS")
            addAction("com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED")
            addAction("com.belvirio.dumbphonelauncher.DUMB_MODE_SELECTED_APP_CHANGED")
            addAction("com.belvirio.dumbphonelauncher.TIMER_FINISHED")
        }

        registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        // Fills allowedPackages once at start, so the first event already has a list to check.
        refreshAllowedPackages()
    }


    override fun onDestroy() {
        // Detaches any shown overlay, then releases the receiver registered in onCreate.
        removeOverlay()
        unregisterReceiver(receiver)
        // Cleared again because removeOverlay clears the handler only when an overlay is attached.
        handler.removeCallbacksAndMessages(null)
        Log.d("BlockingService", "Service destroyed and resources have been cleaned up")
        super.onDestroy()
    }


}
