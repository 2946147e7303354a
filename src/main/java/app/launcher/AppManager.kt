/*
 * Holds the process-wide app list as LiveData and keeps it in appData.json in the app's files
 * directory. Full loads run through loadAppList on an IO coroutine scope, while publishSavedApps
 * can show the saved list first. Reads and writes of the file lock on this object, so a save and a
 * read never interleave. updateApp replaces one entry in the in-memory list, publishes it and
 * saves the whole list.
 */
package app.launcher

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import androidx.lifecycle.MutableLiveData
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object AppManager {
    /**
     * Each loadAppsAsync call starts an independent load in this scope, so two calls can overlap
     * and the last one to publish wins.
     */
    private val ioScope = CoroutineScope(Dispatchers.IO)
    @JvmField
    val appsLiveData = MutableLiveData<List<AppInfo>>()
    var receiver: PackageChangeReceiver? = null

    fun loadAppsAsync(context: Context) {
        ioScope.launch {
            loadAppList(context)
        }
    }

    /**
     * One receiver for the process, registered once on the application context: later calls change
     * nothing, so each install or removal reaches it once.
     */
    fun registerReceiver(context: ContextWrapper) {
        if (receiver != null) return
        receiver = PackageChangeReceiver()
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_PACKAGE_ADDED)
            addAction(Intent.ACTION_PACKAGE_REMOVED)
            // Package added and removed broadcasts carry a package: data URI, so a filter without
            // this scheme would match none of them.
            addDataScheme("package") // Important: Ensure this is added
        }
        context.applicationContext.registerReceiver(
            receiver,
            intentFilter,
            Context.RECEIVER_NOT_EXPORTED
        )
        Log.d("AppManager", "Receiver registered with filter")
    }

    fun publishSavedApps(context: Context) {
        val apps = readSavedApps(context).filter { it.packageName != "com.belvirio.dumbphonelauncher" }
        // Publish the saved apps only if there are any
        if (apps.isNotEmpty()) {
            // postValue can be called from any thread; observers receive the list later on the
            // main thread.
            appsLiveData.postValue(apps)
            Log.d("AppManager", "Loaded apps from JSON")
        } else {
            Log.d("AppManager", "JSON data empty, need to load from PackageManager or handle accordingly")
        }
    }

    fun readSavedApps(context: Context): List<AppInfo> {
        synchronized(this) {
            val jsonFile = File(context.filesDir, "appData.json")
            if (!jsonFile.exists()) return emptyList()

            return try {
                val json = jsonFile.readText()
                // Gson needs the full generic list type here, because a plain class literal would
                // lose the AppInfo element type to erasure.
                val type = AppInfoListType().type
                Gson().fromJson(json, type)
            } catch (e: JsonSyntaxException) {
                Log.e("AppManager", "JSON format error, recovering...", e)
                // An unparsable file is copied aside, over any earlier backup, and an empty list is
                // returned, so callers see it as having no saved state.
                jsonFile.copyTo(File(jsonFile.parent, "appData_backup.json"), overwrite = true)
                emptyList()
            }
        }
    }

    fun saveApps(context: Context, appInfoList: List<AppInfo>) {
        synchronized(this) {
            try {
                val json = Gson().toJson(appInfoList)
                // The JSON is written to a temporary file and then renamed over appData.json, so a
                // failure mid-write does not leave a truncated data file.
                context.openFileOutput("appData_temp.json", Context.MODE_PRIVATE).use {
                    it.write(json.toByteArray())
                }
                val tempFile = File(context.filesDir, "appData_temp.json")
                val finalFile = File(context.filesDir, "appData.json")
                // If the rename fails, appData.json keeps its earlier contents and the temp file
                // stays until the next save overwrites it.
                if (tempFile.renameTo(finalFile)) {
                    Log.d("AppManager", "App info list successfully saved.")
                } else {
                    Log.e("AppManager", "Failed to rename temp file to final file.")
                }
            } catch (e: IOException) {
                Log.e("AppManager", "Failed to write JSON file", e)
            }
        }
    }

    fun updateApp(context: Context, updatedApp: AppInfo) {
        // This works from the in-memory list, not the file, so if nothing has been published yet
        // the list is empty and the update is dropped.
        val apps = appsLiveData.value?.toMutableList() ?: mutableListOf()
        val index = apps.indexOfFirst { it.packageName == updatedApp.packageName }
        // An app that is not already in the list is ignored, not appended.
        if (index != -1) {
            apps[index] = updatedApp
            appsLiveData.postValue(apps)
            saveApps(context, apps) // Save the updated list to JSON
        }
    }

}
