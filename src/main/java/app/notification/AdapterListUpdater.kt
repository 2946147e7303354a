/*
 * Replaces the adapter's rows with each list it receives, then sorts and redraws them.
 */
package app.notification

import app.launcher.AppInfo

class AdapterListUpdater(
    private val adapter: AppListAdapter,
    private val kind: Int
) : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {
        @Suppress("UNCHECKED_CAST")
        val list = p1 as List<AppInfo>
        val display = list

        // Takes a fresh copy, so the in-place sort never reorders the caller's list.
        adapter.items = ArrayList(display)
        adapter.sortItems()

        return Unit
    }
}
