/*
 * Handles a button click on a dialog shown by PreferencesAppearanceActivity, and kind picks the
 * action. Kind 1 sets a one-pixel black bitmap as the lock screen wallpaper and reports the result
 * in a toast. Kind 0 empties the cache directory, relaunches the app through its launch intent,
 * resets AppsAdded and finishes. Any other kind opens PurchaseOptionsActivity and finishes. Each
 * branch ends by dismissing the dialog.
 */
package app.ui

import android.app.WallpaperManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.widget.Toast
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import java.io.IOException

class AppearanceDialogClickListener(val activity: PreferencesAppearanceActivity,
                                    val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            1 -> {
                val wallpaperManager =
                    WallpaperManager.getInstance(activity.applicationContext)
                val blackBackground =
                    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
                // -0x1000000 is the Int form of 0xFF000000, which is fully opaque black in ARGB,
                // so the single pixel is black.
                blackBackground.eraseColor(-0x1000000)
                try {
                    // The null crop hint uses the whole bitmap, true allows backup, and FLAG_LOCK
                    // changes only the lock screen wallpaper. An IOException skips the success
                    // toast and shows the failure toast instead.
                    wallpaperManager.setBitmap(
                        blackBackground, null, true, WallpaperManager.FLAG_LOCK
                    )
                    Toast.makeText(
                        activity, activity.getString(R.string.lock_wallpaper_set),
                        Toast.LENGTH_SHORT
                    ).show()
                } catch (e: IOException) {
                    Toast.makeText(
                        activity,
                        activity.getString(R.string.lock_wallpaper_failed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                dialog.dismiss()
            }

            0 -> {
                val cacheDir = activity.cacheDir
                if (cacheDir.isDirectory) {
                    val files = cacheDir.listFiles()
                    if (files != null) {
                        // Only direct children are deleted. File.delete returns false for a
                        // directory that still has contents, and any false result is ignored.
                        for (file in files) {
                            file.delete()
                        }
                    }
                }
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.cache_cleared),
                    Toast.LENGTH_SHORT
                ).show()

                val launchMain =
                    activity.packageManager.getLaunchIntentForPackage(
                        "com.belvirio.dumbphonelauncher"
                    )
                // If the package has no launch intent, launchMain is null and no flags are added,
                // but it is still passed to startActivity.
                launchMain?.addFlags(
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
                            or Intent.FLAG_ACTIVITY_NEW_TASK
                )
                activity.startActivity(launchMain)
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.restarting_app),
                    Toast.LENGTH_SHORT
                ).show()

                // edit from androidx.core applies rather than commits, so the write is queued
                // while finish runs.
                activity.getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                ).edit {
                    putInt("AppsAdded", 0)
                }

                activity.finish()
                dialog.dismiss()
            }

            else -> {
                val intent =
                    Intent(activity, PurchaseOptionsActivity::class.java)
                activity.startActivity(intent)
                activity.finish()
                dialog.dismiss()
            }
        }
    }
}
