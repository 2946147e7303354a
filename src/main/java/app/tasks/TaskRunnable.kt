/*
 * Runs one deferred UI action chosen by an integer kind, with the target and payload cast to the
 * types that kind expects. Kinds cover showing a blocking overlay from BlockingService, clearing
 * or hiding MainActivity input and hold hints, acting on long presses, applying a font, and
 * refreshing the notification filter list. The long-press kinds read MainActivity.holdStartTime
 * and then reset it to zero. A target or payload of the wrong type throws ClassCastException
 * inside run.
 */
package app.tasks

import android.app.AlertDialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.res.ResourcesCompat

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity

import app.notification.NotificationDialogShowListener


import java.util.Locale

import kotlin.jvm.internal.Ref

/**
 * Holds a single action; the same instance can be run again, and each run reads the current state
 * of its target.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any,
    val payload: Any
) : Runnable {

    override fun run() {
        // Any kind outside 8 through 14 does nothing.
        when (kind) {
            8 -> { // BlockingService
                val service = target as BlockingService
                val lockedApp = payload as String
                val wm = service.getSystemService("window") as WindowManager
                // The overlayShown guard keeps a repeated run from adding a second overlay view to
                // the window manager.
                if (!service.overlayShown) {
                    // Uses wrap-content width and height (-2) and is centred by gravity 17
                    // (Gravity.CENTER).
                    val params = WindowManager.LayoutParams(
                        -2, -2,
                        2032, 56, -3
                    )
                    params.gravity = 17
                    val inflater = service.getSystemService("layout_inflater") as LayoutInflater
                    service.overlayView = inflater.inflate(R.layout.block_overlay, null)
                    val tv = service.overlayView!!.findViewById<TextView>(R.id.block_message)
                    wm.addView(service.overlayView, params)
                    service.overlayShown = true
                    // The message is set after addView, so the overlay is already attached when it
                    // gets the locked app's name.
                    tv.text = service.getString(R.string.block_message_text, lockedApp)
                }
            }
            9 -> { // MainActivity – clear input
                val activity = target as MainActivity
                activity.inputActive = false
                activity.inputText = ""
                activity.refreshInput()
                (payload as TextView).visibility = 8
            }
            10 -> { // MainActivity – hide hold message
                val tvHoldMessage = target as TextView
                val ivArrow = payload as ImageView
                tvHoldMessage.text = ""
                tvHoldMessage.visibility = 8
                ivArrow.visibility = 8
            }
            11 -> { // MainActivity – exit dumb mode
                val activity = target as MainActivity
                val prefs = payload as SharedPreferences
                // A holdStartTime of zero means no hold is in progress. For example, with a start
                // of 1000 the action fires once elapsedRealtime reaches 21000, which is 20 seconds
                // later.
                if (activity.holdStartTime != 0L &&
                    SystemClock.elapsedRealtime() - activity.holdStartTime >= 20_000L) {
                    Toast.makeText(activity.applicationContext, "Exited Dumb Mode", 0).show()
                    activity.buttonOpenAppDrawer.setBackgroundResource(R.drawable.menu_button_background_green)
                    prefs.edit().putBoolean("isDumbMode", false).apply()
                    // Resetting the start time here keeps a later run from exiting again for the
                    // same press.
                    activity.holdStartTime = 0L
                    activity.dumbModeSelectedApp = null
                    val editor = prefs.edit()
                    editor.putBoolean("appSelectionMade", false)
                    editor.remove("dumbModeSelectedApp")
                    editor.apply()
                    // The broadcast is sent only after both preference edits have been applied.
                    activity.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED"))
                }
            }
            12 -> { // MainActivity – open app timer selection or app list
                val activity = target as MainActivity
                val holdFlag = payload as Ref.BooleanRef
                if (activity.holdStartTime != 0L &&
                    SystemClock.elapsedRealtime() - activity.holdStartTime >= MainActivity.longPressThreshold) {
                    activity.inputActive = false
                    activity.inputText = ""
                    activity.refreshInput()
                    // AppTimerEnabled from the AppPrefs file decides the screen; when the key is
                    // missing it defaults to false and the app list opens.
                    if (activity.getSharedPreferences("AppPrefs", 0).getBoolean("AppTimerEnabled", false)) {
                        // The result comes back to MainActivity with request code 321.
                        activity.startActivityForResult(
                            Intent(activity, SelectAppTimerActivity::class.java),
                            321
                        )
                        activity.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right)
                    } else {
                        // prepareAppList runs before AppListActivity starts, and the extra asks
                        // that activity to load apps in the background.
                        activity.prepareAppList()
                        val intent = Intent(activity, AppListActivity::class.java)
                        intent.putExtra("loadAppsInBackground", true)
                        activity.startActivity(intent)
                    }
                    // Both flags are cleared on either branch, so one long press opens only one
                    // screen.
                    holdFlag.element = false
                    activity.holdStartTime = 0L
                }
            }
            13 -> { // TextFontActivity
                val activity = target as TextFontActivity
                val fontNameString = payload as String
                // Locale.ROOT keeps the match the same on every device locale, for example under
                // Turkish case rules.
                val fontNameLower = fontNameString.lowercase(Locale.ROOT)
                val fontNamePackaged =
                    when (fontNameLower) {
                        "pixels" -> R.font.pixels
                        "cool" -> R.font.cool
                        "dots" -> R.font.dots
                        "easy" -> R.font.easy
                        "hand" -> R.font.hand
                        "thin" -> R.font.thin
                        "print" -> R.font.print
                        "serif" -> R.font.serif
                        "default" -> R.font.default_font
                        else -> R.font.default_font
                    }
                // getFont can return null; in that case nothing is applied and the current font
                // stays.
                val font = ResourcesCompat.getFont(activity, fontNamePackaged)
                if (font != null) {
                    val view = activity.getWindow().getDecorView().findViewById<View>(android.R.id.content) as ViewGroup
                    TextFontActivity.applyFont(view, font)
                }
            }
            14 -> { // NotificationFilterActivity
                val activity = target as NotificationFilterActivity
                val apps = payload as List<Nothing>
                // The list is replaced rather than merged, so duplicates across runs cannot build
                // up.
                activity.items.clear()
                activity.items.addAll(apps)
                // Sorting is skipped for empty and one-item lists.
                if (activity.items.size > 1) {
                    activity.items.sortWith(sorting.SortComparator(11))
                }
                activity.recyclerView.adapter?.notifyDataSetChanged()
                activity.adapter?.notifyDataSetChanged()
                // The warning dialog appears only when the list has more than 200 entries, after
                // the adapters are already notified.
                if (activity.items.size > 200) {
                    val alertDialog = AlertDialog.Builder(activity)
                    alertDialog.setMessage(activity.getString(R.string.notification_list_long))
                    alertDialog.setCancelable(true)
                    val dialog = alertDialog.create()
                    dialog.setOnShowListener(NotificationDialogShowListener(dialog, activity, 0))
                    dialog.show()
                }
                // The empty state is updated last, after the items have been replaced.
                activity.updateEmptyState()
            }
        }
    }
}
