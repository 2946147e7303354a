/*
 * Lists stored notifications in a RecyclerView, with at most one row expanded at a time and rows
 * that can be removed. Binding fills four text fields, shows the timestamp as relative text and
 * colors a row by whether it was opened. selectedPosition marks the expanded row and is kept in
 * step when rows above it are removed. Removing a row also deletes its saved entry from shared
 * preferences, turns the activity's bar title into an undo button and restarts a countdown job on
 * the activity's scope.
 */
package app.notification

import android.content.Context.MODE_PRIVATE
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch

class NotificationAdapter(
    val activity: NotificationFilterActivity,
    val notifications: MutableList<AppNotification>,
    val enabled: Boolean
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Index of the expanded row, or -1 when no row is expanded.
     */
    var selectedPosition = -1

    override fun getItemCount(): Int = notifications.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as NotificationViewHolder
        val notification = notifications[position]
        holder.primaryText.text = notification.appName
        holder.secondaryText.text = notification.title
        holder.tertiaryText.text = notification.text
        val adapter = holder.adapter
        // The timestamp must be an ISO-8601 instant string, since getReadableTime parses it with
        // Instant.parse.
        holder.quaternaryText.text = adapter.getReadableTime(notification.timestamp)

        val isClicked = position == adapter.selectedPosition

        // The expanded row hides its main content and shows the expand layout, and every other row
        // gets the reverse, so recycled views are reset on each bind.
        holder.contentLayout.alpha = if (isClicked) 0f else 1f
        holder.expandLayout.visibility = if (isClicked) View.VISIBLE else View.GONE

        val themedActivity: BaseThemedActivity? = adapter.activity
        val theme = themedActivity?.resolveThemeColor(R.attr.primaryColor)
        // Opened notifications use the secondary color and the rest use the primary color; if the
        // needed color can't be resolved, the text keeps whatever color the recycled view had.
        if (notification.isOpened) {
            val disabled = themedActivity?.resolveThemeColor(R.attr.secondaryColor)
            if (disabled != null) {
                holder.primaryText.setTextColor(disabled)
                holder.secondaryText.setTextColor(disabled)
                holder.tertiaryText.setTextColor(disabled)
                holder.quaternaryText.setTextColor(disabled)
            }
        }
        else if(theme != null){
            holder.primaryText.setTextColor(theme)
            holder.secondaryText.setTextColor(theme)
            holder.tertiaryText.setTextColor(theme)
            holder.quaternaryText.setTextColor(theme)
        }

        holder.primaryButton.setOnClickListener(ItemClickListener(position, 0, holder))
        holder.secondaryButton.setOnClickListener(ItemClickListener(position, 1, adapter))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity)
            .inflate(R.layout.holder_notification, parent, false)
        return NotificationViewHolder(this, view)
    }

    /**
     * Converts the instant to local time, then picks a label by elapsed time: under a minute,
     * minutes, hours on the same calendar day, yesterday, then several days ago. For example, 90
     * minutes ago on the same day gives seconds 5400, minutes 90 and hours 1, so the result is "1
     * hour ago" plus the clock time.
     */
    fun getReadableTime(timestamp: String): String {
        val time = Instant.parse(timestamp).atZone(ZoneId.systemDefault()).toLocalDateTime()
        val now = LocalDateTime.now()
        // A timestamp in the epoch year carries no real time, so nothing is shown
        if (time.year == 1970) {
            return ""
        }
        // A time after now gives a negative count, which falls into the "Just now" branch.
        val seconds = ChronoUnit.SECONDS.between(time, now)
        val unit = TimeUnit.SECONDS
        val minutes = unit.toMinutes(seconds)
        val hours = unit.toHours(seconds)
        val days = ChronoUnit.DAYS.between(time.toLocalDate(), now.toLocalDate())
        return if (seconds < 60L) {
            "Just now    " + time.format(DateTimeFormatter.ofPattern("HH:mm"))
        } else if (minutes < 60L) {
            minutes.toString() + " " + (if (minutes == 1L) "minute" else "minutes") + " ago    " +
                time.format(DateTimeFormatter.ofPattern("HH:mm"))
        } else if (hours < 24L && days == 0L) {
            hours.toString() + " " + (if (hours == 1L) "hour" else "hours") + " ago    " +
                time.format(DateTimeFormatter.ofPattern("HH:mm"))
        } else if (days == 1L) {
            "Yesterday    " + time.format(DateTimeFormatter.ofPattern("MMM d, HH:mm"))
        } else if (days > 1L) {
            // Older entries show the day count plus month and day, without the clock time.
            days.toString() + " " + (if (days == 1L) "day" else "days") + " ago    " +
                time.format(DateTimeFormatter.ofPattern("MMM d"))
        } else {
            time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"))
        }
    }

    /**
     * Adjusts selectedPosition before removing. Removing the expanded row clears it, and removing
     * a row above it shifts it down by one; for example, with row 5 expanded, removing row 2 makes
     * it 4.
     */
    fun removeNotification(position: Int) {
        val pos = position
        val item = notifications[pos]

        if (selectedPosition == pos){
            selectedPosition = -1
        } else if (selectedPosition > pos) {
            selectedPosition--
        }

        notifications.removeAt(pos)
        // Tell the observers that one row was removed and the rows after it moved
        notifyItemRangeRemoved(pos, 1)
        // Rebinds every row from pos to the end, so their click listeners capture the new
        // positions.
        notifyItemRangeChanged(pos, notifications.size - pos)

        val gson = NotificationStorage.gson
        val prefs = activity.getSharedPreferences("FilteredNotifications", MODE_PRIVATE)
        val editor = prefs.edit()
        // The saved entry is keyed by "notification_" plus the id in the FilteredNotifications
        // preferences; apply writes it asynchronously.
        editor.remove("notification_" + item.id)
        editor.apply()

        // The removed item is stored on the activity, and the bar title becomes an undo button
        // whose click goes to FilterActionClickListener with mode 6.
        activity?.removedNotification = item
        val clearButton = activity?.findViewById<View?>(R.id.customBarTitle) as TextView
        clearButton.text = activity?.getString(R.string.undo)
        clearButton.setOnClickListener(FilterActionClickListener(activity, 6))

        // Cancels the previous countdown job before launching a new one on the activity's scope
        // for the same button.
        activity?.loadJob?.cancel()
        activity?.loadJob = activity?.scope?.launch { clearCountdownText(activity, clearButton) }
    }


}
