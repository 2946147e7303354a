/*
 * Tracks which checkable views in a group are checked, keeping their ids in a set and the views in
 * a map by id, with optional single-selection and at-least-one-checked rules. The two main fields
 * are typed loosely. The no-argument constructor fills them with the map and set that the check,
 * uncheck and id methods cast them back to. The second constructor stores a context and a name
 * there instead, so calling those methods on such an instance fails the cast.
 */
package app.selection

import android.content.Context
import android.view.ViewGroup
import java.io.Serializable

class CheckedSelectionGroup {

    // Checkable views by id, or the context when built with the second constructor
    val viewsById: Any

    // Checked view ids, or the name when built with the second constructor
    val checkedIds: Serializable?

    var callback: Any? = null

    var singleSelection = false
    var selectionRequired = false

    constructor() {
        viewsById = HashMap<Int, CheckableView>()
        checkedIds = HashSet<Int>()
    }

    constructor(context: Context, name: String?, callback: D.t_2, singleSelection: Boolean, selectionRequired: Boolean) {
        viewsById = context
        checkedIds = name
        this.callback = callback
        this.singleSelection = singleSelection
        this.selectionRequired = selectionRequired
    }

    /**
     * Returns false when the view is already checked. In single-selection mode the view checked
     * before is unchecked first. Otherwise getFirstCheckedId gives -1 and the map lookup finds
     * nothing to uncheck.
     */
    fun checkView(view: CheckableView): Boolean {
        val viewId = view.id
        val ids = checkedIds as HashSet<Int>
        if (ids.contains(viewId)) return false
        (viewsById as HashMap<Int, CheckableView>)[getFirstCheckedId()]?.let { uncheckView(it, false) }
        val added = ids.add(viewId)
        if (!view.isChecked) view.isChecked = true
        return added
    }

    /**
     * Returns, in child order, the ids of the direct children that are checkable and marked
     * checked here. Nested views are not searched.
     */
    fun getCheckedIdsIn(container: ViewGroup): ArrayList<Int> {
        val checkedIdsSnapshot = HashSet(checkedIds as HashSet<Int>)
        val alsoCheckedViews = ArrayList<Int>()
        for (i in 0 until container.childCount) {
            val child = container.getChildAt(i)
            if (child is CheckableView && checkedIdsSnapshot.contains(child.id)) {
                alsoCheckedViews.add(child.id)
            }
        }
        return alsoCheckedViews
    }

    /**
     * Returns -1 when single selection is off or nothing is checked. With single selection and
     * checked ids {5}, it returns 5.
     */
    fun getFirstCheckedId(): Int {
        return if (singleSelection && (checkedIds as HashSet<Int>).isNotEmpty()) (checkedIds as HashSet<Int>).iterator().next() else -1
    }

    fun dispatchSelection() {
        val cb = callback as O2.f_2? ?: return
        HashSet(checkedIds as HashSet<Int>)
        val impl = cb.a
        val listener = impl.g
        if (listener != null) {
            impl.h.getCheckedIdsIn(impl)
            val group = (listener as O2.f_2).a
            if (group.h.singleSelection) {
                group.getCheckedChipId()
                throw NullPointerException()
            }
        }
    }

    /**
     * The enforce flag keeps the last checked view checked. With ids {3}, unchecking view 3 with
     * true re-checks it and returns false.
     */
    fun uncheckView(view: CheckableView, enforceAtLeastOneChecked: Boolean): Boolean {
        val viewId = view.id
        val ids = checkedIds as HashSet<Int>
        if (!ids.contains(viewId)) return false
        if (enforceAtLeastOneChecked && ids.size == 1 && ids.contains(viewId)) {
            view.isChecked = true
            return false
        }
        val removed = ids.remove(viewId)
        if (view.isChecked) view.isChecked = false
        return removed
    }
}
