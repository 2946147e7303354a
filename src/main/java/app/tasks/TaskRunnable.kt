package app.tasks

import android.app.AlertDialog
import android.app.job.JobParameters
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Build
import android.os.SystemClock
import android.util.LongSparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.DispatchQueue
import androidx.profileinstaller.ProfileInstallerInitializer
import androidx.work.impl.workers.ConstraintTrackingWorker

import base.AppActivityBase
import base.LifecycleCallback

import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.apptimer.BlockingService
import com.belvirio.dumbphonelauncher.apptimer.SelectAppTimerActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService

import app.notification.NotificationDialogShowListener

import collections.ListSorting
import compat.SparseArrayTarget
import compat.SparseArrayUpdater
import constraints.StateTracker
import controllers.TrackerSubscription
import core.StopException
import fonts.FontCallback
import fonts.FontLoader
import futures.Cancelled
import futures.ResultFuture
import model.DispatchEvent
import processing.TokenProcessor
import startup.ContextTask
import states.ConstraintBlocked
import states.ConstraintClear
import work.ResultForwarder
import work.TaskQueue

import java.util.Locale
import java.util.Random

import kotlin.jvm.internal.Ref
import kotlin.math.max

import views.ViewTagger

/**
 * Runs one of several fixed actions chosen by kind; target and payload must have the types that
 * kind's branch casts them to, or run throws ClassCastException.
 */
