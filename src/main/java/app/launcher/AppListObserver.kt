package app.launcher

import androidx.lifecycle.Observer
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.applisting.AppListActivity.Companion.filterApps
import com.belvirio.dumbphonelauncher.applisting.AppListActivity.Companion.setLoading

/**
 * Fills the app drawer from AppManager.appsLiveData, as LiveDataObserver kind 0 does for the slot
 * picker: recently installed apps first, then the rest, each in label order. Kind 0 observes the
 * saved list published in onCreate, kind 1 the fresh load started in onStart; both act the same.
 */
internal class AppListObserver(
    private val activity: AppListActivity,
    private val kind: Int
) : Observer<List<AppInfo>> {

    override fun onChanged(value: List<AppInfo>) {
        activity.run {
            val recentApps = value.filter { it.isRecent }.sortedBy { it.label.lowercase() }
            val otherApps = value.filter { !it.isRecent }.sortedBy { it.label.lowercase() }
            allApps.clear()
            allApps.addAll(recentApps)
            allApps.addAll(otherApps)
            // The current search text is applied again, so a reload keeps the shown matches.
            filterApps(searchView.query.toString())
            // The loading text stays up while there is nothing to show.
            setLoading(allApps.isEmpty())
        }
    }
}
