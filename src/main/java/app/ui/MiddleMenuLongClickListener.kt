/*
 * Handles long presses in the middle menu. Variant 0 opens a small choice dialog: its positive
 * button leads to the rename dialog (MenuDialogClickListener variant 2) and its negative button
 * restores the default name (variant 3). Any other variant opens the second middle menu with a
 * slide-up transition.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity

internal class MiddleMenuLongClickListener(
    private val activity: MiddleMenuActivity,
    private val variant: Int,
) : View.OnLongClickListener {
            override fun onLongClick(v: View?): Boolean {
                when (variant) {
                    0 -> {
                        // Offer renaming or resetting to the default name
                        val dialogBuilder = AlertDialog.Builder(activity)
                        dialogBuilder.setTitle(activity.getString(R.string.pick_a_name_for_dumbphone, "Dumbphone"))
                        dialogBuilder.setPositiveButton(activity.getString(R.string.set_name), MenuDialogClickListener(activity, 2))
                        dialogBuilder.setNegativeButton(activity.getString(R.string.reset_to_default, "Dumbphone"), MenuDialogClickListener(activity, 3))
                        dialogBuilder.show()
                    }
                    else -> {
                        val intent = Intent(activity, SecondMiddleMenuActivity::class.java)
                        activity.startActivity(intent)
                        activity.overridePendingTransition(R.anim.slide_up, R.anim.fade_down)
                    }
                }
                // Returning true marks the long press as handled, so the view does not also
                // deliver a click for it.
                return true
            }
        }
