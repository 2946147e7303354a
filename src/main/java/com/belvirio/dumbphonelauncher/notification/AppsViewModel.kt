package com.belvirio.dumbphonelauncher.notification

import app.launcher.AppInfo
import app.launcher.AppManager

import android.app.Application
import android.content.Context
import android.util.Log

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class AppsViewModel(application: Application) : AndroidViewModel(application) {

    private val repository = AppManager
    val excludedPackages = setOf("com.belvirio.dumbphonelauncher", "com.android.settings")

    private val sharedPreferences = application.getSharedPreferences("AppFilters", Context.MODE_PRIVATE)

    val _filteredApps = MutableLiveData<List<AppInfo>>()
    val filteredApps: LiveData<List<AppInfo>> = _filteredApps

    val _unfilteredApps = MutableLiveData<List<AppInfo>>()
    val unfilteredApps: LiveData<List<AppInfo>> = _unfilteredApps

    /**
     * Sorting before splitting keeps both lists in label order; postValue lets the repository
     * emit from any thread.
     */
    private val appsObserver = Observer<List<AppInfo>> { allApps ->
        val sortedApps = allApps.sortedBy { it.label }

        val unfiltered = sortedApps.filter { !it.isFiltered }
        val filtered = sortedApps.filter { it.isFiltered }

        _unfilteredApps.postValue(unfiltered)
        _filteredApps.postValue(filtered)
    }

    /**
     * observeForever has no lifecycle owner, so onCleared must remove this observer.
     */
    init {
        // Observe changes in the repository
        repository.appsLiveData.observeForever(appsObserver)
    }

    /**
     * Local lists change at once; the moved app is appended at the end, out of name order, until
     * the observer next rebuilds both lists.
     */
    fun updateFilter(appInfo: AppInfo, shouldBeFiltered: Boolean) {
        Log.d("ViewModel", "Updating filter for ${appInfo.packageName}: shouldBeFiltered=${shouldBeFiltered}")

        // Update the appInfo's filtered state
        val updatedApp = appInfo.copy(isFiltered = shouldBeFiltered)

        // Update local lists immediately for LiveData
        val currentFiltered = _filteredApps.value.orEmpty().toMutableList()
        val currentUnfiltered = _unfilteredApps.value.orEmpty().toMutableList()

        if (shouldBeFiltered) {
            currentUnfiltered.remove(appInfo)  // Remove from unfiltered
            currentFiltered.add(updatedApp)    // Add to filtered
        } else {
            currentFiltered.remove(appInfo)    // Remove from filtered
            currentUnfiltered.add(updatedApp)  // Add to unfiltered
        }

        // Post the updated lists back to the UI
        _filteredApps.postValue(currentFiltered)
        _unfilteredApps.postValue(currentUnfiltered)

        // Update the repository
        repository.updateApp(getApplication<Application>().applicationContext, updatedApp)
    }

    override fun onCleared() {
        super.onCleared()
        // Remove observer to avoid memory leaks
        repository.appsLiveData.removeObserver(appsObserver)
    }
}
