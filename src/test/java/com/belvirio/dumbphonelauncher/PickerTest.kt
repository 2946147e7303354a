/*
 * Drives the slot picker activity under Robolectric after setUp resets the app store and installs
 * two apps, Zeta and Maps, with Maps passed recent = true. Each test opens the picker through
 * openPicker, which sends appKey selected_app_1 and waits until the list shows Zeta, then clicks
 * rows and dialog buttons and idles the main looper so queued callbacks run. Outcomes are read
 * from the finishing activity's result intent, the SelectedApps preferences, sent broadcasts and
 * AppManager's saved list. Every controller is recorded so tearDown can destroy the activities
 * still alive before the store is reset again.
 */
package com.belvirio.dumbphonelauncher

import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.SearchView
import android.widget.TextView
import app.launcher.AppManager
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PickerTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * Each controller built by a test, so tearDown can take it through pause, stop and destroy;
     * ones already destroyed are skipped so destroy is not driven twice.
     */
    private val controllers = mutableListOf<ActivityController<*>>()
    /**
     * A getter, so every read fetches the SelectedApps preferences afresh; the picker writes the
     * package under the slot key and the label under the same key plus "-name".
     */
    private val selected get() = app.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)

    @Before
    fun setUp() {
        // Starts from an empty store so the rows come only from the two installs below.
        resetAppStore()
        installApp("com.example.zeta", "Zeta")
        installApp("com.example.maps", "Maps", recent = true)
    }

    @After
    fun tearDown() {
        // Drains main-looper work that is still posted, so it does not run after its activity has
        // been destroyed.
        shadowOf(Looper.getMainLooper()).idle()
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        resetAppStore()
    }

    /**
     * Boolean extras go in as booleans and every other value is cast to String, so an Int or other
     * type throws ClassCastException; for example "isDumbMode" to true adds a boolean extra.
     */
    private fun openPicker(vararg extras: Pair<String, Any>): SelectAppDrawerActivity {
        val intent = Intent(app, SelectAppDrawerActivity::class.java).putExtra("appKey", "selected_app_1")
        extras.forEach { (k, v) -> if (v is Boolean) intent.putExtra(k, v) else intent.putExtra(k, v as String) }
        val controller = Robolectric.buildActivity(SelectAppDrawerActivity::class.java, intent).setup()
        controllers += controller
        val activity = controller.get()
        // Returns only once a Zeta row exists, so callers can look up app rows without waiting
        // themselves.
        idleUntil { rowLabels(activity.recyclerView).contains("Zeta") }
        return activity
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The most recently shown dialog; tests compare it by identity to tell whether a click opened
     * a new one or left the old one in front.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog()

    /**
     * Handles both AppCompat and framework alert dialogs; any other Dialog fails the cast. Idling
     * after the click lets the listener's follow-ups, such as a new dialog or finish, happen
     * before the test checks.
     */
    private fun click(dialog: Dialog, which: Int) {
        val button = when (dialog) {
            is androidx.appcompat.app.AlertDialog -> dialog.getButton(which)
            else -> (dialog as android.app.AlertDialog).getButton(which)
        }
        button.performClick()
        idle()
    }

    private fun editText(dialog: Dialog): EditText {
        // Depth-first search from the decor view that returns the first EditText met; the !! below
        // throws if the dialog holds none.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        return find(dialog.window!!.decorView)!!
    }

    private fun message(dialog: Dialog) = dialog.findViewById<TextView>(android.R.id.message).text.toString()

    /**
     * Fails unless the picker is finishing with RESULT_OK, so every test that reads the result
     * also checks that the pick completed.
     */
    private fun result(activity: Activity): Intent {
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent
    }

    @Test
    fun slotLongPressOpensThePickerForItsSlot() {
        val menu = Robolectric.buildActivity(ThirdMiddleMenuActivity::class.java).setup().also { controllers += it }.get()
        menu.findViewById<View>(R.id.icon_app_30).performLongClick()
        // Pulls started activities one at a time until one targets the picker, skipping any other
        // launch; the sequence ends at null, and first then throws if the picker was never
        // started.
        val started = generateSequence { shadowOf(menu).nextStartedActivityForResult?.intent }
            .first { it.component?.className == SelectAppDrawerActivity::class.java.name }
        // The long-pressed slot icon_app_30 maps to key selected_app_30.
        assertEquals("selected_app_30", started.getStringExtra("appKey"))
    }

    @Test
    fun pickerListsSpecialRowsThenAppsAndSearches() {
        val activity = openPicker()
        // The two special rows come first, then the apps in label order.
        assertRows(activity.recyclerView, listOf("(Set as empty)", "(Simple web page)", "Maps", "Zeta"))
        // The status text is hidden once apps are listed.
        assertEquals(View.GONE, activity.statusText.visibility)
        // Leading and trailing spaces and lower case in the query still match Zeta; false sets the
        // query without submitting it.
        activity.findViewById<SearchView>(R.id.searchView).setQuery(" zet ", false)
        assertRows(activity.recyclerView, listOf("Zeta"))
    }

    @Test
    fun pickingAnAppStoresItAndReturnsIt() {
        val activity = openPicker()
        row(activity.recyclerView, "Zeta").performClick()
        idle()
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.add_app_to_list_prompt, "Zeta"), message(dialog))
        // The negative button on the add-to-list prompt still completes the pick and finishes with
        // a result.
        click(dialog, DialogInterface.BUTTON_NEGATIVE)
        val data = result(activity)
        assertEquals("com.example.zeta", data.getStringExtra("selectedAppPackageName"))
        assertEquals("selected_app_1", data.getStringExtra("appKey"))
        assertEquals("Zeta", data.getStringExtra("customAppName"))
        assertEquals("com.example.zeta", selected.getString("selected_app_1", null))
        assertEquals("Zeta", selected.getString("selected_app_1-name", null))
        // The picker also announces the change with this broadcast action.
        assertTrue(shadowOf(app).broadcastIntents.any { it.action == "com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS" })
        // Idles again because the saved-apps write is checked only after further looper work runs.
        idle()
        assertTrue(AppManager.readSavedApps(app).first { it.packageName == "com.example.zeta" }.isSelected)
    }

    @Test
    fun setAsEmptyClearsTheSlot() {
        val activity = openPicker()
        row(activity.recyclerView, "(Set as empty)").performClick()
        val data = result(activity)
        assertTrue(data.getBooleanExtra("noIcon", false))
        assertEquals("selected_app_1", data.getStringExtra("appKey"))
        // An empty package with the name NO_ICON marks the slot empty; this row finishes at once,
        // with no dialog.
        assertEquals("", selected.getString("selected_app_1", null))
        assertEquals("NO_ICON", selected.getString("selected_app_1-name", null))
    }

    @Test
    fun simpleWebPageAsksForUrlAndNameAndReturnsTheUrl() {
        val activity = openPicker()
        row(activity.recyclerView, "(Simple web page)").performClick()
        idle()
        val urlDialog = latestDialog()
        editText(urlDialog).setText(" example.com ")
        click(urlDialog, DialogInterface.BUTTON_POSITIVE)
        val nameDialog = latestDialog()
        // Confirming the URL opens a separate dialog for the name.
        assertTrue(nameDialog !== urlDialog)
        editText(nameDialog).setText("News")
        click(nameDialog, DialogInterface.BUTTON_POSITIVE)
        val data = result(activity)
        assertEquals("https://example.com", data.getStringExtra("URL"))
        assertEquals("https://example.com", selected.getString("selected_app_1", null))
        assertEquals("News", selected.getString("selected_app_1-name", null))
    }

    @Test
    fun webPageRejectsBadUrlAndAsksForAMissingName() {
        val activity = openPicker()
        row(activity.recyclerView, "(Simple web page)").performClick()
        idle()
        val urlDialog = latestDialog()
        // A space in the host is rejected: a toast shows invalid_url and no new dialog opens.
        editText(urlDialog).setText("http://exa mple")
        click(urlDialog, DialogInterface.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.invalid_url), ShadowToast.getTextOfLatestToast())
        assertTrue(latestDialog() === urlDialog)

        row(activity.recyclerView, "(Simple web page)").performClick()
        idle()
        val second = latestDialog()
        editText(second).setText("http://example.org")
        click(second, DialogInterface.BUTTON_POSITIVE)
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val retry = latestDialog()
        assertEquals(app.getString(R.string.enter_item_name), message(retry))
        click(retry, DialogInterface.BUTTON_POSITIVE)
        val again = latestDialog()
        editText(again).setText("Org")
        click(again, DialogInterface.BUTTON_POSITIVE)
        assertEquals("http://example.org", result(activity).getStringExtra("URL"))
        assertEquals("Org", selected.getString("selected_app_1-name", null))
    }

    @Test
    fun unpaidWebPageShowsThePaywall() {
        // commit writes at once, so the picker reads the unpaid flag when it opens.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("hasPurchased", false).commit()
        val activity = openPicker()
        row(activity.recyclerView, "(Simple web page)").performClick()
        idle()
        // Confirming the paywall dialog starts the purchase options screen, and the picker stays
        // open instead of finishing.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        assertEquals(PurchaseOptionsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun longPressUninstallsOrRenames() {
        val activity = openPicker()
        row(activity.recyclerView, "Zeta").performLongClick()
        idle()
        // On the long-press dialog the negative button asks the system to uninstall the app.
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(444, request.requestCode)
        assertEquals(Intent.ACTION_UNINSTALL_PACKAGE, request.intent.action)
        // The uninstall intent carries the package as a package: URI.
        assertEquals("package:com.example.zeta", request.intent.dataString)

        row(activity.recyclerView, "Zeta").performLongClick()
        idle()
        // The positive button opens the rename dialog, which is then confirmed blank.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // A blank name asks for one, then the name dialog opens again.
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        val retry = latestDialog()
        assertEquals(app.getString(R.string.enter_item_name), message(retry))
        click(retry, DialogInterface.BUTTON_POSITIVE)
        // Surrounding spaces are trimmed: "  Z " is stored as "Z".
        editText(latestDialog()).setText("  Z ")
        click(latestDialog(), DialogInterface.BUTTON_POSITIVE)
        // Renaming also picks the app for the slot.
        assertEquals("com.example.zeta", result(activity).getStringExtra("selectedAppPackageName"))
        assertEquals("Z", selected.getString("selected_app_1-name", null))
    }

    @Test
    fun dumbModeHasNoSpecialRowsAndPicksAtOnce() {
        val activity = openPicker("isDumbMode" to true)
        // Dumb mode drops both special rows.
        assertRows(activity.recyclerView, listOf("Maps", "Zeta"))
        row(activity.recyclerView, "Maps").performClick()
        // The result is read with no idle after the click, because dumb mode returns at once
        // without a prompt.
        assertEquals("com.example.maps", result(activity).getStringExtra("selectedAppPackageName"))
    }

    @Test
    fun notificationFilterAsksWhetherToFilterTheApp() {
        // With the notification filter on, picking an app shows a second dialog after the
        // add-to-list prompt.
        app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit().putBoolean("NotificationFilterEnabled", true).commit()
        val activity = openPicker()
        row(activity.recyclerView, "Zeta").performClick()
        idle()
        click(latestDialog(), DialogInterface.BUTTON_NEGATIVE)
        val filterDialog = latestDialog()
        click(filterDialog, DialogInterface.BUTTON_NEGATIVE)
        assertEquals("com.example.zeta", result(activity).getStringExtra("selectedAppPackageName"))
        idle()
        // After the negative answer on that second dialog, the saved entry for Zeta is expected to
        // have isFiltered set.
        assertTrue(AppManager.readSavedApps(app).first { it.packageName == "com.example.zeta" }.isFiltered)
    }
}
