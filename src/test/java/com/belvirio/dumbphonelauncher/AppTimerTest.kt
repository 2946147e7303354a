/*
 * Exercises the app timer under Robolectric from end to end. Holding the home menu button opens
 * SelectAppTimerActivity, and the duration chosen there starts AppTimerService, which counts down
 * in notification 1 and broadcasts TIMER_FINISHED. OverlayService's per-app prompt runs its own
 * timers and ends them with ComposeActivity or a black cover. Time moves only when a test advances
 * the main looper with idle, so delays and countdown ticks fire during those calls. State passes
 * through the AppPrefs preferences (AppTimerEnabled, HoldTime, timer_active) and through the
 * intents, services and windows the shadows record, with fake packages from installApp so launches
 * and labels resolve.
 */
package com.belvirio.dumbphonelauncher

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spanned
import android.text.style.UnderlineSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.PopupMenu
import android.widget.TextView
import app.menu.ComposeActivity
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.apptimer.AppTimerService
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.other.OverlayService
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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowUsageStatsManager
import org.robolectric.shadows.ShadowWindowManagerImpl
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppTimerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use fetches the AppPrefs file again, the same file the code under test
     * reads and writes.
     */
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    /**
     * Runs main-looper tasks that fall due within the next ms of simulated time. With the default
     * 0 it only runs work that is already due, such as posted UI updates.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Registers pkg with the shadow package manager and gives it a MAIN/LAUNCHER activity named
     * pkg.Main. Launch-intent and label lookups by package then find it, and label is the app name
     * the prompts and notifications quote.
     */
    private fun installApp(pkg: String, label: String) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
        })
        val c = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(c)
        shadowOf(app.packageManager).addIntentFilterForActivity(c, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }

    /**
     * Returns the EXTRA_TEXT of the notification posted with this id, or null if none is posted.
     * The timer services here are expected to post under id 1.
     */
    private fun notificationText(id: Int = 1): String? {
        val nm = app.getSystemService(NotificationManager::class.java)
        return shadowOf(nm).getNotification(id)?.extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString()
    }

    /**
     * Lists the views currently added through the window manager, which are the overlays the
     * services put up.
     */
    private fun windowViews(): List<View> = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(Context.WINDOW_SERVICE)).views

    /**
     * Pops the next recorded activity start for the whole application, so each call consumes one
     * intent. Returns null once none are left.
     */
    private fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /**
     * Starts a fresh OverlayService with the showOverlayForApp action for pkg. It returns the
     * service after onStartCommand has run, so the prompt is already in the window.
     */
    private fun overlayFor(pkg: String): OverlayService {
        val intent = Intent(app, OverlayService::class.java).putExtra("action", "showOverlayForApp").putExtra("packageName", pkg)
        return Robolectric.buildService(OverlayService::class.java, intent).create().startCommand(0, 1).get()
    }

    private fun label(tv: TextView) = tv.text.toString()

    @Test
    fun menuHoldOpensTimerPickerAndStartRunsTheTimerThenTheAppList() {
        installApp("com.game", "Game")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES,
            ComponentName(app, BlockingService::class.java).flattenToString())
        // HoldTime is in seconds. The value 3 is why the 3000 ms idle below completes the hold.
        prefs.edit().putBoolean("AppTimerEnabled", true).putInt("HoldTime", 3).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        // Only ACTION_DOWN is sent, with no UP. The hold therefore completes while the finger is
        // still down, once 3 s of looper time pass.
        val down = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        main.buttonOpenAppDrawer.dispatchTouchEvent(down)
        idle(3000)
        // With the timer enabled, a full hold starts the picker for a result instead of opening
        // the app list.
        val request = shadowOf(main).nextStartedActivityForResult
        assertEquals(SelectAppTimerActivity::class.java.name, request.intent.component!!.className)

        val picker = Robolectric.buildActivity(SelectAppTimerActivity::class.java, request.intent).setup().get()
        val choice = picker.findViewById<TextView>(R.id.timeSelectionButton)
        assertEquals("Set an app timer for 2 minutes", label(choice))
        choice.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        // The duration popup has six entries. Picking the one at index 2 turns the label from the
        // default 2 minutes to 10 minutes.
        assertEquals(6, popup.menu.size())
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(2))
        assertEquals("Set an app timer for 10 minutes", label(choice))
        // Only the duration part of the label carries an underline, so the single span covers
        // exactly "10 minutes".
        val text = choice.text as Spanned
        val span = text.getSpans(0, text.length, UnderlineSpan::class.java).single()
        assertEquals("10 minutes", text.substring(text.getSpanStart(span), text.getSpanEnd(span)))

        // Start hands the choice to AppTimerService as TIME_IN_MILLIS (10 × 60 000 = 600 000 ms).
        // It also sets timer_active right away and finishes the picker with RESULT_OK.
        picker.findViewById<TextView>(R.id.startTimerButton).performClick()
        val service = shadowOf(app).nextStartedService
        assertEquals(AppTimerService::class.java.name, service.component!!.className)
        assertEquals(10 * 60_000L, service.getLongExtra("TIME_IN_MILLIS", 0))
        assertTrue(prefs.getBoolean("timer_active", false))
        assertTrue(picker.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(picker).resultCode)

        // Feeding RESULT_OK back to home makes home open the app list, so the timer picker sits
        // between the hold and the drawer.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, Intent())
        assertEquals(AppListActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }

    @Test
    fun pickerFromANotificationOpensItsAppAndCancelStartsNothing() {
        installApp("com.chat", "Chat")
        // Opened with a packageName extra, as a notification would open it. Start runs the default
        // 2-minute timer (120 000 ms) and also launches that app in a new task.
        val fromNote = Intent(app, SelectAppTimerActivity::class.java).putExtra("packageName", "com.chat")
        val picker = Robolectric.buildActivity(SelectAppTimerActivity::class.java, fromNote).setup().get()
        picker.findViewById<TextView>(R.id.startTimerButton).performClick()
        assertEquals(2 * 60_000L, shadowOf(app).nextStartedService.getLongExtra("TIME_IN_MILLIS", 0))
        val launched = shadowOf(picker).nextStartedActivity
        assertEquals("com.chat", launched.component!!.packageName)
        assertTrue(launched.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // An app that cannot be opened any more: the timer still runs, a toast says so.
        val gone = Intent(app, SelectAppTimerActivity::class.java).putExtra("packageName", "com.gone")
        val second = Robolectric.buildActivity(SelectAppTimerActivity::class.java, gone).setup().get()
        second.findViewById<TextView>(R.id.startTimerButton).performClick()
        // The toast is the only sign of the failed launch. The picker still finishes.
        assertEquals(app.getString(R.string.app_launch_error), ShadowToast.getTextOfLatestToast())
        assertTrue(second.isFinishing)

        // With prefs cleared except NotificationFilterEnabled, the same picker words its label as
        // a notification limit.
        prefs.edit().clear().putBoolean("NotificationFilterEnabled", true).apply()
        val third = Robolectric.buildActivity(SelectAppTimerActivity::class.java).setup().get()
        assertEquals("Limit notifications for 2 minutes", label(third.findViewById(R.id.timeSelectionButton)))
        // Clears earlier service starts so the null check below sees only what cancel does.
        shadowOf(app).clearStartedServices()
        // Cancel finishes with RESULT_CANCELED, starts no service and leaves timer_active unset.
        third.findViewById<TextView>(R.id.cancelButton).performClick()
        assertTrue(third.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(third).resultCode)
        assertNull(shadowOf(app).nextStartedService)
        assertFalse(prefs.getBoolean("timer_active", false))
    }

    @Test
    fun timerServiceCountsDownInItsNotificationWarnsAndEnds() {
        // 125 000 ms is 2 min 5 s. The notification text is checked around each whole-minute
        // boundary.
        val intent = Intent(app, AppTimerService::class.java).putExtra("TIME_IN_MILLIS", 125_000L)
        val controller = Robolectric.buildService(AppTimerService::class.java, intent).create().startCommand(0, 1)
        val service = controller.get()
        // On start the service goes foreground with notification id 1 and sets timer_active before
        // any tick.
        assertEquals(1, shadowOf(service).lastForegroundNotificationId)
        assertTrue(prefs.getBoolean("timer_active", false))
        idle()
        assertEquals("Time remaining: 2 minutes 5 seconds", notificationText())
        // 5 s later, 120 000 ms remain, and a whole number of minutes drops the seconds part.
        idle(5_000)
        assertEquals("Time remaining: 2 minutes", notificationText())
        // 59 s more leaves 61 000 ms. Both units are singular, and no warning toast has appeared
        // yet.
        idle(59_000)
        assertEquals("Time remaining: 1 minute 1 second", notificationText())
        assertNull(ShadowToast.getTextOfLatestToast())
        // At exactly 60 000 ms left, the text drops the seconds and the timer_warning toast
        // appears.
        idle(1_000)
        assertEquals("Time remaining: 1 minute", notificationText())
        assertEquals(app.getString(R.string.timer_warning), ShadowToast.getTextOfLatestToast())
        // 59 s on, 1 000 ms remain and the service has not stopped itself.
        idle(59_000)
        assertEquals("Time remaining: 1 second", notificationText())
        assertFalse(shadowOf(service).isStoppedBySelf)
        // The last second clears timer_active, stops the service and broadcasts TIMER_FINISHED,
        // the broadcast that BlockingTest feeds to BlockingService.
        idle(1_000)
        assertFalse(prefs.getBoolean("timer_active", true))
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.belvirio.dumbphonelauncher.TIMER_FINISHED" })
    }

    @Test
    fun timerServiceWithoutATimeStopsAndASecondStartReplacesTheCountdown() {
        // An intent without TIME_IN_MILLIS stops the service at once, and no foreground
        // notification is ever set.
        val empty = Robolectric.buildService(AppTimerService::class.java, Intent()).create().startCommand(0, 1).get()
        assertTrue(shadowOf(empty).isStoppedBySelf)
        assertNull(shadowOf(empty).lastForegroundNotification)

        val service = Robolectric.buildService(AppTimerService::class.java,
            Intent().putExtra("TIME_IN_MILLIS", 60_000L)).create().startCommand(0, 1).get()
        idle(30_000)
        // A second start 30 s into a 60 s countdown replaces it with 120 s counted from that
        // moment.
        service.onStartCommand(Intent().putExtra("TIME_IN_MILLIS", 120_000L), 0, 2)
        idle(60_000)
        // The first countdown would have ended by now; the second one still runs.
        assertTrue(prefs.getBoolean("timer_active", false))
        // 60 s into the 120 s countdown, 60 000 ms remain.
        assertEquals("Time remaining: 1 minute", notificationText())
        idle(60_000)
        assertFalse(prefs.getBoolean("timer_active", true))
        // Only one TIMER_FINISHED arrives, so the replaced countdown never reported an end.
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "com.belvirio.dumbphonelauncher.TIMER_FINISHED" })

        // A start without a time while a countdown runs stops the service: the countdown ends with it.
        val controller = Robolectric.buildService(AppTimerService::class.java,
            Intent().putExtra("TIME_IN_MILLIS", 60_000L)).create().startCommand(0, 1)
        idle(10_000)
        controller.withIntent(Intent()).startCommand(0, 2)
        assertTrue(shadowOf(controller.get()).isStoppedBySelf)
        // Destroying the stopped service clears timer_active. The 60 s idle after it shows that
        // the dropped countdown adds no broadcast, so the count stays 1.
        controller.destroy()
        assertFalse(prefs.getBoolean("timer_active", true))
        idle(60_000)
        assertEquals(1, shadowOf(app).broadcastIntents.count { it.action == "com.belvirio.dumbphonelauncher.TIMER_FINISHED" })
    }

    @Test
    fun overlayPromptStartsATimerThatEndsWithTheTimeIsUpScreenWhenAway() {
        installApp("com.game", "Game")
        val service = overlayFor("com.game")
        // While the prompt is up, it is the only window view.
        assertEquals(1, windowViews().size)
        val prompt = service.overlayView!!
        assertEquals("How long would you like to use Game?", label(prompt.findViewById(R.id.appname_ask_txt_view)))

        // Tapping tenmin removes the prompt from the window and registers one request. The
        // notification and toast then report under a minute left, and the 60 s idle below ends
        // that timer.
        prompt.findViewById<Button>(R.id.tenmin).performClick()
        assertNull(service.overlayView)
        assertTrue(windowViews().isEmpty())
        assertEquals(1, service.requestCount)
        idle()
        assertEquals("Time left for Game: 1 minute", notificationText())
        assertEquals("Less than a minute left for Game.", ShadowToast.getTextOfLatestToast())

        // When the timer ends the request count falls to 0. Because no usage stats put Game in
        // front, ComposeActivity opens with the exact MSG and APP_NAME extras checked here, and no
        // window view is added.
        idle(60_000)
        assertEquals(0, service.requestCount)
        val compose = nextActivity()!!
        assertEquals(ComposeActivity::class.java.name, compose.component!!.className)
        assertEquals("<<!FAR!>>", compose.getStringExtra("MSG"))
        assertEquals("Game", compose.getStringExtra("APP_NAME"))
        assertEquals("Time is out for Game", notificationText())
        assertEquals("Time is out for Game.", ShadowToast.getTextOfLatestToast())
        assertTrue(windowViews().isEmpty())

        // ComposeActivity turns that MSG and APP_NAME into the away message, and OK finishes it.
        val screen = Robolectric.buildActivity(ComposeActivity::class.java, compose).setup().get()
        assertEquals("Your timer for Game ran out while you were away.", label(screen.findViewById(R.id.compose_message)))
        screen.findViewById<TextView>(R.id.compose_ok).performClick()
        assertTrue(screen.isFinishing)

        // Ticks a few ms late still give the last-minute message.
        overlayFor("com.game").overlayView!!.findViewById<Button>(R.id.twentymin).performClick()
        // Moves the system clock 5 ms without running looper tasks, so the later ticks are
        // measured against a clock that is a little ahead.
        ShadowSystemClock.advanceBy(Duration.ofMillis(5))
        idle(60_000)
        assertEquals("Less than a minute left for Game.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun timerEndingWhileTheAppIsInFrontCoversItThenGoesHome() {
        installApp("com.game", "Game")
        val usm = app.getSystemService(UsageStatsManager::class.java)
        // A daily usage record for com.game, last used at 5, is what this test relies on to have
        // Game treated as the app in front when its timer ends.
        shadowOf(usm).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
            .setPackageName("com.game").setFirstTimeStamp(0).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(5).build())
        val service = overlayFor("com.game")
        // canceltimer ends after 2 000 ms, the same length the durations map below gives "Close
        // the app". 2 s later the black cover is the only window view.
        service.overlayView!!.findViewById<Button>(R.id.canceltimer).performClick()
        idle(2_000)
        val cover = service.blackOverlayView!!
        assertEquals(listOf(cover), windowViews())
        assertEquals(app.getString(R.string.connect_with_loved_ones, "Game"), label(cover.findViewById(R.id.app_label)))
        val compose = nextActivity()!!
        // With the app in front, MSG is only "Your timer for", and the compose screen completes it
        // as "... Game is up.".
        assertEquals("Your timer for", compose.getStringExtra("MSG"))
        val screen = Robolectric.buildActivity(ComposeActivity::class.java, compose).setup().get()
        assertEquals("Your timer for Game is up.", label(screen.findViewById(R.id.compose_message)))

        // 5 s after the cover appears, the service starts a home-category intent, removes the
        // cover and stops itself.
        idle(5_000)
        val home = nextActivity()!!
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME))
        assertNull(service.blackOverlayView)
        assertFalse(cover in windowViews())
        assertTrue(shadowOf(service).isStoppedBySelf)

        // Asked for directly, the cover has no app to close: it only goes away after 5 s.
        val direct = Robolectric.buildService(OverlayService::class.java,
            Intent().putExtra("action", "showBlackOverlay").putExtra("packageName", "com.game")).create().startCommand(0, 1).get()
        assertTrue(direct.blackOverlayView!!.isAttachedToWindow)
        idle(5_000)
        assertNull(direct.blackOverlayView)
        assertNull(nextActivity())
        // In this direct case the cover still leaves after 5 s, but no home intent is sent and the
        // service keeps running.
        assertFalse(shadowOf(direct).isStoppedBySelf)
    }

    @Test
    fun overlayButtonsGiveTheirDurationsAndSeveralTimersShareOneNotification() {
        installApp("com.game", "Game")
        // Maps each prompt button's label to the timer length it starts. The key order is also the
        // expected order of the buttons inside the prompt.
        val durations = mapOf("1 minute" to 60_000L, "2 minutes" to 120_000L, "5 minutes" to 300_000L,
            "15 minutes" to 900_000L, "30 minutes" to 1_800_000L, "Close the app" to 2_000L)
        for ((text, ms) in durations) {
            // A new service each round, so each timer starts with no other timer running.
            val prompt = overlayFor("com.game").overlayView as ViewGroup
            val buttons = (0 until prompt.childCount).map { prompt.getChildAt(it) }.filterIsInstance<Button>()
            assertEquals(durations.keys.toList(), buttons.map { label(it) })
            buttons.single { label(it) == text }.performClick()
            // One ms short of the duration nothing opens, and the last ms opens ComposeActivity,
            // so each length is checked to the millisecond. text serves as the assertion message
            // that names the failing row.
            idle(ms - 1)
            assertNull(text, nextActivity())
            idle(1)
            assertEquals(text, ComposeActivity::class.java.name, nextActivity()?.component?.className)
        }

        installApp("com.chat", "Chat")
        val service = overlayFor("com.game")
        service.overlayView!!.findViewById<Button>(R.id.fifteen).performClick()
        // A second prompt request on the same service, while Game's timer runs, replaces the
        // prompt with one for Chat.
        service.onStartCommand(Intent().putExtra("action", "showOverlayForApp").putExtra("packageName", "com.chat"), 0, 2)
        assertEquals("How long would you like to use Chat?", label(service.overlayView!!.findViewById(R.id.appname_ask_txt_view)))
        service.overlayView!!.findViewById<Button>(R.id.fivemin).performClick()
        // After 60 s both the fifteen and fivemin timers still run. The two requests share
        // notification 1, which then shows one combined text.
        idle(60_000)
        assertEquals(2, service.requestCount)
        assertEquals("Timers running for multiple apps", notificationText())

        // With AppTimerEnabled off, a new overlay request stops the service and leaves
        // currentPackage null.
        prefs.edit().putBoolean("AppTimerEnabled", false).apply()
        val off = overlayFor("com.game")
        assertTrue(shadowOf(off).isStoppedBySelf)
        assertNull(off.currentPackage)
    }
}
