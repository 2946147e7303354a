/*
 * Acts on a dialog button for one app. Kind 0 opens the activity's name input dialog for the app's
 * package. Any other kind starts the system uninstall flow for it and closes the dialog.
 */
package app.launcher

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class AppInfoClickListener(
    private val activity: SelectAppDrawerActivity,
    private val appInfo: AppInfo,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (kind) {
            0 -> {
                activity.showNameInputDialog(appInfo.packageName)
            }
            else -> activity.run {
                // Ask the system to uninstall the package and report back
                val uninstallIntent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
                uninstallIntent.data = Uri.parse("package:${appInfo.packageName}")
                // EXTRA_RETURN_RESULT makes the uninstaller return a result, which reaches the
                // activity's result callback under request code 444.
                uninstallIntent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                @Suppress("DEPRECATION")
                startActivityForResult(uninstallIntent, 444)
                dialog.dismiss()
            }
        }
    }
}
