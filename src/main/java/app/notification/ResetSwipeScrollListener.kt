/*
 * When a drag starts on a list backed by NotificationAdapter, clears the adapter's selected row
 * and redraws it.
 */
package app.notification

import androidx.recyclerview.widget.RecyclerView

internal class ResetSwipeScrollListener : RecyclerView.OnScrollListener() {
    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            val adapter = recyclerView.getAdapter()
            val filterAdapter = adapter as? NotificationAdapter
            if (filterAdapter != null) {
                val position: Int = filterAdapter.selectedPosition
                // Nothing is redrawn when no row is selected.
                if (position != RecyclerView.NO_POSITION) {
                    filterAdapter.selectedPosition = RecyclerView.NO_POSITION
                    filterAdapter.notifyItemChanged(position)
                }
            }
        }
    }
}
