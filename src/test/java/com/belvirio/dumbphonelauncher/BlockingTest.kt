/*
 * Checks BlockingService, an accessibility service that puts a block message over apps opened
 * outside an allowed set and removes the message after 5 s. The allowed set comes from the
 * SelectedApps slots, the phone app chosen in AppPreferences and the dumb-mode keys in AppPrefs.
 * Broadcasts such as UPDATE_SELECTED_APPS and DUMB_MODE_CHANGED make the service reread these,
 * while timer_active, isDumbMode and AppTimerEnabled take effect at the next event without a
 * broadcast. opens drives one foreground change and reports overlayShown. The last test shows what
 * TIMER_FINISHED does to the app in front, or at home in block mode.
 */
package com.belvirio.dumbphonelauncher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.TextView
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.menu.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BlockingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    /**
     * Menu slot choices are stored under selected_app_N keys. Slots 3, 5 and 50 all count as menu
     * apps in these tests.
     */
    private val slots get() = app.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The label is the last segment of the name, e.g. "game" for com.game, which the block message
     * quotes. launchable = false installs the package with no launcher activity.
     */
    private fun installApp(pkg: String, launchable: Boolean = true) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = pkg.substringAfterLast('.') }
        })
        if (!launchable) return
        val c = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Each call gives a new BlockingService that has only been created.
     */
    private fun service(): BlockingService = Robolectric.buildService(BlockingService::class.java).create().get()

    /** Brings pkg to the front and tells whether the block message went up over it. */
    private fun opens(svc: BlockingService, pkg: String, type: Int = AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED): Boolean {
        // Clears any message left by the previous call, so the result reflects this one event
        // alone.
        svc.removeOverlay()
        svc.onAccessibilityEvent(AccessibilityEvent(type).apply { packageName = pkg })
        idle()
        return svc.overlayShown
    }

    /**
     * The broadcast is delivered on the main looper, so idle runs the receivers before the next
     * assertion.
     */
    private fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        idle()
    }

    @Test
    fun appOutsideTheMenuIsCoveredForFiveSeconds() {
        installApp("com.game")
        installApp("com.slot")
        slots.edit().putString("selected_app_3", "com.slot").apply()
        prefs.edit().putBoolean("AppTimerEnabled", true).apply()
        val svc = service()
        // The slot app passes and the app outside the menu is covered, with a message naming it by
        // label.
        assertFalse(opens(svc, "com.slot"))
        assertTrue(opens(svc, "com.game"))
        val message = svc.overlayView!!.findViewById<TextView>(R.id.block_message)
        assertEquals("game is blocked right now.", message.text.toString())
        assertTrue(svc.overlayView!!.isAttachedToWindow)
        // The message is still up at 4.9 s and gone at 5 s, and its view is detached from the
        // window.
        idle(4_900)
        assertTrue(svc.overlayShown)
        idle(100)
        assertFalse(svc.overlayShown)
        assertNull(svc.overlayView)
        assertFalse(message.rootView.isAttachedToWindow)
    }

    @Test
    fun blockingFollowsTheTimerDumbModeAndTheChosenApps() {
        installApp("com.game")
        installApp("com.slot")
        installApp("com.dial")
        installApp("com.hidden", launchable = false)
        slots.edit().putString("selected_app_3", "com.slot").apply()
        app.getSharedPreferences("AppPreferences", Context.MODE_PRIVATE).edit().putString("selectedPhoneApp", "com.dial").apply()
        prefs.edit().putBoolean("AppTimerEnabled", true).apply()
        val svc = service()
        // An app with no launcher activity is not covered, a click event does nothing, and the
        // chosen phone app passes.
        assertFalse(opens(svc, "com.hidden"))
        assertFalse(opens(svc, "com.game", AccessibilityEvent.TYPE_VIEW_CLICKED))
        assertFalse(opens(svc, "com.dial"))

        // A running timer lets every app through, except in dumb mode.
        prefs.edit().putBoolean("timer_active", true).apply()
        assertFalse(opens(svc, "com.game"))
        prefs.edit().putBoolean("isDumbMode", true).apply()
        assertTrue(opens(svc, "com.game"))
        prefs.edit().putBoolean("timer_active", false).apply()

        // Dumb mode: only the essentials, the chosen phone app and the one dumb-mode app.
        assertTrue(opens(svc, "com.slot"))
        assertFalse(opens(svc, "com.dial"))
        prefs.edit().putString("dumbModeSelectedApp", "com.game").apply()
        assertFalse(opens(svc, "com.game"))
        prefs.edit().putBoolean("isDumbMode", false).remove("dumbModeSelectedApp").apply()

        // A slot filled later counts once the menus say so.
        slots.edit().putString("selected_app_5", "com.game").apply()
        // Still covered, because the new slot only counts after the broadcast makes the service
        // reread the slots.
        assertTrue(opens(svc, "com.game"))
        broadcast("com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS")
        assertFalse(opens(svc, "com.game"))

        // With the app timer off, the service stops at the next event or setting change.
        prefs.edit().putBoolean("AppTimerEnabled", false).apply()
        assertFalse(opens(svc, "com.game"))
        assertTrue(shadowOf(svc).isStoppedBySelf)
        // A second instance stops on PREF_UPDATE alone, with no event needed.
        val other = service()
        broadcast("com.belvirio.dumbphonelauncher.PREF_UPDATE")
        assertTrue(shadowOf(other).isStoppedBySelf)
    }

    @Test
    fun fourthMenuAppsAreChosenAndDumbModeIsReadFromAppPrefs() {
        installApp("com.game")
        installApp("com.four")
        // A value under selected_app_50 makes com.four pass like the other menu slots.
        slots.edit().putString("selected_app_50", "com.four").apply()
        prefs.edit().putBoolean("AppTimerEnabled", true).apply()
        val svc = service()
        assertFalse(opens(svc, "com.four"))
        assertTrue(opens(svc, "com.game"))
        // The 5 s timeout clears this message before dumb mode is switched on.
        idle(5_000)
        assertFalse(svc.overlayShown)
        // Dumb mode as the settings hub writes it: only the one chosen app joins the allowed set.
        prefs.edit().putBoolean("isDumbMode", true).putString("dumbModeSelectedApp", "com.game").apply()
        // After DUMB_MODE_CHANGED the allowed set holds the chosen dumb-mode app and no longer
        // holds the slot app com.four.
        broadcast("com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED")
        assertTrue(svc.allowedPackages.contains("com.game"))
        assertFalse(svc.allowedPackages.contains("com.four"))
    }

    @Test
    fun timerFinishedBlocksTheAppInFrontOrGoesHomeInBlockMode() {
        installApp("com.game")
        prefs.edit().putBoolean("AppTimerEnabled", true).putBoolean("timer_active", true).apply()
        val svc = service()
        val window = AccessibilityNodeInfo().apply { packageName = "com.game" }
        shadowOf(svc).setRootInActiveWindow(window)
        // While timer_active is still true, TIMER_FINISHED covers nothing. Once it is false, the
        // app in the active window is covered.
        broadcast("com.belvirio.dumbphonelauncher.TIMER_FINISHED")
        assertFalse(svc.overlayShown)

        prefs.edit().putBoolean("timer_active", false).apply()
        broadcast("com.belvirio.dumbphonelauncher.TIMER_FINISHED")
        assertTrue(svc.overlayShown)

        // With no active window, the service opens MainActivity with block_mode true and shows no
        // message. HomeTest shows that block_mode keeps the menu shut.
        shadowOf(svc).setRootInActiveWindow(null)
        broadcast("com.belvirio.dumbphonelauncher.TIMER_FINISHED")
        assertFalse(svc.overlayShown)
        val home = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(home.getBooleanExtra("block_mode", false))
    }
}
