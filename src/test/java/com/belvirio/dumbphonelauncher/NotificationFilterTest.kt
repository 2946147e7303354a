/*
 * Robolectric tests that drive the notification filter from start to finish.
 * NotificationFilterService gets posted notifications, stores the ones from filtered apps through
 * NotificationStorage and cancels them. NotificationFilterActivity lists, opens, deletes and
 * clears what was stored, and SelectNotificationFilterActivity and the preferences screen choose
 * which apps are filtered. setUp seeds a shared app list in which only Chat is filtered and turns
 * the filter flag on in AppPrefs. Tests then check results by reading the "FilteredNotifications"
 * preferences back. Screens that check notification access need grantAccess to run before
 * openList; without it the list shows its access dialog instead.
 */
package com.belvirio.dumbphonelauncher

import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppInfo
import app.launcher.AppManager
import app.notification.AppNotification
import app.notification.SwipeToRemoveCallback
import app.notification.NotificationStorage
import app.notification.NotificationViewHolder
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.notification.DailyNotificationReceiver
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterService
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * Every test runs on Robolectric's simulated framework with a paused main looper. Posted UI work
 * runs only when a test calls idle or advances the looper clock.
 */
@RunWith(RobolectricTestRunner::class)
class NotificationFilterTest {

    /**
     * Application context shared by every helper, so preferences, package manager and
     * started-activity queues all refer to one simulated app.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a value, so each read sees the preferences as the code under test left
     * them. Keys take the form "notification_<id>" and values are JSON strings.
     */
    private val stored get() = app.getSharedPreferences("FilteredNotifications", Context.MODE_PRIVATE).all

    @Before
    fun setUp() {
        // AppManager is reached statically, so its live list can outlive a single test. Emptying
        // it first stops an earlier test's apps from showing through.
        AppManager.appsLiveData.value = emptyList()
        // Only Chat is filtered here. The service tests rely on Chat notifications being held and
        // Phone notifications being let through.
        AppManager.saveApps(app, listOf(
            AppInfo("Chat", "com.chat", false, isFiltered = true),
            AppInfo("Phone", "com.phone", false),
            AppInfo("Mail", "com.mail", false)))
        // The filter is on by default. Tests that need it off overwrite this flag with commit.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", true).apply()
    }

