package app.launcher

import android.content.DialogInterface
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class PackageClickListener(
    private val activity: SelectAppDrawerActivity,
    private val packageName: String,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        activity.run {
            showNameInputDialog(packageName)
        }
    }
}
