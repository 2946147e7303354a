package app.launcher

import android.content.DialogInterface
import android.widget.EditText
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class PackageClickListener(
    private val activity: SelectAppDrawerActivity,
    private val packageName: String,
    private val kind: Int,
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Inside activity.run a bare packageName would be the activity's own package.
        val packageName = this.packageName
        activity.run {
            // Kind 0 is the web page's name: its name dialog opens again for the same URL.
            if (kind == 0) {
                DialogButtonListener(1, EditText(this).apply { setText(packageName) }, this).onClick(dialog, which)
                return
            }
            showNameInputDialog(packageName)
        }
    }
}
