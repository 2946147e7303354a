/*
 * Handles a long press on an app slot icon in one of four menu screens, picked by kind: 0 is
 * FourthMiddleMenuActivity, 1 is MiddleMenuActivity, 2 is SecondMiddleMenuActivity, and any other
 * value is ThirdMiddleMenuActivity. Each press reads a per-slot press counter from the
 * SelectedApps preferences. It then either opens SelectAppDrawerActivity for that slot or, once
 * the counter reaches two and HoldTime is not 2, enters a hold-to-change mode. In that mode a
 * LongPressTouchListener and a delayed HoldTimeoutRunnable share one BooleanRef flag, which the
 * touch listener clears on release. Kind 1 also keeps slots 7 to 12 locked behind hasAllApps.
 */
package app.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.Toast
import app.launcher.DialogDismissListener
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.FourthMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.SecondMiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.ThirdMiddleMenuActivity
import kotlin.jvm.internal.Ref

/**
 * host must be the activity class that kind selects, or the cast in onLongClick throws
 * ClassCastException. appKey names the slot and also forms the counter key
 * longPressCount_<appKey>. icon is the view that is shaken and watched for release.
 */
internal class AppLongPressListener(
    private val host: BaseThemedActivity,
    private val appKey: String,
    private val icon: ImageView,
    private val kind: Int
) : View.OnLongClickListener {

    /**
     * Every branch returns true, so the long press is always reported as consumed.
     */
    override fun onLongClick(view: View): Boolean {
        when (kind) {
            0 -> {
                val activity = host as FourthMiddleMenuActivity
                val selectedApps = activity.getSharedPreferences("SelectedApps", 0)
                activity.getSharedPreferences("AppPrefs", 0)
                val countKey = "longPressCount_$appKey"
                // The counter is 0 when the key is absent. Trace with HoldTime at its default of
                // 20: the first press opens the drawer and stores 1, and the second opens it and
                // stores 2. The third and later presses take the hold path, which does not
                // increment, so the count stays at 2.
                val count = selectedApps.getInt(countKey, 0)
                // A HoldTime of exactly 2 turns the hold path off, so every press opens the drawer
                // and the counter keeps growing.
                if (activity.getSharedPreferences("AppPrefs", 0).getInt("HoldTime", 20) != 2 && count >= 2) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.hold_to_change_app), Toast.LENGTH_LONG).show()
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.shake)
                    animation.setAnimationListener(HideOnAnimationEndListener(icon, 0))
                    icon.startAnimation(animation)
                    val handler = Handler(Looper.getMainLooper())
                    // The flag starts true and is shared by reference. LongPressTouchListener sets
                    // it false on ACTION_UP, and HoldTimeoutRunnable receives the same object,
                    // together with the handler, icon and appKey, when it runs 10000 ms later.
                    val holding = Ref.BooleanRef()
                    holding.element = true
                    // This replaces the icon's touch listener until the finger is lifted; the new
                    // listener then removes itself and makes the icon visible again.
                    icon.setOnTouchListener(LongPressTouchListener(holding, icon, 0))
                    handler.postDelayed(HoldTimeoutRunnable(holding, activity, handler, icon, appKey, 0), 10000L)
                } else {
                    // The slot key is passed as the appKey extra, and the drawer's result comes
                    // back through this activity's resultLauncher.
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java)
                    intent.putExtra("appKey", appKey)
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    // The counter is raised only on the drawer path; apply() writes
                    // asynchronously, while later reads through the same preferences object
                    // already see the new value.
                    selectedApps.edit().putInt(countKey, count + 1).apply()
                }
                return true
            }
            1 -> {
                val activity = host as MiddleMenuActivity
                val selectedApps = activity.getSharedPreferences("SelectedApps", 0)
                val appPrefs = activity.getSharedPreferences("AppPrefs", 0)
                val countKey = "longPressCount_$appKey"
                val count = selectedApps.getInt(countKey, 0)
                val holdTime = activity.getSharedPreferences("AppPrefs", 0).getInt("HoldTime", 20)
                // hasAllApps defaults to false, so slots 7 to 12 stay locked until it is stored as
                // true.
                val hasAllApps = appPrefs.getBoolean("hasAllApps", false)
                // Slots 7 to 12 stay locked unless hasAllApps is set.
                if (listOf("selected_app_7", "selected_app_8", "selected_app_9", "selected_app_10",
                        "selected_app_11", "selected_app_12").contains(appKey) && !hasAllApps) {
                    // The first long press on a locked slot calls handleLockedSlotFirstPress and
                    // moves the counter to 1. The counter is never raised again on this path, so
                    // every later press on that locked slot shows the dialog.
                    if (count == 0) {
                        activity.handleLockedSlotFirstPress()
                        selectedApps.edit().putInt(countKey, count + 1).apply()
                    } else {
                        // The dialog cannot be cancelled with back or an outside touch; it must be
                        // left through the upgrade button (MenuDialogClickListener kind 4) or the
                        // not-now button (DialogDismissListener kind 5).
                        val dialog = AlertDialog.Builder(activity)
                            .setMessage(activity.getString(R.string.locked_slot_message))
                            .setPositiveButton(activity.getString(R.string.upgrade), MenuDialogClickListener(activity, 4))
                            .setNegativeButton(activity.getString(R.string.not_now), DialogDismissListener(5))
                            .setCancelable(false).create()
                        // The show listener is attached before show() so that it is in place when
                        // the dialog appears.
                        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, activity, 3))
                        dialog.show()
                    }
                    // This runs for every locked-slot press, after either the first-press handler
                    // or the dialog.
                    activity.onLockedSlotLongPress(appKey)
                } else if (holdTime != 2 && count >= 2) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.hold_to_change_app), Toast.LENGTH_LONG).show()
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.shake)
                    animation.setAnimationListener(HideOnAnimationEndListener(icon, 1))
                    icon.startAnimation(animation)
                    val handler = Handler(Looper.getMainLooper())
                    val holding = Ref.BooleanRef()
                    holding.element = true
                    icon.setOnTouchListener(LongPressTouchListener(holding, icon, 1))
                    handler.postDelayed(HoldTimeoutRunnable(holding, activity, handler, icon, appKey, 1), 10000L)
                } else {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java)
                    intent.putExtra("appKey", appKey)
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    selectedApps.edit().putInt(countKey, count + 1).apply()
                }
                return true
            }
            2 -> {
                // The flow is the same as kind 0, with kind 2 passed on to the helper listeners.
                val activity = host as SecondMiddleMenuActivity
                val selectedApps = activity.getSharedPreferences("SelectedApps", 0)
                activity.getSharedPreferences("AppPrefs", 0)
                val countKey = "longPressCount_$appKey"
                val count = selectedApps.getInt(countKey, 0)
                if (activity.getSharedPreferences("AppPrefs", 0).getInt("HoldTime", 20) != 2 && count >= 2) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.hold_to_change_app), Toast.LENGTH_LONG).show()
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.shake)
                    animation.setAnimationListener(HideOnAnimationEndListener(icon, 2))
                    icon.startAnimation(animation)
                    val handler = Handler(Looper.getMainLooper())
                    val holding = Ref.BooleanRef()
                    holding.element = true
                    icon.setOnTouchListener(LongPressTouchListener(holding, icon, 2))
                    handler.postDelayed(HoldTimeoutRunnable(holding, activity, handler, icon, appKey, 2), 10000L)
                } else {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java)
                    intent.putExtra("appKey", appKey)
                    activity.resultLauncher.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    selectedApps.edit().putInt(countKey, count + 1).apply()
                }
                return true
            }
            else -> {
                // else covers every kind other than 0, 1 and 2, not only 3.
                val activity = host as ThirdMiddleMenuActivity
                val selectedApps = activity.getSharedPreferences("SelectedApps", 0)
                activity.getSharedPreferences("AppPrefs", 0)
                val countKey = "longPressCount_$appKey"
                val count = selectedApps.getInt(countKey, 0)
                if (activity.getSharedPreferences("AppPrefs", 0).getInt("HoldTime", 20) != 2 && count >= 2) {
                    Toast.makeText(activity.applicationContext, activity.getString(R.string.hold_to_change_app), Toast.LENGTH_LONG).show()
                    val animation = AnimationUtils.loadAnimation(activity, R.anim.shake)
                    animation.setAnimationListener(HideOnAnimationEndListener(icon, 3))
                    icon.startAnimation(animation)
                    val handler = Handler(Looper.getMainLooper())
                    val holding = Ref.BooleanRef()
                    holding.element = true
                    icon.setOnTouchListener(LongPressTouchListener(holding, icon, 3))
                    handler.postDelayed(HoldTimeoutRunnable(holding, activity, handler, icon, appKey, 3), 10000L)
                } else {
                    val intent = Intent(activity, SelectAppDrawerActivity::class.java)
                    intent.putExtra("appKey", appKey)
                    // This screen exposes its launcher as activityResultLauncher rather than
                    // resultLauncher.
                    activity.activityResultLauncher.launch(intent)
                    activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    selectedApps.edit().putInt(countKey, count + 1).apply()
                }
                return true
            }
        }
    }
}