    /**
     * Runs every task queued on the paused main looper, such as clicks that post work or results
     * handed back to the UI.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Registers a fake package whose label comes from nonLocalizedLabel. When launchable, it also
     * adds an activity with a MAIN/LAUNCHER filter so the package has a launch entry. Tests that
     * open an app need this; a stored notification for an uninstalled package such as com.gone
     * leads to the app_not_found toast.
     */
    private fun install(pkg: String, label: String, launchable: Boolean = true) {
        val info = PackageInfo().apply { packageName = pkg; applicationInfo = android.content.pm.ApplicationInfo().apply {
            packageName = pkg; nonLocalizedLabel = label } }
        shadowOf(app.packageManager).installPackage(info)
        if (launchable) {
            val cn = ComponentName(pkg, "$pkg.Main")
            shadowOf(app.packageManager).addActivityIfNotPresent(cn)
            shadowOf(app.packageManager).addIntentFilterForActivity(cn,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
    }

    /**
     * The StatusBarNotification constructor used below is deprecated, so the warning is silenced
     * for this helper.
     */
    @Suppress("DEPRECATION")
    private fun sbn(pkg: String, title: String?, text: String?, id: Int = 1, build: Notification.Builder.() -> Unit = {}): StatusBarNotification {
        // The fixed posting time is what the service stores as the timestamp;
        // serviceStoresAndCancels... expects Instant.ofEpochMilli(1_700_000_000_000) back.
        val b = Notification.Builder(app, "ch").setSmallIcon(android.R.drawable.ic_dialog_info).setWhen(1_700_000_000_000L)
        // A null title or text leaves that field unset. Passing null for both produces the empty
        // notification that the filter must ignore.
        title?.let { b.setContentTitle(it) }
        text?.let { b.setContentText(it) }
        // The key is built from package, id, the tag "t" and uid 10001. Two notifications from
        // different apps, or with different ids, therefore get distinct keys, and
        // activeNotifications can tell them apart after cancelling.
        return StatusBarNotification(pkg, pkg, id, "t", 10001, 0, 0, b.apply(build).build(), Process.myUserHandle(), 0L)
    }

    /**
     * Decodes each stored JSON value with the same Gson instance the storage uses. The order
     * follows the preferences map, so callers use single(), first { } or one-element lists instead
     * of relying on position.
     */
    private fun storedNotifications() = stored.values.map { NotificationStorage.gson.fromJson(it.toString(), AppNotification::class.java) }

    /**
     * Writes straight to storage, bypassing the service. The id becomes the key suffix, so
     * store("a", ...) creates "notification_a", and the text is "text a".
     */
    private fun store(id: String, title: String, time: String, pkg: String = "com.chat") =
        NotificationStorage.saveNotification(app, AppNotification(id, "Chat", title, "text $id", time, "ch", "0", pkg))

    /**
     * Puts the service's flattened component name into the secure setting that lists enabled
     * notification listeners, so the list screen treats access as granted.
     */
    private fun grantAccess() = Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
        ComponentName(app, NotificationFilterService::class.java).flattenToString())

    /** Starts the list screen as the quick menu does and waits for the stored list to load. */
    private fun openList(intent: Intent = Intent(app, NotificationFilterActivity::class.java)): NotificationFilterActivity {
        // Builds the activity through create, start and resume.
        val activity = Robolectric.buildActivity(NotificationFilterActivity::class.java, intent).setup().get()
        // Polls for up to five seconds while the screen is still loading, meaning the empty state
        // is hidden, the list is visible and has no items. Sleeping lets work on other threads
        // move on, and idling runs whatever they posted to the main looper.
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline &&
            activity.findViewById<View>(R.id.emptyStateText).visibility != View.VISIBLE &&
            activity.findViewById<View>(R.id.recyclerView).visibility == View.VISIBLE && activity.items.isEmpty()) {
            Thread.sleep(10); idle()
        }
        // One last idle flushes adapter updates posted after the loop ends.
        idle()
        val list = activity.recyclerView
        // Without an explicit measure and layout at 1080×1920, the RecyclerView creates no view
        // holders and row() would fail its cast on null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        return activity
    }

    /**
     * Returns the bound holder at an adapter position. The position must be laid out, or the cast
     * throws.
     */
    private fun row(activity: NotificationFilterActivity, pos: Int) =
        activity.recyclerView.findViewHolderForAdapterPosition(pos) as NotificationViewHolder

    /**
     * The custom bar title doubles as the Clear all / Undo button; the tests click it and read its
     * text.
     */
    private fun header(activity: NotificationFilterActivity) = activity.findViewById<TextView>(R.id.customBarTitle)

    @Test
    fun quickMenuOfAppListOpensFilteredNotifications() {
        // All three seeded apps are made launchable so the app list has rows to show.
        listOf("com.chat" to "Chat", "com.phone" to "Phone", "com.mail" to "Mail").forEach { install(it.first, it.second) }
        val list = Robolectric.buildActivity(AppListActivity::class.java).setup().get(); idle()
        // Each call to nextStartedActivity removes one entry from the queue. Draining it makes the
        // next read return only the activity started by the quick menu button.
        while (shadowOf(list).nextStartedActivity != null) Unit
        val button = list.findViewById<View>(R.id.quickMenuButton)
        assertEquals(View.VISIBLE, button.visibility)
        button.performClick()
        assertEquals(NotificationFilterActivity::class.java.name, shadowOf(list).nextStartedActivity.component!!.className)
    }

