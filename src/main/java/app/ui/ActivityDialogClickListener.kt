/*
 * Saves a changed copy of the given AppInfo through AppManager.updateApp and then dismisses the
 * dialog, whichever button was pressed. Both branches clear isRecent and set isFiltered; actionId
 * 0 also clears isSelected, while every other actionId sets it.
 */
package app.ui

import android.app.Activity
import android.content.DialogInterface
import app.launcher.AppInfo
import app.launcher.AppManager

/**
 * Dialog button listener that stores an updated copy of an [AppInfo] through [AppManager].
 */
class ActivityDialogClickListener(
    val activity: Activity,
    val permissionRequest: AppInfo,
    val actionId: Int) : DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        when(actionId) {
            0 -> {
                AppManager.updateApp(
                    activity,
                    permissionRequest.copy(
                        isRecent = false,
                        isSelected = false,
                        isFiltered = true
                    )
                )
                dialog.dismiss()
            }
            else -> {
                // Only isSelected differs from branch 0, so actionId 1, for example, stores the
                // app as selected and filtered.
                AppManager.updateApp(
                    activity,
                    permissionRequest.copy(
                        isRecent = false,
                        isSelected = true,
                        isFiltered = true
                    )
                )
                dialog.dismiss()
            }
        }
    }
}
