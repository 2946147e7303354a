package app.launcher

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

/**
 * Hides the keyboard as soon as the user starts dragging the app drawer's list, so the keyboard
 * opened for the search field does not cover the rows being scrolled.
 */
internal class KeyboardHidingScrollListener(
    private val view: View,
    private val activity: AppListActivity
) : RecyclerView.OnScrollListener() {

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
            val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            imm.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
