/*
 * Routes broadcasts to one of six handlers chosen by the constructor's kind, and each handler
 * casts target to the component it acts on. Kind 1 serves a BlockingService: a finished timer
 * triggers blocking of the foreground app, a preference update may stop the service, and selection
 * changes refresh its allowed packages. Kinds 2 to 5 each clear, in the SelectedApps preferences,
 * every slot whose value equals the packageName extra, then ask their menu activity to redraw that
 * slot. Kind 6 resets theme and font preferences when the screen turns on, broadcasts the reset
 * and stops the AppearanceTestingService.
 */
package constraints

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.core.content.edit

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import com.belvirio.dumbphonelauncher.other.AppearanceTestingService

/**
 * The kind must match the type that its branch casts target to, or the cast throws
 * ClassCastException; a kind outside 1 to 6 makes onReceive do nothing.
 */
class ConstraintBroadcastReceiver(val kind: Int, val target: Any) : BroadcastReceiver() {
    /**
     * Kinds 1 to 5 never read context and use the target's own preferences; only kind 6 needs
     * context and skips its work when it is null.
     */
    override fun onReceive(context: Context?, intent: Intent?) {
        when (kind) {
            1 -> {
                Log.d("BlockingService", "Broadcast received: ${intent?.action}")
                // A null intent, or any action not listed below, falls through and is ignored.
                when (intent?.action) {
                    "com.belvirio.dumbphonelauncher.TIMER_FINISHED" -> {
                        val blockingService = target as BlockingService
                        // When the timer has finished and is no longer active, enforce blocking.
                        val sharedPreferences = blockingService.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        // A missing timer_active key reads as false, so blocking is enforced
                        // unless the flag is stored as true.
                        val timerActive = sharedPreferences.getBoolean("timer_active", false)
                        if (!timerActive) {
                            Log.d("BlockingService", "Timer finished, enforcing blocking")
                            // Immediately enforce blocking logic.
                            try {
                                // This inner catch turns a failed window lookup into null, so the
                                // fallback below still runs instead of the outer catch.
                                val resolvedPackageName = try {
                                    blockingService.rootInActiveWindow?.packageName?.toString()
                                } catch (e: Exception) {
                                    Log.e("BlockingService", "Failed to get foreground app package name", e)
                                    null
                                }
                                if (resolvedPackageName != null) {
                                    blockingService.handleForegroundApp(resolvedPackageName)
                                } else {
                                    // Without a package name, remove the overlay and open the launcher in block mode.
                                    blockingService.removeOverlay()
                                    val homeIntent = Intent(blockingService, MainActivity::class.java).apply {
                                        // NEW_TASK is needed to start an activity from a service
                                        // context; CLEAR_TOP brings an existing MainActivity to
                                        // the top by finishing the activities above it.
                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                        putExtra("block_mode", true)
                                    }
                                    blockingService.startActivity(homeIntent)
                                }
                            } catch (e: Exception) {
                                // Only the message is logged, not the stack trace, and nothing is
                                // retried.
                                Log.e("BlockingService", "Error enforcing blocking immediately: ${e.message}")
                            }
                        }
                    }
                    "com.belvirio.dumbphonelauncher.PREF_UPDATE" -> {
                        // If app timer is disabled, stop the service.
                        val blockingService = target as BlockingService
                        // While the app timer is still enabled the service keeps running
                        // unchanged.
                        if (!blockingService.isAppTimerEnabled()) {
                            blockingService.stopSelf()
                            Log.d("BlockingService", "App timer disabled, stopping service.")
                        }
                    }
                    "com.belvirio.dumbphonelauncher.DUMB_MODE_SELECTED_APP_CHANGED",
                    "com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS",
                    "com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED" -> {
                        (target as BlockingService).refreshAllowedPackages()
                        Log.d("BlockingService", "Allowed packages updated dynamically")
                    }
                }
            }
            2 -> {
                // Kinds 2 and 5 return early when the packageName extra is missing, while kinds 3
                // and 4 test it with if; either way the preferences stay untouched.
                val packageName = intent?.getStringExtra("packageName") ?: return
                val fourthMiddleMenuActivity = target as FourthMiddleMenuActivity
                val sharedPreferences = fourthMiddleMenuActivity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                // The map holds every key in the file, including the -name companions, and a value
                // matches only if it equals the package string.
                val allEntries = sharedPreferences.all
                var found = false
                // The loop does not stop at the first match, so every slot holding the package is
                // cleared: slots a and b both set to the package both become empty and both are
                // refreshed.
                for ((slotId, storedPackage) in allEntries) {
                    if (storedPackage == packageName) {
                        val editor = sharedPreferences.edit()
                        // The slot key is kept with an empty string rather than removed, and its
                        // companion key, slotId plus -name (slot a gives a-name), is set to
                        // NO_ICON.
                        editor.putString(slotId, "")
                        editor.putString("$slotId-name", "NO_ICON")
                        // apply updates the in-memory preferences at once and writes to disk
                        // later, so reads of these preferences made by the refresh below already
                        // return the cleared values.
                        editor.apply()
                        fourthMiddleMenuActivity.refreshAppSlot(slotId)
                        found = true
                    }
                }
                if (!found) {
                    // When no slot matched, nothing is changed and the miss is only logged.
                    Log.e("MiddleMenuActivity", "No slot found for package: $packageName")
                }
            }
            3 -> {
                val packageName = intent?.getStringExtra("packageName")
                if (packageName != null) {
                    val middleActivity = target as MiddleMenuActivity
                    val prefs = middleActivity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                    val allEntries = prefs.all
                    var found = false
                    for ((slotId, storedPackage) in allEntries) {
                        if (storedPackage == packageName) {
                            val editor = prefs.edit()
                            editor.putString(slotId, "")
                            editor.putString("$slotId-name", "NO_ICON")
                            editor.apply()
                            // Kind 3 calls updateAppSlot on MiddleMenuActivity, whereas the other
                            // slot kinds call refreshAppSlot on their own activity.
                            middleActivity.updateAppSlot(slotId)
                            found = true
                        }
                    }
                    if (!found) {
                        Log.e("MiddleMenuActivity", "No slot found for package: $packageName")
                    }
                }
            }
            4 -> {
                val packageName = intent?.getStringExtra("packageName")
                if (packageName != null) {
                    val secondMiddleMenuActivity = target as SecondMiddleMenuActivity
                    val sharedPreferences = secondMiddleMenuActivity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                    val allEntries = sharedPreferences.all
                    var found = false
                    for ((slotId, storedPackage) in allEntries) {
                        if (storedPackage == packageName) {
                            val editor = sharedPreferences.edit()
                            editor.putString(slotId, "")
                            editor.putString("$slotId-name", "NO_ICON")
                            editor.apply()
                            secondMiddleMenuActivity.refreshAppSlot(slotId)
                            found = true
                        }
                    }
                    if (!found) {
                        Log.e("MiddleMenuActivity", "No slot found for package: $packageName")
                    }
                }
            }
            5 -> {
                val packageName = intent?.getStringExtra("packageName") ?: return
                val thirdMiddleMenuActivity = target as ThirdMiddleMenuActivity
                val sharedPreferences = thirdMiddleMenuActivity.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                val allEntries = sharedPreferences.all
                var found = false
                for ((slotId, storedPackage) in allEntries) {
                    if (storedPackage == packageName) {
                        val editor = sharedPreferences.edit()
                        editor.putString(slotId, "")
                        editor.putString("$slotId-name", "NO_ICON")
                        editor.apply()
                        thirdMiddleMenuActivity.refreshAppSlot(slotId)
                        found = true
                    }
                }
                if (!found) {
                    Log.e("MiddleMenuActivity", "No slot found for package: $packageName")
                }
            }
            6 -> {
                val action = intent?.action
                // Any other action, including screen off, leaves the settings and the service
                // alone.
                if (action == Intent.ACTION_SCREEN_ON && context != null) {
                    val service = target as AppearanceTestingService
                    val mainSharedPref = context.getSharedPreferences("com.belvirio.dumbphonelauncher_preferences", Context.MODE_PRIVATE)
                    val appPrefs = context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    mainSharedPref.edit {
                        // Stores the style's resource id as an int, not a style name.
                        putInt("theme_pref_key", R.style.Theme_Dumbphone_Custom)
                    }
                    appPrefs.edit {
                        putString("fontPreferenceKey", "default_font")
                    }
                    val resetIntent = Intent("com.belvirio.dumbphonelauncher.ACTION_RESET_DEFAULTS")
                    // The broadcast goes out after both edits, so receivers reading these
                    // preferences get the defaults.
                    context.sendBroadcast(resetIntent)
                    // The service is stopped right after the first screen-on reset.
                    service.stopSelf()
                    Log.d("AppearanceTestingService", "Screen on: Resetting appearance settings to default.")
                }
            }
        }
    }
}
