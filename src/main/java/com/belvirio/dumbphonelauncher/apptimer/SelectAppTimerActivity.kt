/*
 * Lets the user pick one of six app-timer lengths from a popup menu and shows the choice
 * underlined inside a title. times and timeValues are index-aligned, so selectedIndex, which
 * starts at 0 (the 2-minute entry), names both a label and its length in milliseconds. Start and
 * cancel are handed to TimerStartClickListener instances told apart by their second argument, 0 or
 * 1.
 */
package com.belvirio.dumbphonelauncher.apptimer

import app.tasks.ActivityHelper
import app.timer.TimerStartClickListener
import app.ui.BaseThemedActivity

import android.os.Bundle
import android.text.SpannableString
import android.text.style.UnderlineSpan
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView

import com.belvirio.dumbphonelauncher.R

class SelectAppTimerActivity : BaseThemedActivity() {
    lateinit var times: Array<String>
    var selectedIndex = DEFAULT_CODE

    /**
     * These are 120000, 300000, 600000, 900000, 1200000 and 1800000 ms, in the same order as the
     * labels built in onCreate.
     */
    val timeValues = arrayOf(
        (2 * 60 * 1000).toLong(),
        (5 * 60 * 1000).toLong(),
        (10 * 60 * 1000).toLong(),
        (15 * 60 * 1000).toLong(),
        (20 * 60 * 1000).toLong(),
        (30 * 60 * 1000).toLong()
    )

    companion object {
        private const val DEFAULT_CODE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("SelectAppTimerActivity", "Activity started")

        setContentView(R.layout.activity_select_app_timer)

        times = arrayOf(
            getString(R.string.app_timer_two_minutes),
            getString(R.string.app_timer_five_minutes),
            getString(R.string.app_timer_ten_minutes),
            getString(R.string.app_timer_fifteen_minutes),
            getString(R.string.app_timer_twenty_minutes),
            getString(R.string.app_timer_thirty_minutes)
        )

        val timeSelectionButton = findViewById<TextView>(R.id.timeSelectionButton)
        // The label for the default index is shown before the user opens the menu.
        showUnderlinedLabel(timeSelectionButton, times[selectedIndex])

        timeSelectionButton.setOnClickListener(View.OnClickListener { v: View? ->
            val popup = PopupMenu(this, timeSelectionButton)
            for (i in times.indices) {
                // Item id and order are both the array index, so getItemId maps straight back into
                // times and timeValues.
                popup.menu.add(0, i, i, times[i])
            }
            popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item: MenuItem? ->
                selectedIndex = item!!.getItemId()
                showUnderlinedLabel(timeSelectionButton, times[selectedIndex])
                true
            })
            popup.show()
        })

        val startTimerbutton = findViewById<TextView>(R.id.startTimerButton)
        startTimerbutton.setOnClickListener(
            TimerStartClickListener(this, 0)
        )

        val cancelButton = findViewById<TextView>(R.id.cancelButton)
        cancelButton.setOnClickListener(TimerStartClickListener(this, 1))

    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume, not only once in onCreate.
        ActivityHelper.applyImmersiveMode(this)
    }

    fun showUnderlinedLabel(tv: TextView?, label: String?) {
        // Reads NotificationFilterEnabled on each call to choose between the notification-limit
        // title and the app-timer title.
        val timerEnabled = getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("NotificationFilterEnabled",  false);
        val labelTemplate: Int = if (timerEnabled) R.string.limit_notifications_title else R.string.set_an_app_timer_title
        val fullText = getString(labelTemplate, label)
        val spannable = SpannableString(fullText)
        // The underline covers the first occurrence of label in the formatted text; "5 minutes"
        // found at index 10 gives a span from 10 to 19.
        val start = fullText.indexOf(label!!)
        val end = start + label.length
        spannable.setSpan(UnderlineSpan(), start, end, 0)
        tv!!.setText(spannable)
    }
}
