/*
 * Runs when a hold on a menu slot's icon times out. The action picks the owning activity: 0
 * FourthMiddleMenuActivity, 1 MiddleMenuActivity, 2 SecondMiddleMenuActivity, any other
 * ThirdMiddleMenuActivity. If the shared BooleanRef is true when it fires, the slot key goes as
 * appKey to SelectAppDrawerActivity through the owner's result launcher. A ShowViewRunnable
 * carrying the same action number is then posted on the handler 500 ms later. If the ref is false,
 * the icon view is made visible again at once. The owner must match the action, or the cast
 * throws.
 */
package app.ui

import android.content.Intent
import android.os.Handler
import android.view.View
import android.widget.ImageView
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import kotlin.jvm.internal.Ref.BooleanRef

class HoldTimeoutRunnable(
    private val state: BooleanRef,
    private val owner: BaseThemedActivity,
    private val handler: Handler,
    private val view: ImageView,
    private val key: String,
    private val action: Int
) : Runnable {
    /**
     * The ref is read only when the runnable fires, so its value at that moment, not when it was
     * posted, decides the path.
     */
    override fun run() {
        when (action) {
            0 -> {
                val activity = owner as FourthMiddleMenuActivity
                if (state.element) {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                        putExtra("appKey", key)
                    }
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    // The view is not touched now. It is handed to ShowViewRunnable with code 0,
                    // matching this branch, after 500 ms on the same handler.
                    handler.postDelayed(ShowViewRunnable(view, 0), 500)
                } else {
                    // Ref false: no drawer opens, and the icon is shown again immediately.
                    view.visibility = View.VISIBLE
                }
            }
            1 -> {
                val activity = owner as MiddleMenuActivity
                if (state.element) {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                        putExtra("appKey", key)
                    }
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    // Same as action 0, with code 1 passed on for this activity.
                    handler.postDelayed(ShowViewRunnable(view, 1), 500)
                } else {
                    view.visibility = View.VISIBLE
                }
            }
            2 -> {
                val activity = owner as SecondMiddleMenuActivity
                if (state.element) {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                        putExtra("appKey", key)
                    }
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    handler.postDelayed(ShowViewRunnable(view, 2), 500)
                } else {
                    view.visibility = View.VISIBLE
                }
            }
            else -> {
                val activity = owner as ThirdMiddleMenuActivity
                if (state.element) {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                        putExtra("appKey", key)
                    }
                    // This activity exposes its launcher as activityResultLauncher, while the
                    // other three branches use resultLauncher.
                    activity.activityResultLauncher.launch(intent)
                    activity.overridePendingTransition(
                        R.anim.slide_in_right,
                        R.anim.nothing
                    )
                    handler.postDelayed(ShowViewRunnable(view, 3), 500)
                } else {
                    view.visibility = View.VISIBLE
                }
            }
        }
    }
}
