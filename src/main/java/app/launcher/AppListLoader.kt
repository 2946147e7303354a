/*
 * Builds the list of launchable installed apps, excluding the launcher's own package. For each
 * package it carries over the saved selection, filter and decision flags and marks apps installed
 * within the last day. It then publishes the list to AppManager.appsLiveData on the main thread,
 * without writing it back to disk.
 */
package app.launcher

import android.content.Context
import android.content.pm.PackageManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadAppList(context: Context) {
    val pm = context.packageManager
    val pinfo = pm.getInstalledApplications(PackageManager.GET_META_DATA)
    // Saved entries are keyed by package name, so a duplicate package keeps its last entry, and a
    // saved app that is no longer installed is dropped.
    val savedApps = AppManager.readSavedApps(context).filter { it.packageName != "com.belvirio.dumbphonelauncher" }
    val savedMap = LinkedHashMap<String, AppInfo>().apply {
        savedApps.forEach { put(it.packageName, it) }
    }
    val appInfoList = mutableListOf<AppInfo>()
    pinfo.forEach { app ->
        if (app.packageName != "com.belvirio.dumbphonelauncher" && pm.getLaunchIntentForPackage(app.packageName) != null) {
            val appName = pm.getApplicationLabel(app).toString()
            val isNewlyInstalled = try {
                val packageInfo = pm.getPackageInfo(app.packageName, 0)
                val firstInstallTime = packageInfo.firstInstallTime
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, so an app installed 23 hours ago counts as
                // new and one installed 25 hours ago does not.
                System.currentTimeMillis() - firstInstallTime < 24 * 60 * 60 * 1000
            } catch (e: PackageManager.NameNotFoundException) {
                false
            }
            val existingApp = savedMap[app.packageName]
            appInfoList.add(
                AppInfo(
                    appName,
                    app.packageName,
                    isNewlyInstalled,
                    existingApp?.isSelected == true,
                    existingApp?.isFiltered == true,
                    existingApp?.isDecided == true
                )
            )
        }
    }
    // Setting value must happen on the main thread, so the work switches threads here; observers
    // then get the list directly rather than through a posted update.
    withContext(Dispatchers.Main) {
        AppManager.appsLiveData.value = appInfoList
    }
}
