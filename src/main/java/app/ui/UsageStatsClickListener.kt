/*
 * Opens UsageStatsActivity on click once a week has passed, and otherwise shows a cancelable
 * too-soon dialog. Mode 0 serves a DumbphoneSettingsActivity and other modes a NoThankYouActivity.
 * now and since are fixed at construction, so the gap is not measured at the click.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.welcome.NoThankYouActivity
import com.belvirio.dumbphonelauncher.welcome.UsageStatsActivity

/** Opens UsageStatsActivity, or shows a message while less than a week has passed. */
class UsageStatsClickListener(val now: Long, val since: Long, val activity: BaseThemedActivity, val mode: Int) : View.OnClickListener {
    override fun onClick(v: View?) {
        when (mode) {
0 -> {
    val a = activity as DumbphoneSettingsActivity
    // 604800000 ms is 7 × 24 × 3600 × 1000, one week. For example, a since three days before now
    // gives 259200000, which is smaller, so the dialog shows.
    if (now - since < 604800000L) {
        val dialog = AlertDialog.Builder(a).apply {
            setMessage(a.getString(R.string.usage_stats_too_soon))
            setCancelable(true)
        }.create()

        // Mode 1 matches the DumbphoneSettingsActivity cast in SettingsDialogShowListener.
        dialog.setOnShowListener(SettingsDialogShowListener(dialog, a, 1))
        dialog.show()
    } else {
        a.startActivity(Intent(a, UsageStatsActivity::class.java))
        a.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }
}
else -> {
    val a = activity as NoThankYouActivity
    if (now - since < 604800000L) {
        val dialog = AlertDialog.Builder(a).apply {
            setMessage(a.getString(R.string.usage_stats_too_soon))
            setCancelable(true)
        }.create()

        // Mode 5 matches the NoThankYouActivity cast in SettingsDialogShowListener.
        dialog.setOnShowListener(SettingsDialogShowListener(dialog, a, 5))
        dialog.show()
    } else {
        // Unlike mode 0, this launch adds a comingFrom extra naming NoThankYouActivity.
        a.startActivity(Intent(a, UsageStatsActivity::class.java).apply { putExtra("comingFrom", "NoThankYouActivity") })
        a.overridePendingTransition(R.anim.slide_in_bottom, R.anim.slide_out_top)
    }
}
}

    }
}
