package app.ui

import com.belvirio.dumbphonelauncher.menu.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivityBackgroundTask(private val activity: MainActivity) {
    suspend fun run() {
        val mainActivityFlag = MainActivity.mainActivityFlag

        // The caller suspends until CacheClearTask finishes on the IO dispatcher, so its own
        // thread is not blocked.
        withContext(Dispatchers.IO) {
            CacheClearTask(activity).run()
        }
    }
}
