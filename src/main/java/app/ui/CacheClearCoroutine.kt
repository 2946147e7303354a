/*
 * Runs CacheClearTask, built for the given activity with a null second argument, as a suspending
 * block on the IO dispatcher and suspends the caller until it returns.
 */
package app.ui

import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class CacheClearCoroutine(private val activity: MainActivity) {
    suspend fun run() {
        @Suppress("UNCHECKED_CAST")
        withContext(Dispatchers.IO, CacheClearTask(activity, null) as suspend CoroutineScope.() -> Any?)
    }
}
