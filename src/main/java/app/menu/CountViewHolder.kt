package app.menu

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * A row of CountAdapter. The three views are looked up and assigned by the adapter when the row
 * is created.
 */
class CountViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    lateinit var countText: TextView
    lateinit var titleText: TextView
    lateinit var descriptionText: TextView
}
