/*
 * Feeds an expandable list in which each group is a title from titleList. The children of a group
 * are the ActionableItems that dataList maps to that title. Group and child rows reuse convertView
 * when one is passed and are inflated otherwise. A child row shows the item's description,
 * attaches click and long-click handlers for the item, and shows an action button only for some
 * items. Ids are plain positions, so hasStableIds reports false.
 */
package app.menu

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.Button
import android.widget.TextView
import app.launcher.ActionClickListener
import app.launcher.HoldTouchListener
import app.ui.BaseThemedActivity
import app.ui.LongClickDispatcher
import com.belvirio.dumbphonelauncher.R

class TipsExpandableAdapter(
    val activity: BaseThemedActivity,
    val titleList: List<String>,
    val dataList: Map<String, List<ActionableItem>>
) : BaseExpandableListAdapter() {

    var expanded = false

    override fun getGroup(groupPosition: Int): Any {
        return titleList[groupPosition]
    }

    override fun getGroupCount(): Int {
        return titleList.size
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        val title = titleList[groupPosition]
        // Every title in titleList needs an entry in dataList, or this line and getChildrenCount
        // throw NullPointerException.
        return dataList[title]!![childPosition]
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        val title = titleList[groupPosition]
        return dataList[title]!!.size
    }

    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        // Child ids are unique only within their group, so the first child of every group has id
        // 0.
        return childPosition.toLong()
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun getGroupView(
        groupPosition: Int,
        isExpanded: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {
        val title = titleList[groupPosition]
        // convertView is a row the list recycles. A new row is inflated only when none is passed.
        var _view: View? = convertView
        if (_view == null) {
            val li = LayoutInflater.from(activity)
            _view = li.inflate(R.layout.item_tip_group, parent, false)
        }
        val tv = _view!!.findViewById<TextView>(R.id.group_title)
        tv.text = title

        return _view
    }

    override fun getChildView(
        groupPosition: Int,
        childPosition: Int,
        isLastChild: Boolean,
        convertView: View?,
        parent: ViewGroup?
    ): View? {

        var _view: View? = convertView
        if (_view == null) {
            _view = (activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater)
                .inflate(R.layout.item_tip, parent, false)
        }
        val item = getChild(groupPosition, childPosition) as ActionableItem
        val descriptionTextView = _view!!.findViewById<TextView>(R.id.tip_description)
        descriptionTextView.text = item.description
        val button = _view.findViewById<Button>(R.id.button1)
        // Visibility is set in both branches because a recycled view may still show the button
        // from an earlier item. Only items whose description starts with "To help you" show it.
        if (item.description.startsWith("To help you")) {
            button.visibility = View.VISIBLE
            button.text = item.buttonText
            // The touch listener is given this adapter and the item.
            button.setOnTouchListener(HoldTouchListener(2,this,item))
        } else {
            button.visibility = View.GONE
        }

        // Listeners are set on every bind, replacing the ones left on a recycled view by its
        // previous item.
        descriptionTextView.setOnClickListener(ActionClickListener(6,item))
        descriptionTextView.setOnLongClickListener(LongClickDispatcher(1,item))
        return _view
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}
