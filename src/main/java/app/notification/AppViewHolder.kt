package app.notification

import android.view.View
import android.widget.TextView
import com.belvirio.dumbphonelauncher.R
import j1.q0_2

class AppViewHolder(
    val adapter: AppListAdapter,
    val view: View
) : q0_2(view) {

    /**
     * The view is looked up once when the row is created, so binding doesn't repeat findViewById.
     */
    val titleView = view.findViewById<TextView>(R.id.title_text_item)
}