class TaskRunnable(
    val kind: Int,
    val target: Any,
    val payload: Any
) : Runnable {

    override fun run() {
        // Any kind outside 0 through 19 falls through to the ViewTagger branch.
        when (kind) {
            0 -> { // EventDispatcher
                val dispatcher = target as EventDispatcher
                val event = payload as DispatchEvent
                // Listeners are notified while holding dispatcher.lock, so an onEvent call that
                // blocks also holds up other users of that lock.
                synchronized(dispatcher.lock) {
                    for (listener in dispatcher.listeners) {
                        listener.onEvent(event, false)
                    }
                }
            }
            1 -> { // RequestHolder
                val request = target as RequestHolder
                val future = payload as ResultFuture
                // This only passes cancellation on; a result is never set on future here.
                if (request.resultFuture.value is Cancelled) {
                    future.cancel(true)
                }
            }
            2 -> { // TokenProcessor
                val processor = target as TokenProcessor
                val workToken = payload as WorkToken
                // Stops the work for this token through the processor's launcher, with reason code
                // 3.
                processor.launcher.stopWork(workToken, 3)
            }
            3 -> { // FontCallback
                val worker = target as FontCallback
                val font = payload as Typeface
                worker.onFontRetrieved(font)
            }
            4 -> { // SparseArrayUpdater
                SparseArrayUpdater.update(
                    target as SparseArrayTarget,
                    payload as LongSparseArray<Any?>
                )
            }
            5 -> { // StateTracker
                val trackers = target as Iterable<TrackerSubscription>
                val listener = payload as StateTracker
                for (tracker in trackers) {
                    // trySend does not suspend. Each subscription gets Blocked when its controller
                    // matches the current state and Clear otherwise.
                    tracker.scope.channel.trySend(
                        if (tracker.controller.matches(listener.currentState))
                            ConstraintBlocked(tracker.controller.reason())
                        else
                            ConstraintClear.instance
                    )
                }
            }
            6 -> { // ResultForwarder
                val request = target as ResultForwarder
                val future = payload as ResultFuture
                // The source result is forwarded only while the request is not cancelled;
                // otherwise the cancel is passed on to future.
                if (request.resultFuture.value !is Cancelled) {
                    future.setResult(request.source.result())
                } else {
                    future.cancel(true)
                }
            }
            7 -> { // ConstraintTrackingWorker
                val worker = target as ConstraintTrackingWorker
                val inner = payload as concurrent.ResultSource
                // Checking g and completing h under the same lock keeps a concurrent stop from
                // racing with the result; once g is set the outcome is always a StopException
                // failure.
                synchronized(worker.f) {
                    if (worker.g) {
                        worker.h.setFailure(StopException())
                    } else {
                        worker.h.setResult(inner)
                    }
                }
            }
            8 -> { // BlockingService
                val TAG = BlockingService.marker
                val service = target as BlockingService
                val lockedApp = payload as String
                val wm = service.getSystemService("window") as WindowManager
                // The guard keeps the overlay from being added to the window manager twice;
                // overlayShown is set only after addView returns.
                if (!service.overlayShown) {
                    val params = WindowManager.LayoutParams(
                        -2, -2,
                        2032, 56, -3
                    )
                    params.gravity = 17
                    val inflater = service.getSystemService("layout_inflater") as LayoutInflater
                    service.overlayView = inflater.inflate(2131493026, null)
                    val tv = service.overlayView!!.findViewById<TextView>(2131296449)
                    wm.addView(service.overlayView, params)
                    service.overlayShown = true
                    // The locked app's name is filled into the message after the view is attached.
                    tv.text = service.getString(2131820643, lockedApp)
                }
            }
            9 -> { // MainActivity – clear input
                val TAG = MainActivity.marker
                val activity = target as MainActivity
                activity.inputActive = false
                activity.inputText = ""
                activity.refreshInput()
                (payload as TextView).visibility = 8
            }
            10 -> { // MainActivity – hide hold message
                val TAG = MainActivity.marker
                val tvHoldMessage = target as TextView
                val ivArrow = payload as ImageView
                tvHoldMessage.text = ""
                tvHoldMessage.visibility = 8
                ivArrow.visibility = 8
            }
            11 -> { // MainActivity – exit dumb mode
                val TAG = MainActivity.marker
                val activity = target as MainActivity
                val prefs = payload as SharedPreferences
                // A zero holdStartTime means no hold is active. With a hold started at 100000 ms,
                // this fires from 120000 ms onward.
                if (activity.holdStartTime != 0L &&
                    SystemClock.elapsedRealtime() - activity.holdStartTime >= 20_000L) {
                    Toast.makeText(activity.applicationContext, "Exited Dumb Mode", 0).show()
                    activity.buttonOpenAppDrawer.setBackgroundResource(2131165442)
                    prefs.edit().putBoolean("isDumbMode", false).apply()
                    // Zeroing the start time keeps a later post of this task from exiting again
                    // for the same hold.
                    activity.holdStartTime = 0L
                    activity.dumbModeSelectedApp = null
                    val editor = prefs.edit()
                    editor.putBoolean("appSelectionMade", false)
                    editor.remove("dumbModeSelectedApp")
                    editor.apply()
                    activity.sendBroadcast(Intent("com.belvirio.dumbphonelauncher.DUMB_MODE_CHANGED"))
                }
            }
            12 -> { // MainActivity – open app timer selection or app list
                val TAG = MainActivity.marker
                val activity = target as MainActivity
                val holdFlag = payload as Ref.BooleanRef
                if (activity.holdStartTime != 0L &&
                    SystemClock.elapsedRealtime() - activity.holdStartTime >= MainActivity.holdDuration) {
                    activity.inputActive = false
                    activity.inputText = ""
                    activity.refreshInput()
                    if (activity.getSharedPreferences("AppPrefs", 0).getBoolean("AppTimerEnabled", false)) {
                        // The result comes back under request code 321.
                        activity.startActivityForResult(
                            Intent(activity, SelectAppTimerActivity::class.java),
                            321
                        )
                        activity.overridePendingTransition(2130771997, 2130771999)
                    } else {
                        activity.prepareAppList()
                        val intent = Intent(activity, AppListActivity::class.java)
                        intent.putExtra("loadAppsInBackground", true)
                        activity.startActivity(intent)
                    }
                    // Resetting both the flag and the start time makes this fire at most once per
                    // hold.
                    holdFlag.element = false
                    activity.holdStartTime = 0L
                }
            }
            13 -> { // TextFontActivity
                val TAG = TextFontActivity.marker
                val activity = target as TextFontActivity
                val fontNameString = payload as String
                // Lowercasing with Locale.ROOT keeps name matching independent of the device
                // language. Unknown names get the same font as "default".
                val fontNameLower = fontNameString.lowercase(Locale.ROOT)
                val fontNamePackaged =
                    when (fontNameLower) {
                        "pixels" -> 2131230730
                        "cool" -> 2131230720
                        "dots" -> 2131230724
                        "easy" -> 2131230726
                        "hand" -> 2131230728
                        "thin" -> 2131230737
                        "print" -> 2131230733
                        "serif" -> 2131230735
                        "default" -> 2131230722
                        else -> 2131230722
                    }
                val font = FontLoader.load(activity, fontNamePackaged)
                // If the font cannot be loaded, the current fonts stay as they are.
                if (font != null) {
                    val view = activity.getWindow().getDecorView().findViewById<View>(android.R.id.content) as ViewGroup
                    TextFontActivity.applyFont(view, font)
                }
            }
            14 -> { // NotificationFilterActivity
                val activity = target as NotificationFilterActivity
                val apps = payload as List<Nothing>
                // The list is replaced as a whole, not merged with earlier entries.
                activity.appList.clear()
                activity.appList.addAll(apps)
                if (activity.appList.size > 1) {
                    ListSorting.sort(activity.appList, sorting.SortComparator(11))
                }
                activity.recyclerView.adapter?.notifyChanged()
                activity.adapter.notifyChanged()
                // The dialog appears only when more than 200 entries are loaded.
                if (activity.appList.size > 200) {
                    val alertDialog = AlertDialog.Builder(activity)
                    alertDialog.setMessage(activity.getString(2131821068))
                    alertDialog.setCancelable(true)
                    val dialog = alertDialog.create()
                    dialog.setOnShowListener(NotificationDialogShowListener(dialog, activity, 0))
                    dialog.show()
                }
                activity.refreshViews()
            }
            15 -> { // DispatchQueue
                DispatchQueue.a(target as DispatchQueue, payload as Runnable)
            }
            16 -> { // AppActivityBase
                val activity = target as AppActivityBase
                val lifecycle = payload as LifecycleCallback
                val TAG = AppActivityBase.marker
                activity.lifecycleRegistry.addObserver(androidx.lifecycle.c_2(1, lifecycle, activity))
            }
            17 -> { // TaskQueue
                val runnable = payload as Runnable
                val holder = target as TaskQueue
                // scheduleNext runs even when the task throws, so one failing task does not stall
                // the queue.
                try {
                    runnable.run()
                } finally {
                    holder.scheduleNext()
                }
            }
            18 -> { // ProfileInstallerInitializer
                val context = payload as Context
                val inner = (target as ProfileInstallerInitializer).javaClass
                val handler =
                    if (Build.VERSION.SDK_INT >= 28)
                        handlers.AsyncHandlers.create(android.os.Looper.getMainLooper())
                    else
                        android.os.Handler(android.os.Looper.getMainLooper())
                val delayMillis =
                    Random().nextInt(max(1000, 1))+5000
                handler.postDelayed(ContextTask(context, 1), delayMillis.toLong())
            }
            19 -> { // JobInfoSchedulerService
                val TAG = JobInfoSchedulerService.a
                val scheduler = target as JobInfoSchedulerService
                val jobParameters = payload as JobParameters
                // false tells the scheduler the job does not need to be rescheduled.
                scheduler.jobFinished(jobParameters, false)
            }
            else -> { // ViewTagger
                val helper = target as ViewTagger
                val keyId = helper.timestampTagKey
                val views = payload as Array<View>
                // A key of -1 means that tag is not used. nanoTime is read for each view
                // separately, so the views can get different timestamps.
                if (keyId != -1) {
                    for (view in views) {
                        val time = java.lang.System.nanoTime()
                        view.setTag(helper.timestampTagKey, time)
                    }
                }
                if (helper.clearTagKey != -1) {
                    for (j in views.indices) {
                        views[j].setTag(helper.clearTagKey, null)
                    }
                }
            }
        }
    }
}
