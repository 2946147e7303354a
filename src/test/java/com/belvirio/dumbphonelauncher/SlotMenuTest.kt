/*
 * These Robolectric tests drive the launcher's menu activities through their views, then check the
 * preferences, started intents, dialogs and toasts that result. Each slot lives in the
 * "SelectedApps" preferences as a key holding a package name or URL, plus a "-name" key for its
 * label, and app-wide flags live in "AppPrefs". The helpers stand in for user gestures and for the
 * app picker: pick takes the latest for-result request, writes the choice into the slot
 * preferences as the picker would, and feeds RESULT_OK back. Timed behaviour runs only as the
 * paused main looper is advanced with later, so idle must follow any action that posts work or
 * shows a dialog.
 */
package com.belvirio.dumbphonelauncher

import android.app.Activity
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.os.SystemClock
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.apptimer.AppTimerService
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SlotMenuTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so the store is looked up on every access rather than held in a field.
     */
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
    private val slots get() = app.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)

    /**
     * Runs every task already due on the paused main looper; without it, posted UI work and dialog
     * shows would not happen before the asserts that follow.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the looper clock forward by ms and runs each delayed task that comes due, such as
     * countdown ticks and hold timers.
     */
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    /**
     * Fails with a cast error if the newest dialog is not an AlertDialog.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun message() = dialog().findViewById<TextView>(android.R.id.message).text.toString()
    private fun clickItem(text: String) {
        val d = dialog()
        val list = d.listView
        // Finds the first adapter position whose item's toString equals the text; first throws if
        // no item matches, so a missing option fails the test at this point.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == text }
        // Clicks the row through a freshly built item view, then idles so that anything the click
        // handler posts runs.
        list.performItemClick(list.adapter.getView(i, null, list), i, i.toLong()); idle()
    }
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    /**
     * setup takes the activity through create, start and resume, and the idle flushes any work
     * posted during startup.
     */
    private fun <T : Activity> start(c: Class<T>): T = Robolectric.buildActivity(c).setup().get().also { idle() }
    /**
     * Pops one intent from the shadow's started-activity queue, so each call consumes an entry and
     * returns null once the queue is empty.
     */
    private fun started(a: Activity) = shadowOf(a).nextStartedActivity
    /** The next picker request (plain starts are listed beside requests, with code -1). */
    private fun pickedOrNull(a: Activity): org.robolectric.shadows.ShadowActivity.IntentForResult? {
        var r = shadowOf(a).nextStartedActivityForResult
        // Drops entries with request code -1 until it reaches a real request or null, so the
        // result is null when no picker was requested.
        while (r != null && r.requestCode == -1) r = shadowOf(a).nextStartedActivityForResult
        return r
    }
    /**
     * Asserts that a picker request exists, throwing on null.
     */
    private fun picked(a: Activity) = pickedOrNull(a)!!
    /**
     * commit writes synchronously, so an activity started afterwards reads the slot value and its
     * "-name" label.
     */
    private fun fill(key: String, value: String, name: String) =
        slots.edit().putString(key, value).putString("$key-name", name).commit()
    private fun install(pkg: String) {
        // Registers a launcher activity named pkg + ".Main" with a MAIN/LAUNCHER filter so the
        // package manager resolves pkg as installed; slots whose package was never installed count
        // as missing.
        val cn = ComponentName(pkg, "$pkg.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(cn)
        shadowOf(app.packageManager).addIntentFilterForActivity(cn,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
    }
    /** What the picker does: stores the choice under the slot key and returns it. */
    private fun pick(a: Activity, key: String, pkg: String, name: String) {
        val request = picked(a)
        // The request must target the picker activity and name the slot in its "appKey" extra.
        assertEquals(SelectAppDrawerActivity::class.java.name, request.intent.component!!.className)
        assertEquals(key, request.intent.getStringExtra("appKey"))
        fill(key, pkg, name)
        // Returns the result with the request's own intent, so the activity's result handler sees
        // the request code it used.
        shadowOf(a).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("appKey", key).putExtra("selectedAppPackageName", pkg)); idle()
    }
    /**
     * Sends a single-pointer event at (1,1), with both down time and event time set to now; a
     * fresh event is obtained on each call.
     */
    private fun touch(v: View, action: Int) =
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1f, 1f, 0))

    @Test
    fun homeMenuButtonOpensMenuOneOnTapAndMenuTwoOnShortHold() {
        // Clears the first-launch flag before start, so the home screen takes its non-first-launch
        // path.
        prefs.edit().putBoolean("isFirstLaunch", false).commit()
        val home = start(MainActivity::class.java)
        val button = home.findViewById<View>(R.id.buttonOpenAppDrawer)
        // An immediate down/up pair counts as a tap and opens the first menu.
        touch(button, MotionEvent.ACTION_DOWN); touch(button, MotionEvent.ACTION_UP)
        assertEquals(MiddleMenuActivity::class.java.name, started(home).component!!.className)
        // With 500 ms between down and up, the same button opens the second menu instead.
        touch(button, MotionEvent.ACTION_DOWN); later(500); touch(button, MotionEvent.ACTION_UP)
        assertEquals(SecondMiddleMenuActivity::class.java.name, started(home).component!!.className)
    }

    @Test
    fun slotGetsAppThroughPickerCountsDownThenLaunchesOnTap() {
        install("com.example.notes")
        val menu = start(MiddleMenuActivity::class.java)
        // In the first menu, a long press opens the slot options list rather than the picker.
        menu.findViewById<ImageView>(R.id.icon_3).performLongClick(); idle()
        clickItem(menu.getString(R.string.slot_option_change))
        pick(menu, "selected_app_3", "com.example.notes", "Notes")

        // The count of added apps goes from 0 to 1 with this pick.
        assertEquals(1, prefs.getInt("AppsAdded", 0))
        assertEquals(menu.getString(R.string.app_timer_info), message())
        val label = menu.findViewById<TextView>(R.id.icon_name_3)
        later(1000)
        // One second after the pick, the label shows a countdown; either 19 or 20 seconds is
        // accepted because the tick can land on either side of the one-second mark.
        assertTrue(label.text.matches(Regex("00:00:(19|20)")))
        // The icon stays fully transparent while the countdown runs.
        assertEquals(0f, menu.findViewById<ImageView>(R.id.icon_3).alpha)
        // After 22 seconds in total the countdown is over, so the label shows the app name again
        // and the icon is opaque.
        later(21000)
        assertEquals("Notes", label.text.toString())
        assertEquals(1f, menu.findViewById<ImageView>(R.id.icon_3).alpha)

        menu.findViewById<ImageView>(R.id.icon_3).performClick()
        assertEquals("com.example.notes", started(menu).component!!.packageName)
    }

    @Test
    fun aTapDuringTheCountdownAfterAPickWaitsInMenusOneThreeAndFour() {
        install("com.example.notes")
        val one = start(MiddleMenuActivity::class.java)
        one.findViewById<ImageView>(R.id.icon_3).performLongClick(); idle()
        clickItem(one.getString(R.string.slot_option_change))
        pick(one, "selected_app_3", "com.example.notes", "Notes")
        val third = start(ThirdMiddleMenuActivity::class.java)
        // In the third and fourth menus a long press goes straight to the picker, with no options
        // list.
        third.findViewById<ImageView>(R.id.icon_app_30).performLongClick(); idle()
        pick(third, "selected_app_30", "com.example.notes", "Notes")
        val fourth = start(FourthMiddleMenuActivity::class.java)
        fourth.findViewById<ImageView>(R.id.fourth_middle_icon1).performLongClick(); idle()
        // The slot is filled by hand because pick expects a package extra, while a web slot
        // returns a "URL" extra.
        val request = picked(fourth)
        fill("selected_app_43", "https://example.org/news", "News")
        shadowOf(fourth).receiveResult(request.intent, Activity.RESULT_OK,
            Intent().putExtra("appKey", "selected_app_43").putExtra("URL", "https://example.org/news")); idle()
        // Pairs each menu with its slot icon and the toast expected on an early tap; the first
        // menu uses a different toast string.
        val slots = listOf(Triple(one, R.id.icon_3, R.string.timer_running_toast_message),
            Triple(third, R.id.icon_app_30, R.string.countdown_active_toast),
            Triple(fourth, R.id.fourth_middle_icon1, R.string.countdown_active_toast))
        // Drains each activity's started queue so the later checks see only intents caused by the
        // taps.
        slots.forEach { (a, _, _) -> while (started(a) != null) Unit }

        // Five seconds into the countdown, which the earlier test shows lasts about twenty
        // seconds.
        later(5000)
        for ((a, id, toast) in slots) {
            ShadowToast.reset()
            a.findViewById<ImageView>(id).performClick(); idle()
            assertNull(started(a))
            assertEquals(a.getString(toast), ShadowToast.getTextOfLatestToast())
        }
        // 5 s plus 17 s gives 22 s, past the countdown, so every slot launches.
        later(17000)
        // The third entry holds a URL, so it opens the in-app web view with the URL passed in an
        // extra.
        val launched = slots.map { (a, id, _) -> a.findViewById<ImageView>(id).performClick(); idle(); started(a)!! }
        assertEquals(listOf("com.example.notes", "com.example.notes"), launched.take(2).map { it.component!!.packageName })
        assertEquals(WebViewActivity::class.java.name, launched[2].component!!.className)
        assertEquals("https://example.org/news", launched[2].getStringExtra("URL"))
    }

    @Test
    fun fifthAddedAppShowsHowToLaunchAndGoesHome() {
        // With four apps already counted, this pick is the fifth add and shows its own dialog.
        prefs.edit().putInt("AppsAdded", 4).commit()
        val menu = start(MiddleMenuActivity::class.java)
        menu.findViewById<ImageView>(R.id.icon_1).performLongClick(); idle()
        clickItem(menu.getString(R.string.slot_option_change))
        pick(menu, "selected_app_1", "com.example.a", "A")
        assertEquals(menu.getString(R.string.added_5), message())
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        // The dialog's positive button sends the user back to the home screen.
        assertEquals(MainActivity::class.java.name, started(menu).component!!.className)
    }

    @Test
    fun tapRulesForAppWebPageMissingAppAndEmptySlot() {
        install("com.example.mail")
        fill("selected_app_1", "com.example.mail", "Mail")
        fill("selected_app_2", "https://example.org/news", "News")
        // This package is never installed, so the slot counts as a missing app.
        fill("selected_app_4", "com.example.gone", "Gone")
        val menu = start(MiddleMenuActivity::class.java)
        fun tap(id: Int): Intent? { menu.findViewById<ImageView>(id).performClick(); idle(); return started(menu) }

        assertEquals("com.example.mail", tap(R.id.icon_1)!!.component!!.packageName)
        val web = tap(R.id.icon_2)!!
        assertEquals(WebViewActivity::class.java.name, web.component!!.className)
        assertEquals("https://example.org/news", web.getStringExtra("URL"))
        assertEquals("selected_app_2", web.getStringExtra("APP_KEY"))
        // The web intent's action is a fixed prefix joined to the slot key, which makes it unique
        // for each slot.
        assertEquals("com.belvirio.dumbphonelauncher.ACTION_VIEW_selected_app_2", web.action)

        // A missing app starts nothing; its slot is emptied to "" with the "NO_ICON" label, a
        // toast appears and the slot frame is hidden.
        assertNull(tap(R.id.icon_4))
        assertEquals("", slots.getString("selected_app_4", null))
        assertEquals("NO_ICON", slots.getString("selected_app_4-name", null))
        assertEquals(menu.getString(R.string.package_not_found), ShadowToast.getTextOfLatestToast())
        assertEquals(0f, menu.findViewById<FrameLayout>(R.id.icon_frame_4).alpha)

        // An empty slot in the first menu leads to the home screen.
        assertEquals(MainActivity::class.java.name, tap(R.id.icon_5)!!.component!!.className)
        // The other menus send an empty slot one menu back.
        val third = start(ThirdMiddleMenuActivity::class.java)
        third.findViewById<ImageView>(R.id.icon_app_29).performClick()
        assertEquals(SecondMiddleMenuActivity::class.java.name, started(third).component!!.className)
    }

    @Test
    fun uninstallBroadcastClearsEverySlotHoldingThatApp() {
        fill("selected_app_5", "com.example.chat", "Chat")
        fill("selected_app_9", "com.example.chat", "Chat")
        fill("selected_app_10", "com.example.keep", "Keep")
        val menu = start(MiddleMenuActivity::class.java)
        // A custom broadcast carrying the removed package's name reaches the open menu's receiver.
        app.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.APP_UNINSTALLED").putExtra("packageName", "com.example.chat")); idle()
        // Both slots holding the package are cleared, and the slot holding a different package is
        // left alone.
        listOf("selected_app_5", "selected_app_9").forEach { assertEquals("NO_ICON", slots.getString("$it-name", null)) }
        assertEquals(0f, menu.findViewById<FrameLayout>(R.id.icon_frame_9).alpha)
        assertEquals("com.example.keep", slots.getString("selected_app_10", null))
    }

    @Test
    fun uninstallWhileMenuTwoIsShownClearsTheAppInEveryMenu() {
        // These keys cover slots from all four menus, yet only the second menu is running, so the
        // clearing goes by the stored keys and not by the views on screen.
        val held = listOf("selected_app_2", "selected_app_14", "selected_app_30", "selected_app_50")
        held.forEach { fill(it, "com.example.chat", "Chat") }
        fill("selected_app_15", "com.example.keep", "Keep")
        val menu = start(SecondMiddleMenuActivity::class.java)
        app.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.APP_UNINSTALLED").putExtra("packageName", "com.example.chat")); idle()
        held.forEach {
            assertEquals("", slots.getString(it, null))
            assertEquals("NO_ICON", slots.getString("$it-name", null))
        }
        assertEquals(0f, menu.findViewById<FrameLayout>(R.id.fl_app_14).alpha)
        assertEquals("com.example.keep", slots.getString("selected_app_15", null))
        assertEquals(1f, menu.findViewById<FrameLayout>(R.id.fl_app_15).alpha)
    }

    @Test
    fun longPressOptionsClearOneSlotAndRenameTheTitle() {
        fill("selected_app_6", "com.example.maps", "Maps")
        val menu = start(MiddleMenuActivity::class.java)
        menu.findViewById<ImageView>(R.id.icon_6).performLongClick(); idle()
        // The options dialog is titled with the slot's stored name.
        assertEquals("Maps", shadowOf(dialog()).title.toString())
        clickItem(menu.getString(R.string.slot_option_remove))
        // In the first menu, removal asks for confirmation before the slot is cleared.
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals("", slots.getString("selected_app_6", null))
        assertEquals("NO_ICON", slots.getString("selected_app_6-name", null))
        assertEquals(0f, menu.findViewById<FrameLayout>(R.id.icon_frame_6).alpha)

        // A long press on the title opens a dialog whose positive button leads on to the rename
        // dialog.
        menu.findViewById<TextView>(R.id.dumbphone_title).performLongClick(); idle()
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        val rename = dialog()
        (rename.findViewById<EditText>(android.R.id.edit) ?: findEdit(rename.window!!.decorView))!!.setText("  Calm  ")
        press(rename, DialogInterface.BUTTON_POSITIVE)
        assertEquals("Calm", menu.findViewById<TextView>(R.id.dumbphone_title).text.toString())
        // The trimmed name is stored under its own key in the slot preferences.
        assertEquals("Calm", slots.getString("com.belvirio.dumbphonelauncher.customName", null))
    }

    /**
     * Depth-first search that returns the first EditText found, or null.
     */
    private fun findEdit(v: View): EditText? = when (v) {
        is EditText -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findEdit(v.getChildAt(it)) }
        else -> null
    }

    @Test
    fun clearAllSlotsFromTheSettingsKey() {
        (-1..12).forEach { fill("selected_app_$it", "com.example.a$it", "A$it") }
        val menu = start(MiddleMenuActivity::class.java)
        // A long press on the add icon asks to clear all slots, and the positive button clears
        // every one of them.
        menu.findViewById<ImageView>(R.id.add_icon).performLongClick(); idle()
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        (-1..12).forEach {
            assertEquals("", slots.getString("selected_app_$it", null))
            assertEquals("NO_ICON", slots.getString("selected_app_$it-name", null))
        }
        // A plain tap on the same icon opens the settings screen instead.
        menu.findViewById<ImageView>(R.id.add_icon).performClick()
        assertEquals(DumbphoneSettingsActivity::class.java.name, started(menu).component!!.className)
    }

    @Test
    fun slotZeroLongPressSetsTheAppTimerAndOpensItsApp() {
        install("com.example.video")
        fill("selected_app_0", "com.example.video", "Video")
        val menu = start(MiddleMenuActivity::class.java)
        // Slot 0's options list includes the app-timer entry, which leads to a list of durations.
        menu.findViewById<ImageView>(R.id.icon_0).performLongClick(); idle()
        clickItem(menu.getString(R.string.app_timer_duration_title))
        clickItem(menu.getString(R.string.app_timer_five_minutes))
        val service = shadowOf(app).nextStartedService
        assertEquals(AppTimerService::class.java.name, service.component!!.className)
        // Five minutes reaches the timer service as 300000 ms.
        assertEquals(5 * 60 * 1000L, service.getLongExtra("TIME_IN_MILLIS", 0))
        assertTrue(prefs.getBoolean("timer_active", false))
        // Setting the timer also opens the slot's app.
        assertEquals("com.example.video", started(menu).component!!.packageName)
        // Other slots offer no timer.
        menu.findViewById<ImageView>(R.id.icon_1).performLongClick(); idle()
        // Any other slot shows only two options, with no timer entry.
        assertEquals(2, dialog().listView.adapter.count)
    }

    @Test
    fun changingASlotAThirdTimeNeedsATenSecondHold() {
        val menu = start(ThirdMiddleMenuActivity::class.java)
        val icon = menu.findViewById<ImageView>(R.id.icon_app_30)
        repeat(2) {
            icon.performLongClick(); idle()
            // Each pick raises the slot's long-press count, which reaches 2 after two changes.
            pick(menu, "selected_app_30", "com.example.p$it", "P$it")
        }
        assertEquals(2, slots.getInt("longPressCount_selected_app_30", 0))
        // Third time: a toast and a wait; released early, nothing opens.
        icon.performLongClick(); idle()
        assertEquals(menu.getString(R.string.hold_to_change_app), ShadowToast.getTextOfLatestToast())
        assertNull(pickedOrNull(menu))
        // Releasing at 5 s and then waiting until 11 s still opens nothing, so releasing early
        // cancels the wait.
        later(5000); touch(icon, MotionEvent.ACTION_UP); later(6000)
        assertNull(pickedOrNull(menu))
        assertEquals(View.VISIBLE, icon.visibility)
        // Held through the ten seconds, the picker opens.
        icon.performLongClick(); idle()
        later(9000); assertNull(pickedOrNull(menu))
        // Held for 9 s the picker has not opened; at 10.1 s it has.
        later(1100); assertEquals("selected_app_30", picked(menu).intent.getStringExtra("appKey"))
        // A hold time of 2 turns the wait off.
        prefs.edit().putInt("HoldTime", 2).commit()
        icon.performLongClick(); idle()
        assertEquals("selected_app_30", picked(menu).intent.getStringExtra("appKey"))
    }

    @Test
    fun lockedSlotsSevenToTwelveWithoutTheFullUnlock() {
        val menu = start(MiddleMenuActivity::class.java)
        // The flag is written after the menu starts, so the lock check reads it when the slot is
        // clicked.
        prefs.edit().putBoolean("hasAllApps", false).commit()
        fun change(id: Int) {
            menu.findViewById<ImageView>(id).performLongClick(); idle()
            clickItem(menu.getString(R.string.slot_option_change))
        }
        change(R.id.icon_8)
        // The first attempt on a locked slot shows only a toast.
        assertEquals(menu.getString(R.string.this_option_is_premium), ShadowToast.getTextOfLatestToast())
        assertNull(pickedOrNull(menu))
        change(R.id.icon_8)
        // A second attempt shows the locked-slot dialog, whose positive button opens the purchase
        // screen.
        assertEquals(menu.getString(R.string.locked_slot_message), message())
        press(dialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(PurchaseOptionsActivity::class.java.name, started(menu).component!!.className)
        assertNull(pickedOrNull(menu))
        // Slot 6 is outside the locked range 7 to 12, so its picker opens.
        change(R.id.icon_6)
        assertEquals("selected_app_6", picked(menu).intent.getStringExtra("appKey"))
    }

    @Test
    fun unpaidUsersGetTheFullVersionDialogs() {
        prefs.edit().putBoolean("hasPurchased", false).commit()
        val second = start(SecondMiddleMenuActivity::class.java)
        // Without a purchase, the second menu shows a dialog as soon as it starts.
        assertEquals(second.getString(R.string.select_apps_for_selection), message())
        val web = Robolectric.buildActivity(WebViewActivity::class.java,
            Intent().putExtra("URL", "https://example.org")).setup().get()
        idle()
        assertEquals(web.getString(R.string.pro_feature), message())
        // Declining the web view's pro-feature dialog closes the page.
        press(dialog(), DialogInterface.BUTTON_NEGATIVE)
        assertTrue(web.isFinishing)
    }

    @Test
    fun secondMenuOptionsOpenChangeAndRemove() {
        install("com.example.radio")
        fill("selected_app_14", "com.example.radio", "Radio")
        val menu = start(SecondMiddleMenuActivity::class.java)
        val icon = menu.findViewById<ImageView>(R.id.iv_app_14)
        // In the second menu a plain tap opens the options list, unlike in the first menu.
        icon.performClick(); idle()
        clickItem(menu.getString(R.string.slot_option_open))
        assertEquals("com.example.radio", started(menu).component!!.packageName)
        icon.performClick(); idle()
        clickItem(menu.getString(R.string.slot_option_change))
        // This package is not installed, but the countdown starts anyway, hiding the icon.
        pick(menu, "selected_app_14", "com.example.tv", "TV")
        assertEquals(0f, icon.alpha)
        icon.performClick(); idle()
        clickItem(menu.getString(R.string.slot_option_open))
        // Choosing open during the countdown only shows a toast.
        assertEquals(menu.getString(R.string.countdown_active_toast), ShadowToast.getTextOfLatestToast())
        icon.performLongClick(); idle()
        // Here removal clears the slot straight away, with no confirm dialog as in the first menu.
        clickItem(menu.getString(R.string.slot_option_remove))
        assertEquals("NO_ICON", slots.getString("selected_app_14-name", null))
        assertEquals(0f, menu.findViewById<FrameLayout>(R.id.fl_app_14).alpha)
    }

    @Test
    fun menusLeadToEachOther() {
        val second = start(SecondMiddleMenuActivity::class.java)
        second.findViewById<Button>(R.id.button_third_middle_menu).performClick()
        assertEquals(ThirdMiddleMenuActivity::class.java.name, started(second).component!!.className)
        val third = start(ThirdMiddleMenuActivity::class.java)
        third.findViewById<Button>(R.id.button_fourth_middle_menu).performClick()
        assertEquals(FourthMiddleMenuActivity::class.java.name, started(third).component!!.className)
        // A tap on the root layout of the third menu goes home, and on the fourth menu it goes
        // back to the third.
        third.findViewById<GridLayout>(R.id.main_menu_root).performClick()
        assertEquals(MainActivity::class.java.name, started(third).component!!.className)
        val fourth = start(FourthMiddleMenuActivity::class.java)
        fourth.findViewById<GridLayout>(R.id.fourth_middle_root_layout).performClick()
        assertEquals(ThirdMiddleMenuActivity::class.java.name, started(fourth).component!!.className)
        fourth.findViewById<ImageView>(R.id.fourth_middle_icon1).performLongClick(); idle()
        assertEquals("selected_app_43", picked(fourth).intent.getStringExtra("appKey"))
    }

    @Test
    fun fontAndTextSizeFromSettingsApplyToEveryMenu() {
        // Text size "Large" is checked below as a factor of 1.4 on the base size.
        prefs.edit().putString("fontPreferenceKey", "Pixels").putString("TextSizePreferenceKey", "Large").commit()
        val labels = mapOf(
            MiddleMenuActivity::class.java to R.id.icon_name_2,
            SecondMiddleMenuActivity::class.java to R.id.tv_app_20,
            ThirdMiddleMenuActivity::class.java to R.id.label_app_33,
            FourthMiddleMenuActivity::class.java to R.id.tv_countdown_selected_app_50)
        // The fourth menu's label uses a different font resource from the other three.
        val fonts = listOf(R.font.pixels, R.font.pixels, R.font.pixels, R.font.pixel_font)
        labels.entries.forEachIndexed { i, (c, id) ->
            val a = start(c)
            val label = a.findViewById<TextView>(id)
            val dm = a.resources.displayMetrics
            // Screen width in dp; below 400 the base is 9 sp, below 480 it is 12 sp, otherwise 14
            // sp, so at 411 dp the label is 12 × 1.4 = 16.8 sp, converted to px.
            val width = dm.widthPixels / dm.density
            val base = if (width < 400) 9f else if (width < 480) 12f else 14f
            val px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, base * 1.4f, dm)
            assertEquals(c.simpleName, px, label.textSize, 0.01f)
            // assertSame depends on ResourcesCompat returning its cached Typeface, the same
            // instance the activity set.
            assertSame(c.simpleName, ResourcesCompat.getFont(a, fonts[i]), label.typeface)
        }
        // At least one of the menus records itself as the last activity.
        assertFalse(prefs.getString("lastActivity", "").isNullOrEmpty())
    }
}