    @Test
    fun serviceStoresAndCancelsNotificationOfFilteredApp() {
        install("com.chat", "Chat")
        val controller = Robolectric.buildService(NotificationFilterService::class.java).create()
        val svc = controller.get()
        // The text has two lines. Only the first, "See you at 8", is expected in storage.
        val filtered = sbn("com.chat", "Anna", "See you at 8\nsecond line")
        val allowed = sbn("com.phone", "Bob", "Call me", id = 2)
        // Registering both as active lets the test see which one the service cancels. Only the
        // allowed Phone key remains afterwards.
        shadowOf(svc).addActiveNotification(filtered)
        shadowOf(svc).addActiveNotification(allowed)
        svc.onNotificationPosted(filtered)
        svc.onNotificationPosted(allowed)

        val n = storedNotifications().single()
        assertEquals(listOf("Chat", "Anna", "See you at 8", "com.chat", "ch"), listOf(n.appName, n.title, n.text, n.packageName, n.channel))
        // The timestamp is stored as an ISO-8601 string that parses back to the notification's
        // when value.
        assertEquals(Instant.ofEpochMilli(1_700_000_000_000L), Instant.parse(n.timestamp))
        assertEquals(listOf(allowed.key), svc.activeNotifications.map { it.key })
        controller.destroy()
    }

    @Test
    fun notificationsThatPassTheFilter() {
        val svc = Robolectric.buildService(NotificationFilterService::class.java).create().get()
        // None of these five may be stored: an ongoing notification, a call, one carrying a media
        // session extra, one with no title or text, and one from com.unknown, which is not in the
        // saved app list. The check after them expects storage to be empty.
        svc.onNotificationPosted(sbn("com.chat", "Song", "Artist") { setOngoing(true) })
        svc.onNotificationPosted(sbn("com.chat", "Anna", "Calling") { setCategory(Notification.CATEGORY_CALL) })
        svc.onNotificationPosted(sbn("com.chat", "Song", "Playing") { addExtras(Bundle().apply { putString("android.mediaSession", "x") }) })
        svc.onNotificationPosted(sbn("com.chat", null, null))
        svc.onNotificationPosted(sbn("com.unknown", "News", "Today"))
        assertTrue(stored.isEmpty())

        // a notification with only a big text keeps that text; an app no longer installed is "Unknown App"
        svc.onNotificationPosted(sbn("com.chat", "Digest", null) { setStyle(Notification.BigTextStyle().bigText("  big one  \nmore")) })
        assertEquals(listOf("big one", "Unknown App"), storedNotifications().single().let { listOf(it.text, it.appName) })

        // commit writes the flag synchronously. With the filter off, the Chat message below is not
        // stored and the count stays at 1.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", false).commit()
        svc.onNotificationPosted(sbn("com.chat", "Anna", "Hello"))
        assertEquals(1, stored.size)
    }

    @Test
    fun nearDuplicateReplacesEarlierNotification() {
        val svc = Robolectric.buildService(NotificationFilterService::class.java).create().get()
        // Same app and title, with text differing only in the number. The second replaces the
        // first, so one entry reads "4 new messages".
        svc.onNotificationPosted(sbn("com.chat", "Anna", "3 new messages"))
        svc.onNotificationPosted(sbn("com.chat", "Anna", "4 new messages"))
        assertEquals(listOf("4 new messages"), storedNotifications().map { it.text })
        // A new text with the same title, or the same text with a new title, is not a near
        // duplicate. Each adds an entry, giving 1 + 2 = 3.
        svc.onNotificationPosted(sbn("com.chat", "Anna", "Something else entirely"))
        svc.onNotificationPosted(sbn("com.chat", "Ben", "4 new messages"))
        assertEquals(3, stored.size)
    }

    @Test
    fun storageRoundTripAndInstantAdapters() {
        // The timestamp is an ISO string here; it must survive the JSON round trip unchanged.
        val n = AppNotification("a1", "Chat", "T", "x", "2024-05-01T10:00:00Z", "ch", "0", "com.chat")
        NotificationStorage.saveNotification(app, n)
        // The storage key is "notification_" followed by the id.
        val json = stored["notification_a1"] as String
        assertTrue(json, json.contains("\"id\":\"a1\""))
        assertEquals(n, NotificationStorage.gson.fromJson(json, AppNotification::class.java))

        val instant = Instant.parse("2024-05-01T10:00:00.123Z")
        // The registered Instant adapter writes ISO-8601 with milliseconds and reads it back. A
        // JSON null decodes to a null Instant rather than failing.
        assertEquals("\"2024-05-01T10:00:00.123Z\"", NotificationStorage.gson.toJson(instant))
        assertEquals(instant, NotificationStorage.gson.fromJson("\"2024-05-01T10:00:00.123Z\"", Instant::class.java))
        assertNull(NotificationStorage.gson.fromJson("null", Instant::class.java))
    }

