/*
 * Holds a row's view, its owning adapter and the title TextView, looked up once when the holder is
 * built.
 */
package app.notification

import android.view.View
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import androidx.recyclerview.widget.RecyclerView

class AppViewHolder(
    val adapter: AppListAdapter,
    val view: View
) : RecyclerView.ViewHolder(view) {

    val titleView = view.findViewById<TextView>(R.id.title_text_item)
}
