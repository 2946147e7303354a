package callbacks

import app.launcher.AppInfo
import app.notification.NotificationAppsFragment
import app.notification.SelectNotificationFilterFragment

/**
 * A notification filter page's row callback: the tapped app and whether it is now filtered go to
 * the activity-wide AppsViewModel, which moves the app to the other list. kind 1 serves the
 * filtered apps page (NotificationAppsFragment), kind 2 the page of apps that still notify
 * (SelectNotificationFilterFragment).
 */
class AppSelectionCallback(private val kind: Int, private val target: Any) : (AppInfo, Boolean) -> Unit {

    override fun invoke(app: AppInfo, shouldBeFiltered: Boolean) {
        when (kind) {
            1 -> (target as NotificationAppsFragment).viewModel.updateFilter(app, shouldBeFiltered)
            2 -> (target as SelectNotificationFilterFragment).viewModel.updateFilter(app, shouldBeFiltered)
        }
    }
}
