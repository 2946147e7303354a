/*
 * Filters an app list on every change of the search text. Submitting returns false, so the search
 * view's default handling runs.
 */
package app.launcher

import android.widget.SearchView
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.notification.SelectNotificationFilterActivity

internal class SearchQueryListener(
    private val target: BaseThemedActivity,
    private val kind: Int
) : SearchView.OnQueryTextListener {

    override fun onQueryTextSubmit(s: String?) = false

    override fun onQueryTextChange(s: String?): Boolean = when (kind) {
        0 -> {
            val drawerFlag = SelectAppDrawerActivity.DEFAULT_FLAG
            (target as SelectAppDrawerActivity).filterApps(s)
            true
        }
        else -> {
            // Labels match case-insensitively, and excluded packages are always dropped. A null
            // query keeps every app that is not excluded, and if no apps are loaded yet both lists
            // are posted as null.
            val vm = (target as SelectNotificationFilterActivity).viewModel
            val excluded = vm.excludedPackages
            val raw = AppManager.appsLiveData.value
            val searched = if (s != null && raw != null) {
                raw.filter { it.label.contains(s, ignoreCase = true) && it.packageName !in excluded }
            } else {
                raw?.filter { it.packageName !in excluded }
            }
            // The results are split into filtered and unfiltered lists; postValue hands them to
            // observers on the main thread.
            vm._filteredApps.postValue(searched?.filter { it.isFiltered })
            vm._unfilteredApps.postValue(searched?.filter { !it.isFiltered })
            true
        }
    }
}
