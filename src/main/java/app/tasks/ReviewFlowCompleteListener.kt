package app.tasks

import android.util.Log
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

/**
 * Completion listener of a Play task; kind picks what runs. Kind 3 closes the in-app review flow
 * of PreferencesActivity.
 */
class ReviewFlowCompleteListener(private val kind: Int, private val target: Any) : OnCompleteListener<Void> {
    override fun onComplete(task: Task<Void>) {
        when (kind) {
            3 -> {
                val activity = target as PreferencesActivity
                // The review API never tells whether a review was given, only that the flow has
                // ended; either way the rating prompt is not offered again.
                Log.d("ReviewFlow", "Review flow finished, successful: ${task.isSuccessful}")
                activity.prefs.edit().putBoolean(activity.reviewFlowCompletedKey, true).apply()
                activity.setGiveRatingVisible(true, true)
            }
        }
    }
}
