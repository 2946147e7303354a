/*
 * Robolectric tests of the app drawer, the home screen's hold that opens it, and the phone screen,
 * run against a faked package manager and content resolver. The top-level helpers install and
 * remove fake launcher apps and reset the shared AppManager store. They also lay out the drawer's
 * RecyclerView so its row labels can be read. idleUntil polls because loading and diffing happen
 * off the main thread. Each test starts from three apps installed in setUp: Zeta, alpha, and Maps
 * marked recent. tearDown pauses, stops and destroys every controller registered through started,
 * then resets the store again.
 */
package com.belvirio.dumbphonelauncher

import android.Manifest
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.ContactsContract
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.recyclerview.widget.RecyclerView
import app.launcher.AppInfo
import app.launcher.AppManager
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.other.CustomPhoneUIActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/** Fakes installed apps with a launcher activity each, as the drawer and the picker list them. */
internal fun installApp(pkg: String, label: String, recent: Boolean = false) {
    val app = RuntimeEnvironment.getApplication()
    val pm = shadowOf(app.packageManager)
    pm.installPackage(PackageInfo().apply {
        packageName = pkg
        // A firstInstallTime of now makes the app recent, so the drawer puts it first. 0 puts it
        // among the apps the drawer orders by name.
        firstInstallTime = if (recent) System.currentTimeMillis() else 0L
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })
    // Each fake app gets one activity named after its package plus .Main, the same component
    // uninstallApp removes.
    val component = ComponentName(pkg, "$pkg.Main")
    pm.addActivityIfNotPresent(component)
    // A launcher-activity query matches the MAIN action with the LAUNCHER category, so this filter
    // is what makes the app show up as launchable.
    pm.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
}

/** Runs the main looper until [done] holds; the app list itself is loaded on an IO thread. */
internal fun idleUntil(done: () -> Boolean) {
    // The deadline is five seconds of wall time, not looper time, because the background threads
    // run in real time while the main looper is idled step by step.
    val deadline = System.currentTimeMillis() + 5000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done() || System.currentTimeMillis() > deadline) break
        // The short sleep lets the IO and diff threads progress between idles instead of spinning.
        Thread.sleep(5)
    }
    // The condition is checked again after the loop, so a timeout fails with this message instead
    // of returning quietly.
    assertTrue("condition not reached in time", done())
}

/**
 * AppManager is one object for the whole run: each test starts from an empty list. A post that an
 * earlier test left unrun (its looper was reset) would block every later post, so it is dropped.
 */
internal fun resetAppStore() {
    // Reads LiveData's private fields by reflection. Setting mPendingData back to NOT_SET makes
    // the next postValue schedule its own dispatch instead of joining the stale one.
    val field = { name: String -> LiveData::class.java.getDeclaredField(name).apply { isAccessible = true } }
    field("mPendingData").set(AppManager.appsLiveData, field("NOT_SET").get(null))
    // setValue on the main thread empties the list at once, with no post involved.
    AppManager.appsLiveData.value = emptyList()
    // Drops any receiver an earlier test's activity left on the shared object.
    AppManager.receiver = null
}

internal fun uninstallApp(pkg: String) {
    val pm = shadowOf(RuntimeEnvironment.getApplication().packageManager)
    pm.removePackage(pkg)
    // Removes both the package and its .Main activity, mirroring installApp.
    pm.removeActivity(ComponentName(pkg, "$pkg.Main"))
}

private fun rows(list: RecyclerView): List<TextView> {
    // The list has no window here, so it is measured and laid out at a fixed 1080 by 4000 px to
    // make the adapter bind its rows. That height leaves room for the four apps the tests install
    // at most.
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 4000)
    // Only attached children are read, so the labels are the ones bound by this layout pass.
    return (0 until list.childCount).map { list.getChildAt(it).findViewById(R.id.appLabel) }
}

internal fun rowLabels(list: RecyclerView) = rows(list).map { it.text.toString() }

/** The list's adapter diffs on a background thread: waits until the rows show [expected]. */
internal fun assertRows(list: RecyclerView, expected: List<String>) = idleUntil { rowLabels(list) == expected }

