/*
 * When a group of the owner's expandable list expands, collapses the group recorded before it and
 * stores the new index on the owner, so the last expanded group is the one kept open.
 */
package app.ui

import android.widget.ExpandableListView
import com.belvirio.dumbphonelauncher.menu.HelpActivity
import com.belvirio.dumbphonelauncher.menu.TipsActivity

class ExclusiveGroupExpandListener(private val owner: BaseThemedActivity, private val mode: Int) : ExpandableListView.OnGroupExpandListener {

    @Override
    override fun onGroupExpand(expandedIndex: Int) {
        when (mode) {
            0 -> {
                // Mode 0 needs a HelpActivity owner and any other mode a TipsActivity; the cast
                // throws ClassCastException on a mismatch.
                owner as HelpActivity
                // -1 means no group is recorded yet; expanding the already recorded index
                // collapses nothing.
                if (owner.expandedGroupIndex != -1 && expandedIndex != owner.expandedGroupIndex) {
                    owner.expandableListView.collapseGroup(owner.expandedGroupIndex)
                }
                owner.expandedGroupIndex = expandedIndex
            }
            else -> {
                owner as TipsActivity
                if (owner.expandedGroupIndex != -1 && expandedIndex != owner.expandedGroupIndex) {
                    owner.expandableListView.collapseGroup(owner.expandedGroupIndex)
                }
                owner.expandedGroupIndex = expandedIndex
            }
        }
    }
}
