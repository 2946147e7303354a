/*
 * Handles taps on the main screen through a GestureDetector. A double tap locks the device when
 * the DoubleTapToLockEnabled preference is on, or asks for device admin rights first if they are
 * not granted. A confirmed single tap shows a double-tap hint while the activity reports that
 * locking is possible.
 */
package app.ui

import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.view.GestureDetector
import android.view.MotionEvent
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity

class MainGestureListener(
    private val activity: MainActivity,
    private val preferences: SharedPreferences
) : GestureDetector.SimpleOnGestureListener() {
    /**
     * Returning true for the down event is required; if it returned false, GestureDetector would
     * not go on to report the taps below.
     */
    override fun onDown(e: MotionEvent): Boolean {
        return true
    }

    override fun onDoubleTap(e: MotionEvent): Boolean {
        // The preference defaults to false, so double tap does nothing until the user turns it on.
        val doubleTapToLock = preferences.getBoolean("DoubleTapToLockEnabled", false)
        if (!doubleTapToLock) // Fallback to default behavior if disabled
            return super.onDoubleTap(e)

        // Double tap locks the device if admin is active, otherwise asks for admin rights
        val devicePolicyManager = activity.devicePolicyManager
        val deviceAdmin = activity.deviceAdmin
        // lockNow only works while this app's admin component is active, so the check comes first.
        if (devicePolicyManager.isAdminActive(deviceAdmin)) {
            devicePolicyManager.lockNow()
        } else {
            // The system admin prompt shows the explanation text, and its result comes back to the
            // activity under request code 22.
            val request = Intent("android.app.action.ADD_DEVICE_ADMIN")
            request.putExtra("android.app.extra.DEVICE_ADMIN", deviceAdmin)
            request.putExtra("android.app.extra.ADD_EXPLANATION", activity.getString(R.string.long_press_to_lock_hint))
            activity.startActivityForResult(request, 22)

        }
        return true
    }

    /**
     * This fires only once the double-tap timeout has passed without a second tap, so a double tap
     * never shows the hint as well.
     */
    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        
        if (activity.canLock()) {
            activity.hideOverlay()

            val doubleTapMessage = activity.getString(R.string.double_tap_to_lock_hint)
            activity.showHint = true
            activity.hintMessage = doubleTapMessage
            activity.invalidate()
            Handler(Looper.getMainLooper()).postDelayed(MainActivityDelayRunnable(activity, 3), 5000)
        }
        
        return true
    }
}
