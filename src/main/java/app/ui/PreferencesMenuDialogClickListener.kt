/*
 * Acts on the buttons of dialogs raised from the preferences screen. Mode 0 opens the purchase
 * options and closes the screen. Mode 1 starts the in-app review flow, and any other mode declines
 * it. Both of these modes store the review-completed flag and update the rating entry, so the
 * prompt counts as handled either way.
 */
package app.ui

import android.content.DialogInterface
import android.content.Intent
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity
import com.google.android.play.core.review.ReviewManagerFactory

class PreferencesMenuDialogClickListener(private val activity: PreferencesActivity, private val mode: Int): DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        when (mode) {
            0 -> {
                activity.startActivity(Intent(activity, PurchaseOptionsActivity::class.java))
                activity.finish()
                dialog.dismiss()
            }
            1 -> {
                val manager = ReviewManagerFactory.create(activity)
                val request = manager.requestReviewFlow()
                request.addOnCompleteListener(MultiCallback(3, manager, activity))
                // Stored at once, before the review request completes.
                activity.prefs.edit().putBoolean(activity.reviewFlowCompletedKey, true).apply()
                activity.setGiveRatingVisible(true, true)
            }
            else -> {
                activity.prefs.edit().putBoolean(activity.reviewFlowCompletedKey, true).apply()
                activity.setGiveRatingVisible(true, true)
            }
        }
    }
}
