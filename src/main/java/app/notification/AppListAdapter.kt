/*
 * Shows apps as title rows in a RecyclerView, kept in label order. Each row's click goes to an
 * ActionClickListener built from its item, adapter and holder. Whenever items is replaced,
 * sortItems must run to reorder the list and redraw every row.
 */
package app.notification

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import app.launcher.AppInfo
import androidx.recyclerview.widget.RecyclerView
import app.ui.ActionClickListener
import com.belvirio.dumbphonelauncher.R

class AppListAdapter(
    val context: Context,
    var items: ArrayList<AppInfo>,
    val sortCallback: (AppInfo, Boolean) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    init {
        // Sorts the initial items so the first layout is already in label order.
        sortItems()
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder = holder as AppViewHolder
        val item = items[position]
        val isSelected = item.isFiltered


        holder.titleView.text = item.label
        // The whole row view takes the click, not only its title.
        holder.view.setOnClickListener(ActionClickListener(item, holder.adapter, holder, 4))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.holder_header_sub, parent, false)
        return AppViewHolder(this, view)
    }

    fun sortItems() {
        // Sorts in place by label; sortWith is stable, so items with equal labels keep their
        // relative order.
        val comparator = compareBy<AppInfo> { it.label }
        items.sortWith(comparator)
        // Redraw every row
        notifyDataSetChanged()
    }
}
