package app.launcher

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.R

/**
 * The app list of the app drawer and of the slot picker: one row per app showing its label. A tap
 * hands the row's app to onItemClick, a long press to onItemLongClick. With abbreviateHeadings a
 * long label stays on one line and ends in an ellipsis. submitList diffs the new list against the
 * shown one, so only changed rows are redrawn.
 */
class AppListAdapter(
    private val onItemClick: (AppInfo) -> Any,
    private val onItemLongClick: (AppInfo) -> Any,
    private val abbreviateHeadings: Boolean
) : ListAdapter<AppInfo, AppViewHolder>(AppDiff) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_app, parent, false)
        val holder = AppViewHolder(view)
        holder.title = view.findViewById(R.id.appLabel)
        if (abbreviateHeadings) {
            holder.title.setSingleLine(true)
            holder.title.ellipsize = TextUtils.TruncateAt.END
        }
        // The position is read at click time, so a row moved by a later list still hands over the
        // app it shows.
        view.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemClick(getItem(position))
        }
        view.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onItemLongClick(getItem(position))
            true
        }
        return holder
    }

    override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
        holder.title.text = getItem(position).label
    }

    /** Rows are the same app when the package matches, and unchanged when every field matches. */
    private object AppDiff : DiffUtil.ItemCallback<AppInfo>() {
        override fun areItemsTheSame(oldItem: AppInfo, newItem: AppInfo) = oldItem.packageName == newItem.packageName

        override fun areContentsTheSame(oldItem: AppInfo, newItem: AppInfo) = oldItem == newItem
    }
}
