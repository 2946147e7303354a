/*
 * Saves an app confirmed in a dialog and applies it as the current selection. Both kinds store it
 * through AppManager as selected and not recent. Kind 0 marks it unfiltered and any other kind
 * marks it filtered. The same flag goes to applySelection once the dialog has closed.
 */
package app.launcher

import android.content.DialogInterface
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class AddAppClickListener(
    private val activity: SelectAppDrawerActivity,
    private val label: String,
    private val packageName: String,
    private val appName: String,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Inside activity.run a bare packageName would be the activity's own package.
        val packageName = this.packageName
        when (kind) {
            0 -> activity.run {
                val appInfo = AppInfo(
                    label,
                    packageName,
                    isRecent = false,
                    isSelected = true,
                    isFiltered = false
                )
                // The app record is written before the dialog closes and before applySelection
                // acts on the choice.
                AppManager.updateApp(this, appInfo)
                dialog.dismiss()
                applySelection(packageName, appName, false)
            }
            else -> activity.run {
                val appInfo = AppInfo(
                    label,
                    packageName,
                    isRecent = false,
                    isSelected = true,
                    isFiltered = true
                )
                // These are the same steps as kind 0; only isFiltered and the last applySelection
                // argument differ.
                AppManager.updateApp(this, appInfo)
                dialog.dismiss()
                applySelection(packageName, appName, true)
            }
        }
    }
}