/**
 * Returns the label's parent, the row view the tests click and long-click.
 */
internal fun row(list: RecyclerView, label: String) = rows(list).first { it.text == label }.parent as View

@RunWith(RobolectricTestRunner::class)
class AppDrawerTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // The store is cleared first, so apps saved or loaded by an earlier test cannot leak into
        // this one.
        resetAppStore()
        installApp("com.example.zeta", "Zeta")
        installApp("com.example.alpha", "alpha")
        // Maps is recent, so the expected order is Maps first, then alpha before Zeta by name
        // regardless of case.
        installApp("com.example.maps", "Maps", recent = true)
    }

    private val controllers = mutableListOf<ActivityController<*>>()

    /**
     * Every controller built through started is torn down in tearDown.
     */
    private fun <T : ActivityController<*>> started(controller: T): T = controller.also { controllers += it }

    @After
    fun tearDown() {
        shadowOf(Looper.getMainLooper()).idle() // a LiveData post left unrun would block later posts
        controllers.forEach { it.pause().stop().destroy() }
        resetAppStore()
    }

    private fun openDrawer(): AppListActivity {
        val activity = started(Robolectric.buildActivity(AppListActivity::class.java).setup()).get()
        // setup returns before the background load ends, so this waits until all three fake apps
        // are bound as rows.
        idleUntil { rowLabels(activity.recyclerView).size == 3 }
        return activity
    }

    @Test
    fun holdingTheHomeMenuButtonOpensTheAppDrawer() {
        val home = started(Robolectric.buildActivity(MainActivity::class.java).setup()).get()
        val button = home.findViewById<View>(R.id.buttonOpenAppDrawer)
        val now = SystemClock.uptimeMillis()
        // A DOWN with no UP, followed by advancing the main looper's clock by
        // MainActivity.longPressThreshold, makes the hold that opens the drawer.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MainActivity.longPressThreshold.toLong()))
        // Other activities may start first, so started intents are read until the drawer's
        // appears. first throws if none does.
        val started = generateSequence { shadowOf(home).nextStartedActivity }
            .first { it.component?.className == AppListActivity::class.java.name }
        assertTrue(started.getBooleanExtra("loadAppsInBackground", false))
    }

    @Test
    fun drawerListsInstalledAppsNewestFirstThenByName() {
        val activity = openDrawer()
        assertRows(activity.recyclerView, listOf("Maps", "alpha", "Zeta"))
        // Once the list is shown, the loading label is hidden and AppPrefs lastActivity names the
        // drawer.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.loadingTextView).visibility)
        assertEquals("AppListActivity", app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getString("lastActivity", null))
    }

    @Test
    fun searchFiltersTheDrawerIgnoringCaseAndSpaces() {
        val activity = openDrawer()
        val search = activity.findViewById<SearchView>(R.id.searchView)
        // " MA " still matches only Maps despite its spaces and upper case. The 200 ms of looper
        // time lets any delayed filtering run.
        search.setQuery(" MA ", false)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertRows(activity.recyclerView, listOf("Maps"))
        // rootLayout is hidden while a query is typed.
        assertEquals(View.GONE, activity.findViewById<View>(R.id.rootLayout).visibility)
        search.setQuery("zz", false)
        assertRows(activity.recyclerView, emptyList())
        search.setQuery("", false)
        // An empty query restores the full list in its original order.
        assertRows(activity.recyclerView, listOf("Maps", "alpha", "Zeta"))
    }

    @Test
    fun tappingAnAppLaunchesItOrDropsItWhenGone() {
        val activity = openDrawer()
        row(activity.recyclerView, "alpha").performClick()
        // The tap starts the app's MAIN intent in its own package.
        val started = shadowOf(activity).nextStartedActivity
        assertEquals("com.example.alpha", started.component?.packageName)
        assertEquals(Intent.ACTION_MAIN, started.action)

        // An app removed since the list was loaded: a message, and the list is reloaded.
        uninstallApp("com.example.zeta")
        // Zeta's row is still shown though its package is gone, so this tap takes the not-found
        // path.
        row(activity.recyclerView, "Zeta").performClick()
        assertNull(shadowOf(activity).nextStartedActivity)
        assertEquals(app.getString(R.string.app_name_not_found), ShadowToast.getTextOfLatestToast())
        // allApps shrinking to two shows the list was reloaded from the package manager.
        idleUntil { activity.allApps.size == 2 }
    }

    @Test
    fun longPressOffersUninstallAndItsResultReloads() {
        val activity = openDrawer()
        row(activity.recyclerView, "Zeta").performLongClick()
        // Idled so the dialog is shown before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertEquals("Uninstall Zeta?", dialog.findViewById<TextView>(android.R.id.message).text.toString())
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(444, request.requestCode)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.action)
        assertEquals("package:com.example.zeta", request.intent.dataString)
        // The confirmation dialog closes once the uninstall screen is requested.
        assertFalse(dialog.isShowing)

        // The system uninstalled it: the OK result reloads the list without it.
        uninstallApp("com.example.zeta")
        // The result comes back for the same request, so the drawer sees its own request code
        // together with RESULT_OK.
        shadowOf(activity).receiveResult(request.intent, android.app.Activity.RESULT_OK, null)
        idleUntil { activity.allApps.size == 2 }
    }

    @Test
    fun installAndUninstallBroadcastsKeepTheListCurrent() {
        val activity = openDrawer()
        installApp("com.example.notes", "Notes")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.notes")))
        val prefs = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The install task publishes the list before it flags the new app, both off the main thread.
        idleUntil { activity.allApps.any { it.label == "Notes" } && prefs.getBoolean("NewAppInstalled", false) }
        // Notes sorts with the recent apps even though its firstInstallTime is 0. The install
        // broadcast itself marks it recent, as the saved list confirms below.
        assertEquals(listOf("Maps", "Notes", "alpha", "Zeta"), activity.allApps.map { it.label })
        assertEquals("com.example.notes", prefs.getString("NewAppPackageNames", null))
        assertTrue(AppManager.readSavedApps(app).any { it.packageName == "com.example.notes" && it.isRecent })

        // An update (EXTRA_REPLACING) changes nothing; a real removal drops the app and saves.
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes"))
            .putExtra(Intent.EXTRA_REPLACING, true))
        shadowOf(Looper.getMainLooper()).idle()
        // The replacing removal is ignored, so Notes is still listed after the looper runs.
        assertTrue(activity.allApps.any { it.label == "Notes" })
        uninstallApp("com.example.notes")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.notes")))
        idleUntil { activity.allApps.none { it.label == "Notes" } }
        // Back to the three apps of setUp.
        assertEquals(3, activity.allApps.size)
        assertTrue(AppManager.readSavedApps(app).none { it.packageName == "com.example.notes" })
        // The slot menus are told, so they clear the slots that held it.
        assertTrue(shadowOf(app).broadcastIntents.any {
            it.action == "com.belvirio.dumbphonelauncher.APP_UNINSTALLED" && it.getStringExtra("packageName") == "com.example.notes"
        })
    }

    @Test
    fun savedListSurvivesAndBrokenFileIsSetAside() {
        // Saved with isSelected true and read straight back from the saved file.
        AppManager.saveApps(app, listOf(AppInfo("Maps", "com.example.maps", true, isSelected = true)))
        assertTrue(AppManager.readSavedApps(app).single().isSelected)
        // A fresh load keeps the saved flags of a known package.
        val activity = openDrawer()
        // The fresh load carries the saved flag over to the newly listed Maps entry.
        assertTrue(activity.allApps.first { it.label == "Maps" }.isSelected)

        // Unparsable content reads as an empty list, and the file is copied to
        // appData_backup.json.
        File(app.filesDir, "appData.json").writeText("{not json")
        assertEquals(emptyList<AppInfo>(), AppManager.readSavedApps(app))
        assertTrue(File(app.filesDir, "appData_backup.json").exists())
        File(app.filesDir, "appData.json").writeText("{broken again")
        assertEquals(emptyList<AppInfo>(), AppManager.readSavedApps(app))
        // A second broken file overwrites the earlier backup rather than being kept beside it.
        assertEquals("{broken again", File(app.filesDir, "appData_backup.json").readText())
    }

    @Test
    fun seventhVisitShowsTheLongPressHint() {
        // commit rather than apply, so the count is on disk before the activity reads it. The next
        // visit is the seventh, which shows the hint.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putInt("visitCount", 6).commit()
        started(Robolectric.buildActivity(AppListActivity::class.java).setup())
        val dialog = ShadowDialog.getLatestDialog() as android.app.AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(app.getString(R.string.long_press_for_options),
            dialog.findViewById<TextView>(android.R.id.message).text.toString())
        // The visit itself is counted, so 6 becomes 7.
        assertEquals(7, app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).getInt("visitCount", 0))
    }

    @Test
    fun notificationAndHomeButtonsWaitForTheList() {
        // With all three apps removed the list loads empty. The quick menu button then answers
        // with a wait message instead of opening the filter.
        listOf("com.example.zeta", "com.example.alpha", "com.example.maps").forEach(::uninstallApp)
        // The filter is turned on, so once apps are listed the quick menu button opens the
        // notification filter screen.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", true).commit()
        val activity = started(Robolectric.buildActivity(AppListActivity::class.java).setup()).get()
        val quickMenu = activity.findViewById<TextView>(R.id.quickMenuButton)
        quickMenu.performClick()
        assertEquals(app.getString(R.string.app_list_loading_wait_filter), ShadowToast.getTextOfLatestToast())
        installApp("com.example.maps", "Maps")
        app.sendBroadcast(Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.maps")))
        // One listed app is enough for both buttons to act.
        idleUntil { activity.allApps.size == 1 }
        quickMenu.performClick()
        assertEquals("com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity",
            shadowOf(activity).nextStartedActivity.component?.className)
        activity.findViewById<Button>(R.id.settingsButton).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun phoneScreenAsksForPermissionsThenListsContactsAndDials() {
        // A contact without a name (null) is left out of the list.
        val contacts = RoboCursor().apply {
            setColumnNames(listOf(ContactsContract.Contacts.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("Ann"), arrayOf<Any?>(null), arrayOf<Any>("Bob")))
        }
        shadowOf(app.contentResolver).setCursor(ContactsContract.Contacts.CONTENT_URI, contacts)
        val activity = Robolectric.buildActivity(CustomPhoneUIActivity::class.java).setup().get()
        // Both permissions are asked for together under request code 1.
        val asked = shadowOf(activity).lastRequestedPermission
        assertEquals(1, asked.requestCode)
        assertEquals(listOf(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE), asked.requestedPermissions.toList())
        // Without CALL_PHONE the call button does nothing.
        activity.findViewById<EditText>(R.id.searchContacts).setText("5551234")
        activity.findViewById<Button>(R.id.callButton).performClick()
        // The only started intent is the permission request and nothing follows it, so no call was
        // started.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(activity).nextStartedActivity.action)
        assertNull(shadowOf(activity).nextStartedActivity)

        // A denial, or an interrupted request, leaves the list empty.
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0, -1))
        // An empty result, as when the request is interrupted.
        activity.onRequestPermissionsResult(1, emptyArray(), intArrayOf())
        assertNull(activity.findViewById<ListView>(R.id.contactsListView).adapter)

        // The permissions are granted in the shadow as well as in the results, so this time the
        // contacts load.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE)
        activity.onRequestPermissionsResult(1, asked.requestedPermissions, intArrayOf(0, 0))
        val list = activity.findViewById<ListView>(R.id.contactsListView)
        // Items are read through the adapter, so their order follows the cursor's rows.
        assertEquals(listOf("Ann", "Bob"), (0 until list.adapter.count).map { list.adapter.getItem(it) })
        activity.findViewById<Button>(R.id.callButton).performClick()
        val call = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CALL, call.action)
        // The typed number becomes a tel: URI in an ACTION_CALL intent.
        assertEquals("tel:5551234", call.dataString)
    }
}