    @Test
    fun dailyReminderIsScheduledOnceAndShownWhileFilterIsOn() {
        // The service is created twice, but only one alarm may result, so creating it again must
        // not schedule a second reminder.
        Robolectric.buildService(NotificationFilterService::class.java).create()
        Robolectric.buildService(NotificationFilterService::class.java).create()
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        assertEquals(1, alarms.size)
        assertEquals(AlarmManager.INTERVAL_DAY, alarms[0].interval)

        val nm = app.getSystemService(NotificationManager::class.java)
        // Firing the reminder while the filter is off must post nothing.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", false).commit()
        // Sending the alarm's PendingIntent and idling delivers it as the alarm manager would when
        // it went off.
        alarms[0].operation!!.send(); idle()
        assertTrue(shadowOf(nm).allNotifications.isEmpty())

        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", true).commit()
        alarms[0].operation!!.send(); idle()
        // With the filter on, the reminder is posted under id 1001 on a channel that gets created
        // if needed.
        val posted = shadowOf(nm).getNotification(1001)
        assertEquals("NOTIFICATION_NOTIFICATION", posted.channelId)
        assertNotNull(nm.getNotificationChannel("NOTIFICATION_NOTIFICATION"))
        // Tapping the reminder opens the list with fromNotification=true. That extra changes where
        // opening a row and leaving the list go, as fromReminderWithAppTimer... checks.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(NotificationFilterActivity::class.java.name, open.component!!.className)
        assertTrue(open.getBooleanExtra("fromNotification", false))
    }

