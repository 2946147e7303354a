/*
 * These Robolectric tests cover the welcome screens: the hello screen, the feedback confirmation
 * and the usage-stats report reached from NoThankYouActivity. The report tests first set the
 * usage-stats app-op through the AppOpsManager shadow, then seed the UsageStatsManager shadow with
 * foreground events and daily totals. rows lays out the report's RecyclerView so its row texts can
 * be read, and fling sends synthetic horizontal swipes that step the report's time range back and
 * forth.
 */
package com.belvirio.dumbphonelauncher

import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Looper
import android.os.Process
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.welcome.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder

@RunWith(RobolectricTestRunner::class)
class WelcomeTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun helloThenButtonGoesHome() {
        val hello = Robolectric.buildActivity(WelcomeHelloThenActivity::class.java).setup().get()
        // The hello screen's button leads to the home screen.
        hello.findViewById<Button>(R.id.welcomeHelloThenButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(hello).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedbackSentShowsTheStoredFeedbackReadOnlyAndGoesBack() {
        fun open() = Robolectric.buildActivity(FeedbackSentActivity::class.java).setup().get()
        // With no feedback stored, a fixed default text is shown.
        assertEquals("No feedback provided.", open().findViewById<EditText>(R.id.feedbackSentText).text.toString())
        // apply updates the in-memory preferences at once, so the screen opened next reads the new
        // text.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putString("feedbackText", "More themes").apply()
        val screen = open()
        val text = screen.findViewById<EditText>(R.id.feedbackSentText)
        assertEquals("More themes", text.text.toString())
        // The field cannot take focus, which keeps the shown feedback read-only.
        assertFalse(text.isFocusable)
        screen.findViewById<TextView>(R.id.feedbackSentBackButton).performClick()
        assertTrue(screen.isFinishing)
    }

    private fun setUsageAccess(mode: Int) {
        val ops = app.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Sets the mode for this app's uid and package, which is the pair the report checks before
        // reading stats.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), app.packageName, mode)
    }

    private fun openReportFromNoThankYou(): UsageStatsActivity {
        val noThanks = Robolectric.buildActivity(NoThankYouActivity::class.java).setup().get()
        // The button starts the report activity, which is then rebuilt from that intent, since
        // starts are only recorded.
        noThanks.findViewById<View>(R.id.openUsageStatsSettings).performClick()
        val intent = shadowOf(noThanks).nextStartedActivity
        assertEquals(UsageStatsActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(UsageStatsActivity::class.java, intent).setup().get().also { idle() }
    }

    @Test
    fun withoutUsageAccessTheReportAsksForItAndCloses() {
        setUsageAccess(AppOpsManager.MODE_IGNORED)
        val report = openReportFromNoThankYou()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Without access, the report shows a dialog asking for it.
        assertEquals(report.getString(R.string.perm_request_usage_stats), shadowOf(dialog).message.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // Accepting opens the system usage-access settings and finishes the report.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(report).nextStartedActivity.action)
        assertTrue(report.isFinishing)
    }

    private fun rows(report: UsageStatsActivity): List<String> {
        val list = report.statsRecyclerView
        // A RecyclerView has no child rows until it has been measured and laid out, so a fixed
        // 1000 × 2000 size is given here.
        list.measure(1000, 2000); list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { i ->
            val row = list.getChildAt(i)
            // Joins the three texts of each row with spaces: rank, package and duration.
            listOf(R.id.text1, R.id.text2, R.id.text3).joinToString(" ") { row.findViewById<TextView>(it).text }
        }
    }

    private fun fling(view: View, fromX: Float, toX: Float) {
        // All three events share one down time; the move comes 20 ms in at the midpoint and the up
        // 40 ms in, so 800 to 100 is a 700 px leftward swipe.
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100f, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, toX, 100f, 0))
    }

    @Test
    fun reportListsScreenTimeAndFlingsStepTheRange() {
        setUsageAccess(AppOpsManager.MODE_ALLOWED)
        val usm = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        val now = System.currentTimeMillis()
        // com.game is in the foreground from 4 s ago to 1 s ago, for 3 s in total, and com.mail
        // for 1 s.
        usm.addEvent("com.game", now - 4_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usm.addEvent("com.game", now - 1_000, UsageEvents.Event.ACTIVITY_PAUSED)
        usm.addEvent("com.mail", now - 2_000, UsageEvents.Event.ACTIVITY_RESUMED)
        usm.addEvent("com.mail", now - 1_000, UsageEvents.Event.ACTIVITY_PAUSED)
        // This package is resumed with no pause and does not appear in the rows.
        usm.addEvent("com.android.launcher3", now - 3_000, UsageEvents.Event.ACTIVITY_RESUMED)
        val dayAgo = now - 24 * 3600_000L
        // A daily entry of 7 hours in the foreground, with a window ending a day ago, which only a
        // wider range includes.
        usm.addUsageStats(UsageStatsManager.INTERVAL_DAILY, UsageStatsBuilder.newBuilder().setPackageName("com.game")
            .setFirstTimeStamp(dayAgo - 3600_000).setLastTimeStamp(dayAgo).setTotalTimeInForeground(7 * 3600_000L).build())

        val report = openReportFromNoThankYou()
        // Rows are ranked by time, longest first.
        assertEquals(listOf("1 com.game 3 s", "2 com.mail 1 s"), rows(report))
        // Opening the report raises its view count to 1.
        assertEquals(1, app.getSharedPreferences("UsageStatsPrefs", Context.MODE_PRIVATE).getInt("statsViewCountNew", 0))

        // Each leftward fling moves the range one step forward, from 0 to 1 and then to 2.
        fling(report.statsRecyclerView, 800f, 100f)
        assertEquals(1, report.timeRangeMode)
        fling(report.statsRecyclerView, 800f, 100f)
        assertEquals(2, report.timeRangeMode)
        // In range 2 only the daily entry counts.
        assertEquals(listOf("1 com.game 7 h 0 m"), rows(report))
        fling(report.statsRecyclerView, 800f, 100f)
        assertEquals(listOf("1 com.game 1 h 0 m"), rows(report))
        // Three rightward flings bring the range back to 0.
        fling(report.statsRecyclerView, 100f, 800f)
        fling(report.statsRecyclerView, 100f, 800f)
        fling(report.statsRecyclerView, 100f, 800f)
        assertEquals(0, report.timeRangeMode)

        // The close view finishes the report.
        report.findViewById<View>(R.id.tv_report_close).performClick()
        assertTrue(report.isFinishing)
    }
}
