package app.menu

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.belvirio.dumbphonelauncher.R
import j1.O_2
import j1.q0_2

class CountAdapter : O_2() {
     /**
      * Must be set before the list queries the adapter. a() and e() use !! and throw while items
      * is null.
      */
     var items: ArrayList<Triple<Int, String, String>>? = null

    override fun a(): Int {
        return items!!.size
    }

    override fun f(parent: ViewGroup): q0_2 {
        val itemView: View =
            LayoutInflater.from(parent.context).inflate(R.layout.item, parent, false)
        val holder = CountViewHolder(itemView)
        holder.countText = itemView.findViewById(R.id.text1)
        holder.titleText = itemView.findViewById(R.id.text2)
        holder.descriptionText = itemView.findViewById(R.id.text3)
        return holder
    }

    /**
     * Triple fields: first is the count, shown as text. second is the title. third is the
     * description.
     */
    override fun e(holder: q0_2, position: Int) {
        val viewHolder = holder as CountViewHolder
        val item = items!![position]
        viewHolder.titleText.text = item.second
        viewHolder.descriptionText.text = item.third
        viewHolder.countText.text = item.first.toString()
    }
}
