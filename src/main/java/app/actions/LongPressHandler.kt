package app.actions

import app.launcher.AppInfo
import app.launcher.AppInfoClickListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Kind 8 is the slot picker's long press on an app: a dialog offers to pick the app under a name
 * of the user's own (AppInfoClickListener kind 0) or to uninstall it (kind 1). The placeholder
 * rows (empty slot, web page) are no apps and offer nothing.
 */
class LongPressHandler(private val kind: Int, private val target: Any) : (AppInfo) -> Unit {

    override fun invoke(app: AppInfo) {
        val activity = target as SelectAppDrawerActivity
        if (app.packageName.isEmpty() || app.packageName == "WEB_PAGE_ACTION") return
        MaterialAlertDialogBuilder(activity)
            .setMessage(activity.getString(R.string.app_options_prompt, app.label))
            .setPositiveButton(activity.getString(R.string.rename), AppInfoClickListener(activity, app, 0))
            .setNegativeButton(activity.getString(R.string.uninstall), AppInfoClickListener(activity, app, 1))
            .setCancelable(true)
            .create()
            .show()
    }
}
