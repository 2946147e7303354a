/*
 * Handles clicks on the notification filter screen, with the mode given at construction choosing
 * what a click does. Modes 5 and 0 work as a pair: clearing moves every item into the activity's
 * pending list and starts a countdown job, and the header is then rebound to mode 0, which cancels
 * that job and restores the items. Other modes sort the list, show an info dialog, open the app
 * selection screen, leave the screen, or re-add the last removed notification. All modes act
 * directly on the activity's shared lists, adapter and header view.
 */
package app.notification

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import sorting.SortComparator

// Click handler for the filter screen's buttons, selected by mode
internal class FilterActionClickListener( val activity: NotificationFilterActivity, val mode: Int) : View.OnClickListener {
    /**
     * mode picks the action: 0 undo clear, 1 toggle sort, 2 info dialog, 3 open selection screen,
     * 4 leave, 5 clear with undo window, others re-add removedNotification.
     */
    override fun onClick(view: View) {
        when (mode) {
            0 -> {
                // Cancelling first stops the clear countdown from mode 5 before it reaches the
                // step that wipes the stored preferences, so the restored items stay saved.
                activity.loadJob?.cancel()
                val pendingItems: MutableList<AppNotification>? = activity.pending
                val items: MutableList<AppNotification> = activity.items
                (items as MutableList<AppNotification?>).addAll((pendingItems as MutableList<AppNotification?>))

                activity.adapter.notifyDataSetChanged()
                val headerText: TextView = activity.findViewById<TextView>(R.id.customBarTitle)
                headerText.text = "Clear All"
                // The pending list is not emptied here; mode 5 clears it before refilling, so the
                // stale copy never gets merged twice.
                activity.setupHeader()
            }

            1 -> {
                val ascendingSort = activity.active
                val listToSort = activity.items

                // When active is true the list is sorted with comparator 12 and the header reads
                // the descending text; the flag is then flipped, so the next click uses comparator
                // 13 and the ascending text.
                if (ascendingSort) {
                    // Lists of zero or one item are left as they are.
                    if (listToSort.size > 1) {
                        Collections.sort(
                            listToSort,
                            SortComparator<Any?>(12)
                        )
                    }
                    val descendingText = activity.getString(R.string.sort_descending)
                    activity.applySortMode(descendingText)
                } else {
                    if (listToSort.size > 1) {
                        Collections.sort(
                            listToSort,
                            SortComparator<Any?>(13)
                        )
                    }
                    val ascendingText = activity.getString(R.string.sort_ascending)
                    activity.applySortMode(ascendingText)
                }

                activity.active = !activity.active // Toggle state

                activity.recyclerView.adapter?.notifyDataSetChanged()
            }

            2 -> {
                val builder = AlertDialog.Builder(activity)
                builder.setMessage(
                    activity.getString(R.string.notification_selection_info)
                )
                    .setCancelable(true)
                val infoDialog = builder.create()
                infoDialog.setOnShowListener(
                    NotificationDialogShowListener(
                        infoDialog, activity, 2
                    )
                )
                infoDialog.show()
            }

            3 -> {
                val intent =
                    Intent(activity, SelectNotificationFilterActivity::class.java)
                activity.startActivity(intent)
                // Zero for both animations turns off the screen transition.
                activity.overridePendingTransition(0, 0)
            }

            4 -> {
                // The extra decides the destination: true opens MainActivity, and false or missing
                // opens AppListActivity.
                val fromNotification = activity.intent.getBooleanExtra("fromNotification", false)
                if (fromNotification) {
                    // User came from notification, go to MainActivity
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                } else {
                    // Normal flow, go back to AppListActivity
                    activity.startActivity(Intent(activity, AppListActivity::class.java))
                }
                activity.overridePendingTransition(0, 0)
            }

            5 -> {
                val pendingItems: MutableList<AppNotification>? = activity.pending
                val items: MutableList<AppNotification> = activity.items
                // The pending list must be non-null here, or this throws. It is refilled with a
                // copy of the current items so that mode 0 can put them back.
                pendingItems!!.clear()
                pendingItems.addAll(items!!)
                // Only the in-memory list is emptied at this point; stored notifications survive
                // until the countdown finishes.
                items.clear()

                activity.adapter.notifyDataSetChanged()
                val headerText: TextView = activity.findViewById<TextView>(R.id.customBarTitle)
                headerText.text = activity.getString(R.string.undo)

                // Any earlier countdown is cancelled, so only one clear can be in flight.
                activity.loadJob?.cancel()
                activity.loadJob = activity.scope.launch {
                    // Count down from 4 to 0, one step per second, before the list is cleared for good
                    var i = 4
                    // i takes the values 4, 3, 2, 1 and 0, so five one-second steps pass, about
                    // five seconds, before the preferences are cleared.
                    while (i >= 0) {
                        delay(1000)
                        withContext(Dispatchers.Main,
                           ShowUndoCountdownCoroutine(activity, i, null) as suspend CoroutineScope.() -> Any?
                        )
                        i--
                    }

                    activity.getSharedPreferences(
                        "FilteredNotifications",
                        Context.MODE_PRIVATE
                    )
                        .edit {
                            // Removes every key in the file, including all saved notification
                            // entries.
                            clear()
                        }


                    headerText.text = activity.getString(R.string.clear_all)
                    activity.setupHeader()
                    Toast.makeText(
                        activity.getApplicationContext(), activity.getString(R.string.notification_list_cleared), Toast.LENGTH_SHORT
                    ).show()

                    activity.updateEmptyState()
                }

                val clearAllBtn: TextView = activity.findViewById<TextView>(R.id.customBarTitle)
                // Rebinds the header right after launching the job, so tapping it during the
                // countdown runs mode 0 (undo).
                clearAllBtn.setOnClickListener(FilterActionClickListener(activity,0))
            }


            else -> {
                val toAdd = activity.removedNotification
                if (toAdd != null) {
                    activity.items.add(toAdd)
                    // The restored item is appended and then sorted into place with comparator 14.
                    if (activity.items.size > 1) {
                        Collections.sort(
                           activity.items,
                            SortComparator<Any?>(14)
                        )
                    }
                    activity.adapter.notifyDataSetChanged()

                    // Save to SharedPreferences
                    NotificationStorage.saveNotification(activity, toAdd)
                }

                // Cleared even when it was already null, so a second click cannot add the same
                // notification again.
                activity.removedNotification = null

                val updateHeaderButton: TextView = activity.findViewById<View?>(R.id.customBarTitle) as TextView
                updateHeaderButton.text = activity.getString(R.string.clear_all)
                activity.setupHeader()
            }
        }
    }
}
