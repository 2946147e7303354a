package app.launcher

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.notification.NotificationAdapter
import app.notification.NotificationViewHolder

/**
 * kind selects the action; 7 takes a NotificationViewHolder and its NotificationAdapter.
 */
class NotificationRowClickListener(
    private val kind: Int,
    private val holder: Any,
    private val payload: Any
) : View.OnClickListener {

    override fun onClick(view: View?) {
        when (kind) {
            7 -> {
                // Tapping a notification row opens its actions; tapping the open row closes it
                // again. Only one row is open at a time, so the row that was open is redrawn too.
                val row = holder as NotificationViewHolder
                val adapter = payload as NotificationAdapter
                val position = row.bindingAdapterPosition
                if (position == RecyclerView.NO_POSITION) {
                    return
                }
                val previous = adapter.selectedPosition
                adapter.selectedPosition = if (previous == position) RecyclerView.NO_POSITION else position
                if (previous != RecyclerView.NO_POSITION && previous != position) {
                    adapter.notifyItemChanged(previous)
                }
                adapter.notifyItemChanged(position)
            }
        }
    }
}
