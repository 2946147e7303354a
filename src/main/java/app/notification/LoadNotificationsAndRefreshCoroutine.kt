/*
 * Rebuilds the filter screen's list from the saved notification entries. Reading and parsing run
 * on the IO dispatcher and yield a read-only list. That list then replaces the activity's items on
 * the UI thread, where the screen is refreshed and the header is rebound to the sort toggle.
 */
package app.notification

import android.content.Context
import android.util.Log
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import sorting.SortComparator

/**
 * Loads notification data from SharedPreferences and refreshes the list.
 */
suspend fun loadNotificationsAndRefresh(activity: NotificationFilterActivity) {
    // Load SharedPreferences on a background thread
    val loadedList = withContext(Dispatchers.IO) {
        val allEntries: MutableMap<String, *> =
            activity.getSharedPreferences(
                "FilteredNotifications",
                Context.MODE_PRIVATE
            ).getAll()
        val newItems: MutableList<AppNotification> = ArrayList()

        for ((key, value) in allEntries) {
            // Only keys with the prefix that NotificationStorage writes are read; other keys in
            // the file are ignored.
            if (key.startsWith("notification_")) {
                try {
                    val json = value.toString()
                    val n = activity.gson.fromJson(
                        json, AppNotification::class.java
                    )
                    Log.d("LoadData", "Loaded notification: " + n.title)
                    newItems.add(n)
                } catch (e: Exception) {
                    Log.e("LoadData", "Error parsing notification: " + value, e)
                }
            }
        }

        newItems.toList()
    }

    // Update the UI on the main thread
    activity.runOnUiThread {
        // Clearing pending drops any undo data left over from an earlier clear.
        activity.pending.clear()
        activity.items.clear()
        activity.items.addAll(loadedList)

        // Comparator 7 puts the freshly loaded items in order.
        if (activity.items.size > 1) {
            Collections.sort(
                activity.items,
                SortComparator<Any?>(7)
            )
        }

        activity.adapter.notifyDataSetChanged()

        // The header title acts as the sort button (mode 1) after a load.
        activity.findViewById<View?>(R.id.customBarTitle).setOnClickListener(
            FilterActionClickListener(activity, 1)
        )

        activity.setupHeader()
        activity.updateEmptyState()
    }
}
