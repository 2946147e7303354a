package app.launcher

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Kind 0 is the app drawer's receiver for PACKAGE_REMOVED: an uninstalled app leaves the list at
 * once, by reloading it from the PackageManager. An update also sends PACKAGE_REMOVED, with
 * EXTRA_REPLACING set; the app stays installed then, so nothing is reloaded.
 */
class PackageRemovedReceiver(private val kind: Int) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_PACKAGE_REMOVED &&
            !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)
        ) {
            AppManager.loadAppsAsync(context.applicationContext)
        }
    }
}
