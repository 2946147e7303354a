/*
 * Handles button presses in dialogs shown by ThemesActivity. Mode 0 sets the lock-screen wallpaper
 * to plain black, reports the outcome in a toast, then dismisses and hands control back through
 * returnToMainWithTimer. Mode 1 only dismisses and returns. Any other mode opens the purchase
 * options screen and finishes the themes activity.
 */
package app.ui

import android.app.WallpaperManager
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import java.io.IOException

class ThemesDialogClickListener(private val activity: ThemesActivity, private val mode: Int) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface?, which: Int) {
        when(mode) {
            0 -> {
                val wallpaperManager = WallpaperManager.getInstance(activity.applicationContext)
                // A 1×1 bitmap filled with opaque black (alpha 0xFF) is enough; the system scales
                // it over the whole lock screen.
                val bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                bmp.eraseColor(0xFF000000.toInt())
                try {
                    // A null crop hint uses the whole bitmap, true allows backup, and FLAG_LOCK
                    // limits the change to the lock screen.
                    wallpaperManager.setBitmap(bmp, null, true, WallpaperManager.FLAG_LOCK)
                    Toast.makeText(activity, activity.getString(R.string.lock_wallpaper_messages_success), Toast.LENGTH_SHORT).show()
                } catch (e: IOException) {
                    // Only IOException is caught; the dialog is dismissed and the return still
                    // happens on failure.
                    Toast.makeText(activity, activity.getString(R.string.lock_wallpaper_messages_failure), Toast.LENGTH_SHORT).show()
                }
                di?.dismiss()
                activity.returnToMainWithTimer()
            }
            1 -> {
                di?.dismiss()
                activity.returnToMainWithTimer()
            }
            else -> {
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                activity.finish()
                di?.dismiss()
            }
        }
    }

}
