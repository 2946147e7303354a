package app.launcher

import android.util.Log
import android.view.View
import androidx.lifecycle.LifecycleOwner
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
                    if (!selectDirectly) {
                        selectedApps.add(AppInfo("(Set as empty)", "", false))
                        selectedApps.add(AppInfo("(Simple web page)", "WEB_PAGE_ACTION", false))
                    }

                    val recentApps = apps.filter { it.isRecent }
                    val recentAppsSorted = recentApps.sortedBy { it.label.lowercase() }
                    val notRecentApps = apps.filter { !it.isRecent }
                    val notRecentAppsSorted = notRecentApps.sortedBy { it.label.lowercase() }

                    selectedApps.addAll(recentAppsSorted)
                    selectedApps.addAll(notRecentAppsSorted)
                    allApps.clear()
                    allApps.addAll(selectedApps)
                    // Re-apply the current search filter
                    val currentQuery = searchView.query.toString()
                    filterApps(currentQuery)

                    // Show or hide the recycler view based on the availability of apps
                    if (selectedApps.isEmpty()) {
                        loadingTextView.visibility = View.VISIBLE
                        recyclerView.visibility = View.GONE
                    } else {
                        loadingTextView.visibility = View.GONE
                        recyclerView.visibility = View.VISIBLE
                    }
                }
            }
            else -> {
                if ((o as LifecycleOwner?) != null) {
                    val fragment = source as androidx.fragment.app.l_2
                    if (fragment.i0) {
                        val view = fragment.D()
                        if (view.parent != null) {
                            throw IllegalStateException("DialogFragment can not be attached to a container view")
                        }
                        if (fragment.m0 != null) {
                            if (Log.isLoggable("FragmentManager", Log.DEBUG)) {
                                Log.d(
                                    "FragmentManager",
                                    "DialogFragment $this setting the content view on ${fragment.m0}"
                                )
                            }
                            fragment.m0.setContentView(view)
                        }
                    }
                }
            }
        }
    }
}
