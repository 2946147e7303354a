/*
 * Lets the user pick an app from a searchable list, then records that pick under a key passed in
 * by the launching intent and hands it back as the activity result. onCreate wires the search box,
 * the list, its click and scroll listeners and an observer on AppManager's shared app list. A
 * choice goes from selectApp or the name dialog to saveSelection, which writes SharedPreferences
 * and may ask about notification filtering first. It ends in applySelection, which updates
 * AppManager's list, sends a broadcast, sets the result and finishes.
 */
package com.belvirio.dumbphonelauncher.applisting

import app.actions.LongPressHandler

import app.launcher.ActionClickListener
import app.launcher.ActivityClickListener
import app.launcher.AddAppClickListener
import app.launcher.AppInfo
import app.launcher.AppListAdapter
import app.launcher.AppSelectionHandler
import app.launcher.AppManager
import app.launcher.ClickHandler
import app.launcher.DialogCancelListener
import app.launcher.InputDialogShowListener
import app.launcher.DismissHandler
import app.launcher.LiveDataObserver
import app.launcher.ScrollListener
import app.launcher.SearchQueryListener

import app.tasks.ActivityHelper

import app.ui.BaseThemedActivity

import com.belvirio.dumbphonelauncher.R

import com.google.android.material.dialog.MaterialAlertDialogBuilder

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.InputType
import android.util.Log
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.SearchView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel

class SelectAppDrawerActivity : BaseThemedActivity() {
    /**
     * Read from the "isDumbMode" intent extra at the end of onCreate; when true, saveSelection
     * skips the notification filter prompt and applies the selection at once.
     */
    var dumbMode = false

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: AppListAdapter
    /**
     * Unfiltered source for filterApps; each search result is built from this list, so it must
     * hold the full set of apps before a query can match anything.
     */
    val allApps = mutableListOf<AppInfo>()
    lateinit var searchView: SearchView
    lateinit var statusText: TextView
    /**
     * Runs on the main thread, and the SupervisorJob keeps one failing child from cancelling its
     * siblings; onDestroy cancels the whole scope.
     */
    val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_app_drawer)

        statusText = findViewById(R.id.statusText)
        searchView = findViewById(R.id.searchView)
        // The magnifier icon is tinted with the window background colour, while the typed text
        // uses the title colour.
        val iconColor = resolveThemeColor(R.attr.windowBackground)
        val hintColor = resolveThemeColor(R.attr.textColorHint)

// Customize SearchView text and hint color
        val searchEditText = searchView.findViewById<EditText>(
            searchView.context.resources.getIdentifier("android:id/search_src_text", null, null)
        )
        // The view is looked up by a platform id name, so the lookup can give null; the safe call
        // then leaves the default styling in place.
        searchEditText?.apply {
            setTextColor(resolveThemeColor(R.attr.titleTextColor))
            setHintTextColor(hintColor)
            setPadding(0, 0, 0, 0) // Remove padding
        }

