/*
 * Holder for a notification row that finds its four text views, two layouts and two image buttons
 * once, when it is built. Its init block attaches a NotificationRowClickListener and a
 * LongClickDispatcher to the whole row. Both are given this holder and the owning adapter, so each
 * holder routes its own taps and long presses.
 */
package app.notification

import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.launcher.NotificationRowClickListener
import app.ui.LongClickDispatcher
import com.belvirio.dumbphonelauncher.R

/**
 * ItemClickListener reads adapter from this holder to reach the notification list and its
 * activity.
 */
class NotificationViewHolder(val adapter: NotificationAdapter, itemView: View) :
    RecyclerView.ViewHolder(itemView) {
    val primaryText: TextView = itemView.findViewById(R.id.main_text)
    val secondaryText: TextView = itemView.findViewById(R.id.secondary_text)
    val tertiaryText: TextView = itemView.findViewById(R.id.tertiary_text)
    val quaternaryText: TextView = itemView.findViewById(R.id.quaternary_text)
    val contentLayout: LinearLayout = itemView.findViewById(R.id.layout_content)
    val expandLayout: LinearLayout = itemView.findViewById(R.id.layout_expand)
    val primaryButton: ImageButton = itemView.findViewById(R.id.button_primary)
    val secondaryButton: ImageButton = itemView.findViewById(R.id.button_secondary)

    init {
        itemView.setOnClickListener(
            NotificationRowClickListener(
                7,
                this,
                adapter
            )
        )
        itemView.setOnLongClickListener(
            LongClickDispatcher(
                4,
                this,
                adapter
            )
        )
    }
}
