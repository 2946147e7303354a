package callbacks

import android.view.View
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

/**
 * Kind 7 is the app drawer's post-search step, run 100 ms after the last keystroke
 * (AppListSearchQueryListener). Typing counts as the first interaction, like the first touch in
 * HoldTouchListener kind 0: it hides the first-launch overlay view. The filtered list is then
 * scrolled to its top, so the best match shows first.
 */
class SearchFollowUpRunnable(
    private val query: String?,
    private val view: View,
    private val activity: AppListActivity,
    private val kind: Int
) : Runnable {

    override fun run() {
        if (activity.isFinishing) return
        if (!query.isNullOrEmpty() && activity.firstLaunch) {
            view.visibility = View.GONE
            activity.firstLaunch = false
        }
        activity.recyclerView.scrollToPosition(0)
    }
}