// Customize the magnifying glass icon color
        val searchIcon = searchView.findViewById<ImageView>(
            searchView.context.resources.getIdentifier("android:id/search_mag_icon", null, null)
        )
        // SRC_IN replaces the icon's own colours with iconColor and keeps only its shape.
        searchIcon?.setColorFilter(iconColor, android.graphics.PorterDuff.Mode.SRC_IN)
        searchView.setOnQueryTextListener(SearchQueryListener(this, 0))

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        adapter = AppListAdapter(
            onItemClick = AppSelectionHandler(0, this),
            onItemLongClick = LongPressHandler(8, this),
            abbreviateHeadings = true
        )

        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(ScrollListener(0, this))
        // Saved apps are published before the observer is attached; LiveData gives a newly active
        // observer the latest value, so that list still reaches it.
        AppManager.publishSavedApps(this)
        AppManager.appsLiveData.observe(this, LiveDataObserver(0, this))

        findViewById<Button>(R.id.settingsButton).setOnClickListener(ActionClickListener(0, this))
        dumbMode = intent.getBooleanExtra("isDumbMode", false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every return to the foreground, so the app list is reloaded each time and not
        // only on creation.
        ActivityHelper.applyImmersiveMode(this)
        AppManager.loadAppsAsync(applicationContext)
    }

    /**
     * Null, empty or blank queries show a fresh copy of every app; otherwise labels are matched as
     * case-insensitive substrings after trimming. For example, "  map " becomes "map" and matches
     * a label "Maps".
     */
    fun filterApps(query: String?) {
        val trimmedQuery = query?.trim()
        val filteredList = if (trimmedQuery.isNullOrEmpty()) {
            ArrayList(allApps)
        } else {
            allApps.filter { it.label.contains(trimmedQuery, ignoreCase = true) }.toMutableList()
        }
        adapter.submitList(filteredList)
    }

    /**
     * Width in dp is pixels divided by density: 1080 px at density 3.0 gives 360 dp, so text size
     * 18 and padding 20. 1440 px at 3.0 gives 480 dp, which is not below 480, so it falls to 32
     * and 100.
     */
    fun showNameInputDialog(packageName: String) {
        val displayMetrics = resources.displayMetrics
        val screenDensity = displayMetrics.density
        val screenWidthDp = displayMetrics.widthPixels / screenDensity

        val textSize = when {
            screenWidthDp < 400 -> 18f // Small screen
            screenWidthDp < 480 -> 24f // Medium screen
            else -> 32f                // Large screen
        }
        val padding = when {
            screenWidthDp < 400 -> 20
            screenWidthDp < 480 -> 50
            else -> 100
        }
        val editText = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
            setTextSize(textSize)
            setTextColor(resolveThemeColor(R.attr.titleTextColor))
            setBackgroundColor(resolveThemeColor(R.attr.windowBackground))
            setHintTextColor(resolveThemeColor(R.attr.textColorHint))
            setPadding(padding, padding, padding, padding)
            hint = getString(R.string.custom_name)
            requestFocus()
        }

        MaterialAlertDialogBuilder(this).apply {
            setTitle("")
            setView(editText)
            setPositiveButton(getString(R.string.ok), ClickHandler(editText, this@SelectAppDrawerActivity, packageName, 1))
            setNegativeButton(getString(R.string.cancel), ActivityClickListener(this@SelectAppDrawerActivity, 1))
            setCancelable(true)
        }.create().apply {
            // Asks for the soft keyboard to be visible when the dialog window takes focus.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
            setOnShowListener(InputDialogShowListener(this, editText, this@SelectAppDrawerActivity, 2))
            setOnCancelListener(DialogCancelListener(this@SelectAppDrawerActivity, this, 2))
            setOnDismissListener(DismissHandler(this@SelectAppDrawerActivity, this, 2))
            show()
        }
    }


    /**
     * The app's own label is used as the saved name, with no custom name step.
     */
    fun selectApp(app: AppInfo) {
        saveSelection(app.packageName, app.label)
    }

    fun hideKeyboard(dialogInterface: DialogInterface) {
        // The cast throws if the interface is not a Dialog; the token comes from the dialog's own
        // window, not the activity's.
        val windowToken = (dialogInterface as Dialog).window?.decorView?.windowToken
        val imm = getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    /**
     * Writes the package under appKey and the trimmed name under "appKey-name". With appKey
     * "slot1" these are "slot1" and "slot1-name"; with no extra both use "default_key". The
     * untrimmed name is what goes on to applySelection.
     */
    fun saveSelection(packageName: String, name: String) {
        val appKey = intent.getStringExtra("appKey") ?: "default_key"
        val sharedPrefs = getSharedPreferences("SelectedApps", MODE_PRIVATE)
        val sanitizedName = name.trim()
        with(sharedPrefs.edit()) {
            putString(appKey, packageName)
            putString("$appKey-name", sanitizedName)
            apply()
        }
        Log.d("SelectAppDrawerActivity", "Saved $appKey as $packageName with name $sanitizedName")

        // Preferences are already written at this point, so every later path, including the
        // failure toast, keeps the stored pick.
        if (dumbMode) {
            applySelection(packageName, name, false)
            return
        }

        val sharedPrefsNF = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // Missing preference means the filter is off, and the selection is applied directly.
        val notificationFilterEnabled = sharedPrefsNF?.getBoolean("NotificationFilterEnabled", false) ?: false
        if (notificationFilterEnabled) {
            val packageManager = packageManager
            try {
                // Throws NameNotFoundException for a package that is not installed; the toast is
                // shown, and the activity stays open with no result set.
                val appInfo = packageManager.getApplicationInfo(packageName, 0)
                val appName = packageManager.getApplicationLabel(appInfo).toString()

                MaterialAlertDialogBuilder(this).apply {
                    setTitle(getString(R.string.notification_filter_explanation, appName))
                    setPositiveButton(getString(R.string.notification_apply_now), AddAppClickListener(this@SelectAppDrawerActivity, appName, packageName, name, 0))
                    setNegativeButton(getString(R.string.notification_apply_later), AddAppClickListener(this@SelectAppDrawerActivity, appName, packageName, name, 1))
                    // Not cancelable, so the dialog is closed only through one of its two buttons.
                    setCancelable(false)
                }.create().show()
            } catch (e: PackageManager.NameNotFoundException) {
                Toast.makeText(applicationContext, getString(R.string.toast_no_app_found, packageName), Toast.LENGTH_LONG).show()
            }
        } else {
            applySelection(packageName, name, false)
        }
    }

    /**
     * Looks the app up in the current live list, or builds a selected entry from the given name,
     * and passes a copy marked decided with the filter choice to updateApp. The same entry is then
     * changed again in a list copy that is posted and saved.
     */
    fun applySelection(packageName: String, name: String, shouldFilter: Boolean) {

        val appInfo = AppManager.appsLiveData.value?.find { it.packageName == packageName }
            ?: AppInfo(name, packageName, false, isSelected = true, isFiltered = shouldFilter, isDecided = true)
        AppManager.updateApp(applicationContext, appInfo.copy(isFiltered = shouldFilter, isDecided = true))
        val context = applicationContext
        val liveData = AppManager.appsLiveData
        val currentList = liveData.value?.toMutableList() ?: mutableListOf()

        val existingAppIndex = currentList.indexOfFirst { it.packageName == packageName }
        if (existingAppIndex != -1) {
            // The value posted by updateApp above is not set yet, so the filter choice is kept here.
            currentList[existingAppIndex] = currentList[existingAppIndex].copy(isSelected = true, isFiltered = shouldFilter, isDecided = true)
            liveData.postValue(currentList)
            AppManager.saveApps(context, currentList)
        } else {
            // An app missing from the live list gets its label from the package manager, not the
            // custom name.
            val newApp = AppInfo(
                label = context.packageManager.getApplicationLabel(context.packageManager.getApplicationInfo(packageName, 0)).toString(),
                packageName = packageName,
                isRecent = false,
                isSelected = true,
                isFiltered = false
            )
            currentList.add(newApp)
            liveData.postValue(currentList)
            AppManager.saveApps(context, currentList)
        }
        Log.d("AppManager", "App selection updated for $packageName to true")
        // Notifies any receiver of this action that the selected apps changed.
        val intent = Intent().apply { action = "com.belvirio.dumbphonelauncher.UPDATE_SELECTED_APPS" }
        sendBroadcast(intent)

        // this.intent is the launching intent; the local intent above is the broadcast.
        val appKey = this.intent.getStringExtra("appKey") ?: "default_key"

        val resultIntent = Intent().apply {
            putExtra("selectedAppPackageName", packageName)
            putExtra("appKey", appKey)
            putExtra("customAppName", name)
        }
        // The caller gets the package, the key it passed in and the name as given, then the
        // activity closes.
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for request code 444 triggers a reload; other results are
        // ignored here.
        if (requestCode == 444 && resultCode == Activity.RESULT_OK) {
            // Reload the app list
            AppManager.loadAppsAsync(applicationContext)
        }
    }

    companion object {
        const val DEFAULT_FLAG = 0
    }

    override fun onDestroy() {
        // Cancels every coroutine still running in this scope before the activity is torn down.
        coroutineScope.cancel()
        super.onDestroy()
    }
}
