/*
 * Hides the soft keyboard when the user starts dragging the list, but only while the search query
 * is empty.
 */
package app.notification

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

class KeyboardHideScrollListener (
    val activity: SelectNotificationFilterActivity,
    val mode: Int
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        // Only the start of a drag counts; settling and idle states leave the keyboard alone.
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            val input = activity.binding.searchView.query
            if (input.length == 0) {
                // Hide keyboard
                val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val view = activity.currentFocus
                // hideSoftInputFromWindow needs a window token, so with no focused view nothing is
                // hidden.
                if (view != null) {
                    imm.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }
    }
}
