/*
 * Keeps the string ids of the work items given at construction, in request order. Both enqueuedIds
 * and allIds start with the same ids.
 */
package app.tasks

import core.Logger
import core.WorkItem
import model.ScreenState

import java.util.ArrayList
import java.util.HashSet

class WorkContinuation(
    val workManager: WorkController,
    val requests: List<*>  // list of WorkItem
) : ScreenState() {
    val enqueuedIds: ArrayList<String>
    var enqueued: Boolean = false
    val allIds: ArrayList<String> = ArrayList()

    init {
        enqueuedIds = ArrayList(requests.size)
        for (i in requests.indices) {
            // Every request must be a WorkItem, or construction throws ClassCastException.
            val request = requests[i] as WorkItem
            val id = request.id.toString()
            enqueuedIds.add(id)
            allIds.add(id)
        }
    }

    companion object {
        val TAG = Logger.makeTag("WorkContinuationImpl")

        fun createIdSet(o: WorkContinuation): HashSet<String> {
            val result = HashSet<String>()
            return result
        }
    }
}
