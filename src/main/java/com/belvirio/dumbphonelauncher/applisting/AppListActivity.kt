/*
 * Shows the installed-app list with a search box and keeps it in sync with AppManager. onCreate
 * builds the RecyclerView, adapter and listeners, tints the SearchView, and observes appsLiveData.
 * onStart reloads the apps and swaps that observer for a second one. The listener and observer
 * objects take this activity and reach its public members: allApps holds the full list, and the
 * companion extensions filterApps and setLoading rebuild or hide the shown list from it. The
 * static isActive flag is true only between onResume and onPause.
 */
package com.belvirio.dumbphonelauncher.applisting

import com.belvirio.dumbphonelauncher.R

import app.tasks.ActivityHelper

import callbacks.SearchFollowUpRunnable

import app.launcher.AppInfo
import app.launcher.AppManager
import app.launcher.AppListAdapter
import app.launcher.AppClickHandler
import app.launcher.StatusBarDialogListener
import app.launcher.HoldTouchListener
import app.launcher.NavigationClickListener
import app.launcher.KeyboardVisibilityListener
import app.launcher.AppListObserver
import app.launcher.KeyboardHidingScrollListener
import app.launcher.AppListSearchQueryListener
import app.launcher.PackageRemovedReceiver

import app.ui.BaseThemedActivity

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

import java.util.Locale

