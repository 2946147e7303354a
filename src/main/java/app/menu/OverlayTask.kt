/*
 * Runnable that does one of four jobs on an OverlayService, chosen by kind. With kind 0, and when
 * an app name is given, it opens the home screen, removes the service's overlay view and stops the
 * service. Kind 0 then removes the black overlay view whether or not a name was given. Kinds 1 and
 * 2 show a long "time is out" toast for the app, and any other kind shows a short "less than a
 * minute left" toast.
 */
package app.menu

import android.content.Intent
import android.util.Log
import android.widget.Toast
import com.belvirio.dumbphonelauncher.other.OverlayService

class OverlayTask(val service: OverlayService, val appName: String?, val kind: Int) : Runnable {

    /**
     * Takes the arguments in the other order and fixes kind at 0.
     */
    constructor( appName: String?,service: OverlayService):this(service,appName,0)
    override fun run() {
        when(kind) {

        0 -> {
            if (appName != null ) {
                val homeIntent = Intent(Intent.ACTION_MAIN).apply {
                    addCategory(Intent.CATEGORY_HOME)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                service.startActivity(homeIntent)
                Log.d("closeAppDirectly", "Closing app directly")
                if (service.overlayView != null) {
                    service.windowManager?.removeView(service.overlayView)
                    // Clearing the field after removal keeps a later run from removing the same
                    // view twice.
                    service.overlayView = null
                }
                service.stopSelf()

                Log.d("showBlackOverlay", "Handling overlay for package $appName")
            }
            // This check runs even when appName is null, so the black overlay is cleared in every
            // kind 0 run.
            if (service.blackOverlayView != null) {
                service.windowManager?.removeView(service.blackOverlayView)
                service.blackOverlayView = null
            }
        }
        1 -> {

            Toast.makeText(
                service.applicationContext,
                "Time is out for $appName",
                Toast.LENGTH_LONG
            ).show()

        }
        2 -> {


            Toast.makeText(
                service.applicationContext,
                "Time is out for $appName.",
                Toast.LENGTH_LONG
            ).show()


        }
        else -> {

            Toast.makeText(
                service.applicationContext,
                "Less than a minute left for $appName.",
                Toast.LENGTH_SHORT
            ).show()


        }
    }
    }

}
