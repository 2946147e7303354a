/*
 * Offers slot 0 of MiddleMenuActivity a list of six timer durations. Tapping one starts
 * AppTimerService as a foreground service with that duration in milliseconds, stores timer_active
 * in AppPrefs and launches the app saved under selected_app_0. Cancel only closes the dialog.
 */
package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import androidx.fragment.app.DialogFragment
import app.ui.MiddleMenuDialogStatusBarHider
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.apptimer.AppTimerService

/**
 * Slot 0's long press: picks an app-timer duration (the six of SelectAppTimerActivity), starts the
 * timer with it and opens the app in slot 0.
 */
class AppTimerDurationDialogFragment : DialogFragment() {

    // Same order as the labels below: entry i is the duration of label i.
    private val timeValues = arrayOf(
        (2 * 60 * 1000).toLong(),
        (5 * 60 * 1000).toLong(),
        (10 * 60 * 1000).toLong(),
        (15 * 60 * 1000).toLong(),
        (20 * 60 * 1000).toLong(),
        (30 * 60 * 1000).toLong()
    )

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Hosting this fragment in any other activity throws ClassCastException here.
        val activity = requireActivity() as MiddleMenuActivity
        val times = arrayOf(
            getString(R.string.app_timer_two_minutes),
            getString(R.string.app_timer_five_minutes),
            getString(R.string.app_timer_ten_minutes),
            getString(R.string.app_timer_fifteen_minutes),
            getString(R.string.app_timer_twenty_minutes),
            getString(R.string.app_timer_thirty_minutes)
        )
        val dialog = AlertDialog.Builder(activity)
            .setTitle(getString(R.string.app_timer_duration_title))
            .setItems(times) { _, which ->
                Intent(activity, AppTimerService::class.java).also {
                    // which is the tapped row, 0 to 5. For example, row 2 gives 10 * 60 * 1000 =
                    // 600000 ms.
                    it.putExtra("TIME_IN_MILLIS", timeValues[which])
                    ContextCompat.startForegroundService(activity, it)
                }
                // The core-ktx edit block applies the change asynchronously by default.
                activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit {
                    putBoolean("timer_active", true)
                }
                // The app opens only after the service start and the flag write have been issued.
                activity.launchApp("selected_app_0")
            }
            .setNegativeButton(getString(R.string.cancel), null)
            .create()
        dialog.setOnShowListener(MiddleMenuDialogStatusBarHider(dialog, activity, 0))
        return dialog
    }
}
