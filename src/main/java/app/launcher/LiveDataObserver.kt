/*
 * Rebuilds the app picker's list whenever the observed app list changes. For kind 0, placeholders
 * come first outside dumbMode, then recent apps, then the rest. Each group is sorted by lowercase
 * label. The result replaces allApps, the search filter reruns, and either the list or the status
 * text is shown.
 */
package app.launcher

import android.view.View
import androidx.lifecycle.Observer
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class LiveDataObserver(
    private val kind: Int,
    private val source: Any,
) : Observer<Any?> {

    override fun onChanged(o: Any?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val apps = o as List<AppInfo>
                (source as SelectAppDrawerActivity).run {
                    val selectedApps = mutableListOf<AppInfo>()
                    // Placeholder entries for an empty slot and a web page
                    if (!dumbMode) {
                        selectedApps.add(AppInfo("(Set as empty)", "", false))
                        selectedApps.add(AppInfo("(Simple web page)", "WEB_PAGE_ACTION", false))
                    }

                    // Labels are compared in lowercase, so "alarm" (recent), "Zoom" (recent) and
                    // "Maps" give alarm, Zoom, Maps.
                    val recentApps = apps.filter { it.isRecent }
                    val recentAppsSorted = recentApps.sortedBy { it.label.lowercase() }
                    val notRecentApps = apps.filter { !it.isRecent }
                    val notRecentAppsSorted = notRecentApps.sortedBy { it.label.lowercase() }

                    selectedApps.addAll(recentAppsSorted)
                    selectedApps.addAll(notRecentAppsSorted)
                    // allApps is refilled in place, and filterApps then runs on the new contents
                    // with the query already typed.
                    allApps.clear()
                    allApps.addAll(selectedApps)
                    // Re-apply the current search filter
                    val currentQuery = searchView.query.toString()
                    filterApps(currentQuery)

                    // Show or hide the recycler view based on the availability of apps
                    if (selectedApps.isEmpty()) {
                        // Emptiness is judged on the full list, not the filtered one. Outside
                        // dumbMode the two placeholders always keep it non-empty.
                        statusText.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        statusText.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
            }
        }
    }
}