    @Test
    fun listShowsStoredNotificationsNewestFirst() {
        grantAccess()
        // The stores are made out of date order (Jan, Mar, Feb) so that sorting, not insertion
        // order, produces new, mid, old.
        store("a", "old", "2024-01-01T10:00:00Z")
        store("b", "new", "2024-03-01T10:00:00Z")
        store("c", "mid", "2024-02-01T10:00:00Z")
        val activity = openList()
        assertEquals(listOf("new", "mid", "old"), activity.items.map { it.title })
        // The row's secondary text carries the notification title.
        assertEquals("new", row(activity, 0).secondaryText.text.toString())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.emptyStateText).visibility)
        // With access granted, no dialog is shown on start.
        assertNull(ShadowDialog.getLatestDialog())

        // sort toggles between oldest and newest first
        val sort = activity.findViewById<TextView>(R.id.sortButton)
        // The first click switches to oldest first. The label then names the order the next click
        // will give (sort_descending), and it flips back after the second click.
        sort.performClick(); idle()
        assertEquals(listOf("old", "mid", "new"), activity.items.map { it.title })
        assertEquals(app.getString(R.string.sort_descending), sort.text.toString())
        sort.performClick(); idle()
        assertEquals(listOf("new", "mid", "old"), activity.items.map { it.title })
        assertEquals(app.getString(R.string.sort_ascending), sort.text.toString())

        // Refresh shows an information dialog with the notification_selection_info text.
        activity.findViewById<View>(R.id.refreshButton).performClick(); idle()
        assertEquals(app.getString(R.string.notification_selection_info),
            shadowOf(ShadowDialog.getLatestDialog() as android.app.AlertDialog).message.toString())
    }

    @Test
    fun listWithoutAccessAsksForItAndShowsEmptyState() {
        // grantAccess is not called, so the screen shows its empty state and the access dialog.
        val activity = openList()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateText).visibility)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals(app.getString(R.string.notification_dialog_message), shadowOf(dialog).message.toString())
        // The dialog's positive button sends the user to the system notification listener
        // settings.
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun openRowStartsTheAppAndMarksItOpened() {
        grantAccess()
        install("com.chat", "Chat")
        store("a", "hello", "2024-01-01T10:00:00Z")
        // b is newer, so it sits at position 0 and a at position 1. b belongs to a package that is
        // never installed.
        store("b", "gone", "2024-01-02T10:00:00Z", pkg = "com.gone")
        val activity = openList()
        // Clicking a row expands it.
        row(activity, 1).itemView.performClick(); idle()
        assertEquals(View.VISIBLE, row(activity, 1).expandLayout.visibility)
        // a long press selects another row and closes the open one
        row(activity, 0).itemView.performLongClick(); idle()
        assertEquals(listOf(View.VISIBLE, View.GONE), (0..1).map { row(activity, it).expandLayout.visibility })
        // Chat is installed and launchable, so the primary button starts it and marks the stored
        // entry as opened.
        row(activity, 1).primaryButton.performClick()
        assertEquals("com.chat", shadowOf(activity).nextStartedActivity.component!!.packageName)
        assertTrue(storedNotifications().first { it.id == "a" }.isOpened)

        // com.gone has no launch entry. The user gets the app_not_found toast and the entry stays
        // unopened.
        row(activity, 0).primaryButton.performClick()
        assertEquals(app.getString(R.string.app_not_found), ShadowToast.getTextOfLatestToast())
        assertFalse(storedNotifications().first { it.id == "b" }.isOpened)
    }

    @Test
    fun fromReminderWithAppTimerOpenRowGoesToTimerAndLeaveGoesHome() {
        grantAccess()
        // With the app timer on and the list opened from the reminder, opening a row goes to the
        // timer picker for that package instead of the app itself.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("AppTimerEnabled", true).commit()
        store("a", "hello", "2024-01-01T10:00:00Z")
        val activity = openList(Intent(app, NotificationFilterActivity::class.java).putExtra("fromNotification", true))
        row(activity, 0).primaryButton.performClick()
        val timer = shadowOf(activity).nextStartedActivity
        assertEquals(SelectAppTimerActivity::class.java.name, timer.component!!.className)
        assertEquals("com.chat", timer.getStringExtra("packageName"))
        // Leaving a list opened from the reminder goes to MainActivity. A plainly opened list goes
        // back to AppListActivity instead.
        activity.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)

        val plain = openList()
        plain.findViewById<View>(R.id.clearButton).performClick()
        assertEquals(AppListActivity::class.java.name, shadowOf(plain).nextStartedActivity.component!!.className)
    }

    @Test
    fun deleteAndSwipeOfferUndo() {
        grantAccess()
        store("a", "one", "2024-01-01T10:00:00Z")
        store("b", "two", "2024-01-02T10:00:00Z")
        val activity = openList()
        // Position 0 is "two", the newer entry. Deleting it removes it from both the list and
        // storage, and the header turns into Undo.
        row(activity, 0).secondaryButton.performClick(); idle()
        assertEquals(listOf("one"), activity.items.map { it.title })
        assertEquals(setOf("notification_a"), stored.keys)
        assertEquals(app.getString(R.string.undo), header(activity).text.toString())

        // Undo puts "two" back in storage and in newest-first order, and the header returns to
        // Clear all.
        header(activity).performClick(); idle()
        assertEquals(listOf("two", "one"), activity.items.map { it.title })
        assertEquals(setOf("notification_a", "notification_b"), stored.keys)
        assertEquals(app.getString(R.string.clear_all), header(activity).text.toString())

        // a swipe removes the row as the delete button does
        activity.recyclerView.layout(0, 0, 1080, 1920)
        // Position 1 is "one". A left swipe deletes it the same way, leaving only notification_b.
        SwipeToRemoveCallback(activity).onSwiped(row(activity, 1), ItemTouchHelper.LEFT); idle()
        assertEquals(listOf("two"), activity.items.map { it.title })
        assertEquals(setOf("notification_b"), stored.keys)
    }

    @Test
    fun clearAllCountsDownAndCanBeUndone() {
        grantAccess()
        store("a", "one", "2024-01-01T10:00:00Z")
        val activity = openList()
        // Clear all empties the list at once, but storage is only emptied after a countdown.
        header(activity).performClick(); idle()
        assertTrue(activity.items.isEmpty())
        // After 1.1 s the counter reads 4, one tick per elapsed second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        assertEquals(app.getString(R.string.filter_remaining_notifications, 4), activity.findViewById<TextView>(R.id.count).text.toString())
        // Undo during the countdown restores the row. Ten seconds later the entry is still stored,
        // so the pending deletion was cancelled.
        header(activity).performClick(); idle()
        assertEquals(listOf("one"), activity.items.map { it.title })
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        assertEquals(1, stored.size)

        // Without an undo, storage is empty after six seconds. The user gets a cleared toast, the
        // empty state appears and the header resets to Clear all.
        header(activity).performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertTrue(stored.isEmpty())
        assertEquals(app.getString(R.string.notification_list_cleared), ShadowToast.getTextOfLatestToast())
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.emptyStateText).visibility)
        assertEquals(app.getString(R.string.clear_all), header(activity).text.toString())
    }

    /**
     * Lays out the screen twice with idling in between. The first pass and idle create the pager's
     * page, and the second pass lays out that page's RecyclerView so view holders exist.
     */
    private fun openSelect(intent: Intent): SelectNotificationFilterActivity {
        val activity = Robolectric.buildActivity(SelectNotificationFilterActivity::class.java, intent).setup().get()
        idle()
        val root = activity.binding.root
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920); idle()
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920); idle()
        return activity
    }

    /**
     * The resumed fragment is the page the ViewPager is showing; its RecyclerView holds that tab's
     * apps.
     */
    private fun page(activity: SelectNotificationFilterActivity): RecyclerView =
        activity.supportFragmentManager.fragments.first { it.isResumed }.requireView().findViewById(R.id.recyclerView)

    @Test
    fun selectScreenMovesTappedAppToFilteredAndSearches() {
        grantAccess()
        // The list's info button opens the selection screen. The started intent is reused to build
        // that screen.
        openList().findViewById<View>(R.id.infoButton).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(SelectNotificationFilterActivity::class.java.name, intent.component!!.className)

        val activity = openSelect(intent)
        // Tab 0 is Filtered and tab 1 is Allowed, and the screen opens on Allowed.
        assertEquals(listOf("Filtered", "Allowed"), (0..1).map { activity.binding.tabLayout.getTabAt(it)!!.text.toString() })
        assertEquals(1, activity.binding.viewPager.currentItem)
        val allowed = page(activity)
        // Phone and Mail are allowed at first, since only Chat is filtered.
        assertEquals(2, allowed.adapter!!.itemCount)
        val first = allowed.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals("Phone", first.findViewById<TextView>(R.id.title_text_item).text.toString())
        // Tapping an allowed app filters it. The change is saved through AppManager and moves the
        // app between the view model's two lists.
        first.performClick(); idle()
        assertEquals(app.getString(R.string.app_filtered, "Phone"), ShadowToast.getTextOfLatestToast())
        assertTrue(AppManager.readSavedApps(app).first { it.packageName == "com.phone" }.isFiltered)
        assertEquals(listOf("Chat", "Phone"), activity.viewModel.filteredApps.value!!.map { it.label })
        assertEquals(listOf("Mail"), activity.viewModel.unfilteredApps.value!!.map { it.label })

        // on the Filtered page a tap lets the app notify again
        activity.binding.viewPager.setCurrentItem(0, false); idle()
        activity.binding.root.layout(0, 0, 1080, 1920); idle()
        val filtered = page(activity)
        assertEquals(2, filtered.adapter!!.itemCount)
        // Position 0 on the Filtered page is Chat. Tapping it lets Chat notify again.
        filtered.findViewHolderForAdapterPosition(0)!!.itemView.performClick(); idle()
        assertEquals(app.getString(R.string.app_unfiltered, "Chat"), ShadowToast.getTextOfLatestToast())
        assertFalse(AppManager.readSavedApps(app).first { it.packageName == "com.chat" }.isFiltered)
        assertEquals(listOf("Phone"), activity.viewModel.filteredApps.value!!.map { it.label })

        // The query filters both lists: "Phone" matches "ph", while "Mail" and "Chat" do not, so
        // the Allowed list becomes empty.
        activity.binding.searchView.setQuery("ph", false); idle()
        assertEquals(listOf("Phone"), activity.viewModel.filteredApps.value!!.map { it.label })
        assertEquals(emptyList<String>(), activity.viewModel.unfilteredApps.value!!.map { it.label })
    }

    @Test
    fun firstSetupFromPreferencesPresetsAppsAndConfirms() {
        val apps = mapOf("com.whatsapp" to "WhatsApp", "com.game" to "Game", "com.maps" to "Maps", "com.notes" to "Notes")
        apps.forEach { (pkg, label) -> install(pkg, label) }
        // All four apps start unfiltered and the filter is off, so switching it on is a first
        // setup.
        AppManager.saveApps(app, apps.map { (pkg, label) -> AppInfo(label, pkg, false) })
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", false).commit()
        grantAccess()
        // Notification permission is granted up front so enabling the switch is not interrupted by
        // a permission request.
        shadowOf(app).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val prefs = Robolectric.buildActivity(PreferencesFunctionalityActivity::class.java).setup().get(); idle()
        while (shadowOf(prefs).nextStartedActivity != null) Unit
        // Turning the switch on saves the flag and opens the selection screen.
        prefs.switchNotificationFilter.performClick(); idle()
        assertTrue(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("NotificationFilterEnabled", false))
        val intent = shadowOf(prefs).nextStartedActivity
        assertEquals(SelectNotificationFilterActivity::class.java.name, intent.component!!.className)
        val activity = openSelect(intent)
        // After first setup every app except WhatsApp is saved as filtered.
        assertEquals(mapOf("com.whatsapp" to false, "com.game" to true, "com.maps" to true, "com.notes" to true),
            AppManager.readSavedApps(app).associate { it.packageName to it.isFiltered })
        // Waits until the view model reports the three preset apps as filtered before its lists
        // are read.
        idleUntil { activity.viewModel.filteredApps.value?.size == 3 }
        assertEquals(listOf("WhatsApp"), activity.viewModel.unfilteredApps.value!!.map { it.label })
        val svc = Robolectric.buildService(NotificationFilterService::class.java).create().get()
        val held = sbn("com.game", "Score", "New level")
        val passed = sbn("com.whatsapp", "Ann", "Hi", id = 2)
        // Each notification is registered as active and then posted. The Game one is stored and
        // cancelled, while the WhatsApp one passes and stays active.
        listOf(held, passed).forEach { shadowOf(svc).addActiveNotification(it); svc.onNotificationPosted(it) }
        assertEquals(listOf("com.game"), storedNotifications().map { it.packageName })
        assertEquals(listOf(passed.key), svc.activeNotifications.map { it.key })
        // The ruleset warning and a confirmation dialog are shown. Confirming clears
        // isFirstNotificationFilterSetup.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.rulesetWarning).visibility)
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick(); idle()
        assertFalse(app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getBoolean("isFirstNotificationFilterSetup", true))

        // Game is let through again; the screen recreated (as on rotation) keeps that choice.
        activity.binding.viewPager.setCurrentItem(0, false); idle()
        activity.binding.root.layout(0, 0, 1080, 1920); idle()
        val filtered = page(activity)
        (0 until filtered.adapter!!.itemCount).map { filtered.findViewHolderForAdapterPosition(it)!!.itemView }
            .first { it.findViewById<TextView>(R.id.title_text_item).text == "Game" }.performClick(); idle()
        // Building the screen again with a saved-state Bundle stands for recreation. The saved app
        // list must still show Game as unfiltered.
        Robolectric.buildActivity(SelectNotificationFilterActivity::class.java, intent).setup(Bundle()); idle()
        assertFalse(AppManager.readSavedApps(app).first { it.packageName == "com.game" }.isFiltered)

        // The menu button goes to MainActivity and finishes this screen.
        activity.findViewById<View>(R.id.action_menu_button).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        assertTrue(activity.isFinishing)
    }
}
