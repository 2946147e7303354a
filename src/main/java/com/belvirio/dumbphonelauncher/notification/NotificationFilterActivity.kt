/*
 * Lists captured notifications in a RecyclerView whose NotificationAdapter shares the mutable
 * items list. On creation a main-thread coroutine runs loadNotificationsAndRefresh, then redraws
 * the list and toggles the empty-state text. The buttons and the header get
 * FilterActionClickListener instances, and SwipeToRemoveCallback handles swipes on rows.
 * applySortMode relabels the sort button and redraws. Every onResume checks that
 * NotificationFilterService holds notification-listener access and shows a blocking dialog if it
 * does not.
 */
package com.belvirio.dumbphonelauncher.notification

import app.tasks.ActivityHelper

import app.ui.BaseThemedActivity
import app.ui.DialogActionListener

import app.launcher.DialogDismissListener

import app.notification.AppNotification
import app.notification.FilterActionClickListener
import app.notification.NotificationAdapter
import app.notification.NotificationDialogShowListener
import app.notification.SwipeToRemoveCallback
import app.notification.ResetSwipeScrollListener
import app.notification.loadNotificationsAndRefresh

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.TextView

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.belvirio.dumbphonelauncher.R

import com.google.gson.Gson

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class NotificationFilterActivity : BaseThemedActivity() {

    lateinit var recyclerView: RecyclerView
    lateinit var adapter: NotificationAdapter

    /**
     * The adapter holds this same list, so each change must be followed by an adapter notify call.
     * updateEmptyState also reads it.
     */
    val items = mutableListOf<AppNotification>()

    private lateinit var sortButton: TextView

    var active = true

    @SuppressLint("InflateParams", "NotifyDataSetChanged")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_confirmation)

        recyclerView = findViewById(R.id.recyclerView)

        // This is true only when the activity was started from the daily reminder's PendingIntent.
        val fromNotification = intent.getBooleanExtra("fromNotification", false)
        adapter = NotificationAdapter(this, items, fromNotification)
        recyclerView.adapter = adapter
        recyclerView.layoutManager = LinearLayoutManager(this)

        sortButton = findViewById(R.id.sortButton)
        // Each control gets a FilterActionClickListener that differs only by its numeric code.
        sortButton.setOnClickListener(FilterActionClickListener(this, 1))

        findViewById<TextView>(R.id.refreshButton).setOnClickListener(FilterActionClickListener(this, 2))
        findViewById<TextView>(R.id.infoButton).setOnClickListener(FilterActionClickListener(this, 3))
        findViewById<Button>(R.id.clearButton).setOnClickListener(FilterActionClickListener(this, 4))

        setupHeader()

        // The scope uses Dispatchers.Main, so the redraw and empty-state update run on the UI
        // thread after loadNotificationsAndRefresh returns.
        scope.launch {
            loadNotificationsAndRefresh(this@NotificationFilterActivity)
            adapter?.notifyDataSetChanged()
            updateEmptyState()
        }



        recyclerView.addOnScrollListener(ResetSwipeScrollListener())

        val swipeCallback = SwipeToRemoveCallback(this@NotificationFilterActivity)
        val touchHelper = ItemTouchHelper(swipeCallback)
        // Attach the swipe helper to the list
        touchHelper.attachToRecyclerView(recyclerView)

        // Every entry of "FilteredNotifications" is written to the debug log each time the
        // activity is created.
        val prefs = getSharedPreferences("FilteredNotifications", Context.MODE_PRIVATE)
        Log.d("NotificationFilterActivity", "Log, log notifications ...")
        for ((key, value) in prefs.all) {
            Log.d("SharedPreferences", "Key: $key, Value: $value")
        }

    }

    override fun onDestroy() {
        // Cancelling first stops any pending load or sort job from touching views after the
        // activity is gone.
        scope.cancel()
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)


        // This secure setting holds the enabled listener components as flattened names joined by
        // colons, and a substring match against this service's flattened name detects access.
        val listeners = Settings.Secure.getString(contentResolver, "enabled_notification_listeners")
        val cn = ComponentName(this, NotificationFilterService::class.java)

        // A null setting means no listener is enabled and counts as not running.
        val isServiceRunning = listeners != null && listeners.contains(cn.flattenToString())

        val fromNotification = intent.getBooleanExtra("fromNotification", false)
        if (!isServiceRunning) {
            val dialogBuilder = AlertDialog.Builder(this)
            dialogBuilder.setMessage(getString(R.string.notification_dialog_message))
            dialogBuilder.setPositiveButton(getString(R.string.notif_dialog_open_settings), DialogActionListener(4, this))
            dialogBuilder.setNegativeButton(getString(R.string.cancel), DialogDismissListener(15))
            // The dialog can be closed only through its buttons. The check runs on every resume,
            // so returning from settings without granting access shows it again.
            dialogBuilder.setCancelable(false)
            val dialog = dialogBuilder.create()

            dialog.setOnShowListener(NotificationDialogShowListener(dialog, this, 1))
            dialog.show()


        }
    }


    fun setupHeader() {

        val headerText = findViewById<TextView>(R.id.customBarTitle)
        headerText.setOnClickListener( FilterActionClickListener(this, 5) )

    }

    @SuppressLint("NotifyDataSetChanged")
    fun updateEmptyState() {
        val emptyStateText: TextView = findViewById(R.id.emptyStateText)
        // An empty list shows the text and hides the list entirely.
        if (items.isEmpty()) {
            emptyStateText.visibility = View.VISIBLE
            recyclerView.visibility = View.GONE
        } else {
            emptyStateText.visibility = View.GONE
            recyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Although it is declared below onCreate, property initializers run during construction, so
     * the scope exists before onCreate launches on it.
     */
    val scope = CoroutineScope(Dispatchers.Main + Job())
    private var upJob: Job? = null

    @SuppressLint("NotifyDataSetChanged")
    fun applySortMode(mode: String) {
        sortButton.text = mode
        // Cancelling the previous job means that rapid sort changes leave only the latest redraw
        // pending.
        upJob?.cancel()
        upJob = scope.launch {
            adapter?.notifyDataSetChanged()
            updateEmptyState()
        }
    }

    companion object {
        const val defaultIndex = 0
    }

    val pending = ArrayList<AppNotification>()
    val gson = Gson()

    var loadJob: Job? = null

    @JvmField
    var removedNotification: AppNotification? = null
}
