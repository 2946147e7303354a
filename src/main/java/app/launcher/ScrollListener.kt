/*
 * Hides the soft keyboard as soon as the user starts dragging the app list in
 * SelectAppDrawerActivity. Only kind 0 acts; other kinds ignore scroll state changes.
 */
package app.launcher

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class ScrollListener(kind: Int, private val target: Any) : RecyclerView.OnScrollListener() {
    private val kind: Int

    init {
        this.kind = kind
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        when (kind) {
            0 -> {
                // Hide keyboard when scrolling recycler view.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    (target as SelectAppDrawerActivity).run {
                        // This is reached only when a drag begins, so settling and idle states
                        // leave the keyboard alone.
                        val inputMethodManager =
                            getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                        // When no view has focus, a new View made here supplies the window token
                        // instead.
                        inputMethodManager.hideSoftInputFromWindow(
                            (currentFocus ?: View(this)).windowToken, 0
                        )
                    }
                }
            }
            else -> {}
        }
    }
}
