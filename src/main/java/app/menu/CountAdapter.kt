/*
 * Shows a RecyclerView list with one row for each (count, title, description) triple in items.
 * onCreateViewHolder inflates the row layout and stores its three text views on a CountViewHolder.
 * onBindViewHolder casts the holder back and fills those views from the triple at the given
 * position.
 */
package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.R

class CountAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
     /**
      * Must be set before the list queries the adapter. getItemCount() and onBindViewHolder() use
      * !! and throw while items is null.
      */
     var items: ArrayList<Triple<Int, String, String>>? = null

    override fun getItemCount(): Int {
        return items!!.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false)
        val holder = CountViewHolder(itemView)
        holder.countText = itemView.findViewById(R.id.text1)
        holder.titleText = itemView.findViewById(R.id.text2)
        holder.descriptionText = itemView.findViewById(R.id.text3)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever creates a CountViewHolder.
        val viewHolder = holder as CountViewHolder
        val item = items!![position]
        viewHolder.titleText.text = item.second
        viewHolder.descriptionText.text = item.third
        // The Int count is shown as its decimal string, so 3 is shown as "3".
        viewHolder.countText.text = item.first.toString()
    }
}
