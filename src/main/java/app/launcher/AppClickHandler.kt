package app.launcher

import android.app.AlertDialog
import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity

/**
 * Row actions of the app drawer. Kind 0 (tap) opens the app. Any other kind (long press) asks
 * whether to uninstall it; OK goes through DialogButtonListener kind 0, whose result (request 444)
 * reloads the list.
 */
internal class AppClickHandler(
    private val activity: AppListActivity,
    private val kind: Int
) : (AppInfo) -> Unit {

    override fun invoke(app: AppInfo) {
        when (kind) {
            0 -> {
                // Null when the app was removed since the list was loaded or has no launcher
                // activity. The list is then reloaded so the entry goes away.
                val launchIntent = activity.packageManager.getLaunchIntentForPackage(app.packageName)
                if (launchIntent != null) {
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    Log.d("AppListActivity", "Launching ${app.packageName}")
                    activity.startActivity(launchIntent)
                } else {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.app_name_not_found),
                        Toast.LENGTH_SHORT
                    ).show()
                    AppManager.loadAppsAsync(activity.applicationContext)
                }
            }
            else -> {
                val dialog = AlertDialog.Builder(activity)
                    .setMessage(activity.getString(R.string.uninstall_app_prompt, app.label))
                    .setPositiveButton(activity.getString(R.string.uninstall), DialogButtonListener(0, activity, app))
                    .setNegativeButton(activity.getString(R.string.cancel), DialogDismissListener(0))
                    .setCancelable(true)
                    .create()
                dialog.setOnShowListener(StatusBarDialogListener(dialog, activity, 0))
                dialog.show()
            }
        }
    }
}
