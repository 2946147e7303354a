/*
 * Formats the current time into the activity's clock text view, then reposts itself on the
 * activity's clock handler one second later, so a single post keeps the clock ticking. Each run
 * picks a pattern from the system 24-hour setting, the activity's alternate24HourClock flag and
 * the showAmPm argument.
 */
package app.ui

import android.text.SpannableString
import android.text.Spanned
import android.text.style.RelativeSizeSpan

import com.belvirio.dumbphonelauncher.menu.MainActivity

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

internal class ClockTicker(
    private val activity: MainActivity,
    private val showAmPm: Boolean,
) : Runnable {
            override fun run() {
                val calendar = Calendar.getInstance()
                val is24Hour: Boolean = android.text.format.DateFormat.is24HourFormat(activity.applicationContext)
                // The 24-hour setting is read on every tick, so a system change shows within a
                // second. alternate24HourClock only matters in 24-hour mode.
                val timeFormat = when {
                    // At 09:05, HH:mm gives 09:05 and H:mm gives 9:05.
                    is24Hour && activity.alternate24HourClock -> "HH:mm"
                    is24Hour && !activity.alternate24HourClock -> "H:mm"
                    !is24Hour && showAmPm -> "h:mm a"
                    else -> "h:mm"
                }
                val formattedTime: String = SimpleDateFormat(timeFormat, Locale.getDefault()).format(calendar.time)
                if (!is24Hour && showAmPm) {
                    // Shrink the AM/PM suffix after the space
                    val spannable = SpannableString(formattedTime)
                    // For 9:05 PM the space sits at index 4, so the exclusive span covers indices
                    // 4 to 6, space included; a formatted time with no space is shown at one size.
                    val amPmPosition = formattedTime.indexOf(" ")
                    if (amPmPosition != -1) {
                        val amPmSize = RelativeSizeSpan(0.618f)
                        spannable.setSpan(amPmSize, amPmPosition, formattedTime.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    activity.clockTextView.text = spannable
                } else {
                    activity.clockTextView.text = formattedTime
                }
                // Refresh the clock every second
                activity.clockHandler.postDelayed(this, 1000)
            }
        }
