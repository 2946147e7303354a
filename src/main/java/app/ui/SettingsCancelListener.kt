/*
 * Opens the functionality preferences screen when a dialog is cancelled by back press or outside
 * touch rather than by a button. Both branches start the same activity, so variant does not change
 * the result for any value.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent

import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity

internal class SettingsCancelListener(
    private val activity: MiddleMenuActivity,
    private val variant: Int,
) : DialogInterface.OnCancelListener {
        override fun onCancel(dialog: DialogInterface?) {
            when (variant) {
                0 -> {
                    val intent = Intent(activity, PreferencesFunctionalityActivity::class.java)
                    activity.startActivity(intent)
                }
                else -> {
                    val intent = Intent(activity, PreferencesFunctionalityActivity::class.java)
                    activity.startActivity(intent)
                }
            }
        }
    }