class AppListActivity : BaseThemedActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AppListAdapter
    lateinit var searchView: SearchView
    private lateinit var loadingTextView: TextView
    val allApps = ArrayList<AppInfo>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var prefs: SharedPreferences
    var firstLaunch = true
    @JvmField
    var pendingSearchFollowUp: SearchFollowUpRunnable? = null
    private val packageRemovedReceiver = PackageRemovedReceiver(0)
    /**
     * unregisterReceiver throws if the receiver isn't registered, so onPause and onDestroy check
     * this flag before unregistering and reset it afterwards, and only the first of them
     * unregisters.
     */
    private var receiverRegistered = false

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Reloads the apps only for request code 444 and only when it finished with RESULT_OK;
        // other results are ignored.
        if (requestCode == 444 && resultCode == RESULT_OK) {
            AppManager.loadAppsAsync(applicationContext)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_list)

        loadingTextView = findViewById(R.id.loadingTextView)
        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        // --- Initialize views ---
        recyclerView = findViewById<RecyclerView>(R.id.appRecyclerView)
        val rootLayout = findViewById<View>(R.id.rootLayout)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // Both click callbacks are AppClickHandler instances, told apart only by their int
        // argument (0 for tap, 1 for long press).
        adapter = AppListAdapter(
            onItemClick = AppClickHandler(this, 0),
            onItemLongClick = AppClickHandler(this, 1),
            abbreviateHeadings = true
        )
        recyclerView.adapter = adapter

        // --- Setup Listeners ---
        recyclerView.addOnScrollListener(KeyboardHidingScrollListener(rootLayout, this))
        recyclerView.setOnTouchListener(HoldTouchListener(0, this, rootLayout))

        searchView = findViewById<SearchView>(R.id.searchView)
        val searchHandler = Handler(Looper.getMainLooper())
        searchView.setOnQueryTextListener(AppListSearchQueryListener(this, searchHandler, rootLayout))

        // The SearchView's inner views have no public API, so each is found by its framework id
        // name; if getIdentifier returns 0 no view is found and the ?. chain skips that tint.
        searchView.apply {
            // 1. Text color
            val searchEditIdentifier = context.resources.getIdentifier(
                "android:id/search_src_text",
                null,
                null
            )
            (findViewById<View>(searchEditIdentifier) as? TextView)?.setTextColor(
                resolveThemeColor(R.attr.rootBackground10)
            )

            // 2. Search icon (magnifier)
            val searchIconId =
                context.resources.getIdentifier("android:id/search_mag_icon", null, null)
            // SRC_IN keeps the icon's shape (its alpha) and replaces its colours with the theme
            // colour.
            findViewById<ImageView>(searchIconId)?.setColorFilter(
                resolveThemeColor(R.attr.rootBackground9),
                PorterDuff.Mode.SRC_IN
            )

            // 3. Close icon
            val searchCloseId =
                context.resources.getIdentifier("android:id/search_close_btn", null, null)
            findViewById<ImageView>(searchCloseId)?.setColorFilter(
                resolveThemeColor(R.attr.bottomPanelBackground),
                PorterDuff.Mode.SRC_IN
            )

            // 4. Underline or plate
            val searchPlateId =
                context.resources.getIdentifier("android:id/search_plate", null, null)
            // SRC_ATOP lays the colour only over the plate's drawn pixels, so its transparent
            // areas stay transparent.
            findViewById<View>(searchPlateId)?.background?.setColorFilter(
                resolveThemeColor(R.attr.bottomPanelBackground),
                PorterDuff.Mode.SRC_ATOP
            )
        }

        // Setup quick menu button
        findViewById<TextView>(R.id.quickMenuButton).setOnClickListener(NavigationClickListener(this, 1))

        findViewById<Button>(R.id.settingsButton).setOnClickListener(NavigationClickListener(this, 0))

        val contentView = findViewById<View>(android.R.id.content)
        contentView.viewTreeObserver.addOnGlobalLayoutListener(KeyboardVisibilityListener(contentView, this))

        // Register receiver for package removal
        IntentFilter(Intent.ACTION_PACKAGE_REMOVED).apply {
            // ACTION_PACKAGE_REMOVED intents carry a package: data URI, and a filter with no data
            // scheme would not match them.
            addDataScheme("package")
            registerReceiver(packageRemovedReceiver, this, RECEIVER_NOT_EXPORTED)
        }
        receiverRegistered = true

        // Increment visit count and show a hint dialog on the 7th visit
        val visitPrefs = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // The count is zero-based: stored values 0 to 5 show nothing, 6 (the seventh onCreate)
        // shows the hint once, and once the value reaches 10 it is no longer written.
        val visitCount = visitPrefs.getInt("visitCount", 0)
        if (visitCount == 6) {
            val dialog = AlertDialog.Builder(this)
                .setMessage(getString(R.string.long_press_for_options))
                .setPositiveButton("OK") { dialogInterface, _ -> dialogInterface.dismiss() }
                .setCancelable(false)
                .create()

            // The listener gets the dialog and this activity so it can act on the dialog when it
            // is shown.
            dialog.setOnShowListener(StatusBarDialogListener(dialog, this, 0))

            dialog.show()
        }
        if (visitCount < 10) {
            visitPrefs.edit().putInt("visitCount", visitCount + 1).apply()
        }

        AppManager.publishSavedApps(applicationContext)

        // Registered here and then removed by removeObservers in onStart, which attaches a second
        // observer in its place.
        AppManager.appsLiveData.observe(this, AppListObserver(this, 0))

        Log.d("AppListActivity", "Direct load test: ${AppManager.readSavedApps(applicationContext).size}")
    }

    /**
     * Cancelling the scope stops any coroutine still running in it, so none outlives the activity.
     */
    override fun onDestroy() {
        scope.cancel()
        if (receiverRegistered) {
            unregisterReceiver(packageRemovedReceiver)
            receiverRegistered = false
        }
        super.onDestroy()
    }

    /**
     * Starts true so only the first onResume focuses search and opens the keyboard; onPause and
     * onResume both clear it, so later resumes of this instance leave focus alone.
     */
    private var focusSearchOnResume = true

    override fun onPause() {
        super.onPause()
        isActive = false
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides the keyboard through the focused view's window token; if nothing has focus, there
        // is no token and nothing is hidden.
        currentFocus?.let { imm.hideSoftInputFromWindow(it.windowToken, 0) }
        focusSearchOnResume = false
        if (receiverRegistered) {
            unregisterReceiver(packageRemovedReceiver)
            receiverRegistered = false
        }
    }

    override fun onResume() {
        super.onResume()
        isActive = true
        ActivityHelper.applyImmersiveMode(this)
        // Records this screen under lastActivity in AppPrefs each time it returns to the
        // foreground.
        prefs.edit().putString("lastActivity", "AppListActivity").apply()
        Log.d("AppListActivity", "Setting lastActivity to AppListActivity")
        if (focusSearchOnResume) {
            searchView.requestFocus()
            val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.showSoftInput(searchView, InputMethodManager.SHOW_IMPLICIT)
        }
        focusSearchOnResume = false

        // Check if notification filtering is enabled and show/hide the matching buttons
        val isNotificationFilterEnabled = getSharedPreferences("AppPrefs", MODE_PRIVATE)
            .getBoolean("NotificationFilterEnabled", false)
        val quickMenuButton = findViewById<TextView>(R.id.quickMenuButton)
        val notificationButton = findViewById<View>(R.id.notificationFilterButton)
        // The quick menu and notification filter buttons share one visibility: both show only when
        // NotificationFilterEnabled is true, and it defaults to false.
        val visibility = if (isNotificationFilterEnabled) View.VISIBLE else View.GONE
        quickMenuButton.visibility = visibility
        notificationButton.visibility = visibility

    }

    override fun onStart() {
        super.onStart()
        AppManager.registerReceiver(this)
        // Dropping this activity's observers before observing again keeps a single AppListObserver
        // attached, no matter how often onStart runs.
        AppManager.appsLiveData.removeObservers(this)
        AppManager.loadAppsAsync(applicationContext)
        AppManager.appsLiveData.observe(this, AppListObserver(this, 1))
    }

    companion object {
        var isActive = false

        @JvmStatic
        fun AppListActivity.setLoading(isLoading: Boolean) {
            // The loading text and the list are never visible together: true shows only the text,
            // false shows only the list.
            loadingTextView.visibility = if (isLoading) View.VISIBLE else View.GONE
            recyclerView.visibility = if (isLoading) View.GONE else View.VISIBLE
        }

        @JvmStatic
        fun AppListActivity.filterApps(query: String?) {
            // A null or empty query shows every app. Otherwise the match is a case-insensitive
            // substring on the label after trimming the query, so " cam " matches "Camera". A
            // query of only spaces trims to "", which every label contains.
            val filteredApps = if (query.isNullOrEmpty()) allApps
            else allApps.filter {
                it.label.lowercase(Locale.getDefault()).contains(query.trim().lowercase(Locale.getDefault()))
            }
            // Passes a new copy rather than allApps itself, so later changes to allApps do not
            // reach the list the adapter holds.
            adapter.submitList(ArrayList(filteredApps))
        }
    }
}
