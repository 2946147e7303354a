/*
 * Keeps per-node pointer state for a tree of PointerInputNode children, each wrapping a
 * PointerInputModifierNode. processPointerInput runs first: it records coordinates, copies the
 * changes for tracked pointer ids into relevantChanges in local coordinates, derives an event type
 * with enter and exit handling, and stores it in prevPointerState. dispatchMainPass and
 * dispatchFinalPass then walk the children, and dispatchFinalPass ends the round through
 * cancelPointerInput, clearing relevantChanges and coordinates. removeStalePointerId and
 * cancelPointerInput prune pointerIds.
 */
package pointer

import android.view.MotionEvent
import collections.LongSparseArray
import collections.ObjectList
import event.PointerEventTypes
import geometry.Offsets
import hittest.NodeParent
import input.InternalPointerEvent
import input.MotionEventHolder
import layout.coordinates.LayoutCoordinates
import modifier.PointerInputModifierNode
import node.ElementNode
import node.NodeCoordinates
import node.NodeUtils
import state.PointerIdArray
import vector.MutableVector

class PointerInputNode(val pointerInputFilter: PointerInputModifierNode) : NodeParent(0.toByte(), 21) {
    /**
     * Set by processPointerInput and cleared at the end of dispatchFinalPass; the dispatch passes
     * assert it with !!, so they throw unless processPointerInput reached this node first in the
     * same round.
     */
    var coordinates: NodeCoordinates? = null
    /**
     * Last event built by processPointerInput: data holds the list of local changes and value the
     * event type. cancelPointerInput reads it, and the next processPointerInput compares positions
     * against it.
     */
    var prevPointerState: PointerIdArray? = null
    /**
     * Snapshot of isPointerOver taken in cancelPointerInput, so the next round can detect a change
     * of over state.
     */
    var wasPointerOver: Boolean = false
    /**
     * Pointer ids this node tracks: value is the count and data a LongArray, starting with room
     * for two ids.
     */
    val pointerIds: PointerIdArray = PointerIdArray().apply { data = LongArray(2) }
    /**
     * Maps each pointer id to this node's local copy of its change; entries persist across
     * processPointerInput calls until dispatchFinalPass clears them.
     */
    val relevantChanges: LongSparseArray = LongSparseArray(2)
    var isPointerOver: Boolean = true
    /**
     * True when the previous round's event type was 5, the type that hover exit maps to; a 4 is
     * then not turned into 3.
     */
    var wasPointerOverDirty: Boolean = true

    fun dispatchCancel() {
        // Children are cancelled first, depth first, before this node's own filter is checked.
        val vector = children as MutableVector
        val size = vector.size
        val content = vector.content
        for (i in 0 until size) {
            (content[i] as PointerInputNode).dispatchCancel()
        }
        val node = pointerInputFilter
        if (node is ElementNode) {
            // The wrapped element is never a pointer input modifier, so this cast always fails
            if (node.element == null) {
                throw NullPointerException(
                        "null cannot be cast to non-null type androidx.compose.ui.input.pointer.PointerInputModifier"
                )
            }
            throw ClassCastException()
        }
    }

    /**
     * Returns true only when there were relevant changes and the filter was attached, but the
     * cleanup after the if runs in every case.
     */
    fun dispatchFinalPass(pointerEvent: InternalPointerEvent): Boolean {
        val changes = relevantChanges
        var dispatched = false
        if (!changes.isEmpty()) {
            val node = pointerInputFilter
            if (node.isAttached) {
                prevPointerState!!
                coordinates!!
                if (node is ElementNode) {
                    // The wrapped element is never a pointer input modifier, so this cast always fails
                    if (node.element == null) {
                        throw NullPointerException(
                                "null cannot be cast to non-null type androidx.compose.ui.input.pointer.PointerInputModifier"
                        )
                    }
                    throw ClassCastException()
                }
                if (node.isAttached) {
                    val vector = children as MutableVector
                    val size = vector.size
                    val content = vector.content
                    for (i in 0 until size) {
                        (content[i] as PointerInputNode).dispatchFinalPass(pointerEvent)
                    }
                }
                dispatched = true
            }
        }
        // Pointer state is pruned, relevantChanges emptied and coordinates dropped whether or not
        // anything was dispatched, so the next round must begin with processPointerInput.
        cancelPointerInput(pointerEvent)
        changes.clear()
        coordinates = null
        return dispatched
    }

    /**
     * Uses the same gating as dispatchFinalPass but does no cleanup; isMainPass is only passed on
     * to the children, and the filter is checked again after them.
     */
    fun dispatchMainPass(pointerEvent: InternalPointerEvent, isMainPass: Boolean): Boolean {
        var dispatched = false
        if (!relevantChanges.isEmpty()) {
            val node = pointerInputFilter
            if (node.isAttached) {
                prevPointerState!!
                coordinates!!
                if (node is ElementNode) {
                    // The wrapped element is never a pointer input modifier, so this cast always fails
                    if (node.element == null) {
                        throw NullPointerException(
                                "null cannot be cast to non-null type androidx.compose.ui.input.pointer.PointerInputModifier"
                        )
                    }
                    throw ClassCastException()
                }
                if (node.isAttached) {
                    val vector = children as MutableVector
                    val size = vector.size
                    val content = vector.content
                    for (i in 0 until size) {
                        val child = content[i] as PointerInputNode
                        coordinates!!
                        child.dispatchMainPass(pointerEvent, isMainPass)
                    }
                }
                if (node.isAttached) {
                    if (node is ElementNode) {
                        // The wrapped element is never a pointer input modifier, so this cast always fails
                        if (node.element == null) {
                            throw NullPointerException(
                                    "null cannot be cast to non-null type androidx.compose.ui.input.pointer.PointerInputModifier"
                            )
                        }
                        throw ClassCastException()
                    }
                }
                dispatched = true
            }
        }
        return dispatched
    }

    /**
     * Walks the whole subtree: each node holding pointerId forgets it, along with its relevant
     * change, when the node is absent from hitNodes. Children are visited whether or not this node
     * held the id.
     */
    fun removeStalePointerId(pointerId: Long, hitNodes: ObjectList) {
        val ids = pointerIds
        if (ids.contains(pointerId)) {
            val content = hitNodes.content
            val size = hitNodes.size
            var index = -1
            for (i in 0 until size) {
                if (equals(content[i])) {
                    index = i
                    break
                }
            }
            // Drop the pointer when this node is no longer among the hit nodes
            if (index < 0) {
                val count = ids.value
                for (i in 0 until count) {
                    if (pointerId == (ids.data as LongArray)[i]) {
                        ids.removeAt(i)
                        break
                    }
                }
                relevantChanges.remove(pointerId)
            }
        }
        val vector = children as MutableVector
        val childCount = vector.size
        val childContent = vector.content
        for (i in 0 until childCount) {
            (childContent[i] as PointerInputNode).removeStalePointerId(pointerId, hitNodes)
        }
    }

    override fun processPointerInput(
            changes: LongSparseArray,
            parentCoordinates: LayoutCoordinates,
            pointerEvent: InternalPointerEvent,
            isMainPass: Boolean
    ): Boolean {
        // The superclass call runs first; its result is kept as childHit and later disables the
        // unchanged-move check.
        val childHit = super.processPointerInput(changes, parentCoordinates, pointerEvent, isMainPass)
        val node = pointerInputFilter
        // A detached filter leaves all state as it is and reports a change.
        if (!node.isAttached) {
            return true
        }
        coordinates = NodeUtils.requireCoordinator(node, 16)
        // Keep local copies of the changes for the pointers this node tracks
        val changeCount = changes.size()
        // Changes for untracked ids are skipped, as are changes whose previous or current position
        // is invalid. Historical samples with invalid positions are dropped, and the rest are
        // mapped from parentCoordinates into this node's coordinates.
        for (i in 0 until changeCount) {
            val pointerId = changes.keyAt(i)
            val change = changes.valueAt(i) as PointerInputChange
            if (pointerIds.contains(pointerId)) {
                val previousPosition = change.previousPosition
                if (Offsets.isValid(previousPosition)) {
                    val position = change.position
                    if (Offsets.isValid(position)) {
                        val historical = ArrayList<HistoricalChange>(change.historical.size)
                        val source = change.historical
                        val sourceSize = source.size
                        for (j in 0 until sourceSize) {
                            val historicalChange = source[j] as HistoricalChange
                            val historicalPosition = historicalChange.position
                            if (Offsets.isValid(historicalPosition)) {
                                val localHistoricalPosition =
                                        coordinates!!.localPositionOf(parentCoordinates, historicalPosition)
                                historical.add(
                                        HistoricalChange(
                                                historicalChange.uptimeMillis,
                                                localHistoricalPosition,
                                                historicalChange.originalEventPosition
                                        )
                                )
                            }
                        }
                        val localPreviousPosition = coordinates!!.localPositionOf(parentCoordinates, previousPosition)
                        val localPosition = coordinates!!.localPositionOf(parentCoordinates, position)
                        val localChange = PointerInputChange(
                                change.id,
                                change.uptimeMillis,
                                localPosition,
                                change.pressed,
                                change.pressure,
                                change.previousUptimeMillis,
                                localPreviousPosition,
                                change.previousPressed,
                                change.type,
                                historical,
                                change.scrollDelta,
                                change.originalEventPosition
                        )
                        localChange.consumed = change.consumed
                        relevantChanges.put(pointerId, localChange)
                    }
                }
            }
        }
        // With nothing relevant, the node forgets all its ids and children and returns true,
        // leaving prevPointerState as it was.
        if (relevantChanges.isEmpty()) {
            pointerIds.value = 0
            (children as MutableVector).clear()
            return true
        }
        // Iterating from the end stops removeAt from shifting entries not yet visited; for ids [3,
        // 7] and a batch holding only 7, index 1 keeps 7 and index 0 drops 3, leaving [7].
        for (i in pointerIds.value - 1 downTo 0) {
            if (changes.indexOfKey((pointerIds.data as LongArray)[i]) < 0) {
                pointerIds.removeAt(i)
            }
        }
        val changeList = ArrayList<Any?>(relevantChanges.size())
        val relevantCount = relevantChanges.size()
        for (i in 0 until relevantCount) {
            changeList.add(relevantChanges.valueAt(i))
        }
        // The event reuses PointerIdArray: data becomes the change list, in relevantChanges index
        // order, and value the event type.
        val event = PointerIdArray()
        event.data = changeList
        val eventHolder = pointerEvent.rawEvent as MotionEventHolder
        (eventHolder.motionEvent as MotionEvent?)?.buttonState
        (eventHolder.motionEvent as MotionEvent?)?.metaState
        val motionEvent = eventHolder.motionEvent as MotionEvent?
        // Derive the event type from the motion event action, or from the press state when there is none
        val type: Int
        if (motionEvent == null) {
            // Starts at 3 and takes the first change in list order whose press state flips: a
            // release gives 2 and a new press gives 1, so changes [held, newly pressed] give 1.
            var result = 3
            val size = changeList.size
            for (i in 0 until size) {
                val change = changeList[i] as PointerInputChange
                val previousPressed = change.previousPressed
                val pressed = change.pressed
                if (previousPressed && !pressed) {
                    result = 2
                    break
                }
                if (!previousPressed && pressed) {
                    result = 1
                    break
                }
            }
            type = result
        } else {
            // MotionEvent masked actions: down and pointer down give 1, up and pointer up give 2,
            // move and hover move give 3, scroll gives 6, hover enter 4, hover exit 5, and
            // anything else 0.
            type = when (motionEvent.actionMasked) {
                0, 5 -> 1
                1, 6 -> 2
                2, 7 -> 3
                8 -> 6
                9 -> 4
                10 -> 5
                else -> 0
            }
        }
        event.value = type
        // Only the first change whose pointer issues enter and exit events drives the over-state
        // logic below.
        var enterExitChange: PointerInputChange? = null
        val listSize = changeList.size
        for (i in 0 until listSize) {
            val candidate = changeList[i] as PointerInputChange
            if (pointerEvent.issuesEnterExit(candidate.id)) {
                enterExitChange = candidate
                break
            }
        }
        if (enterExitChange != null) {
            val pressed = enterExitChange.pressed
            // Outside the main pass the pointer counts as not over; in the main pass it is
            // rechecked only when it is not already over and the pointer is or was pressed.
            if (!isMainPass) {
                isPointerOver = false
            } else if (!isPointerOver && (pressed || enterExitChange.previousPressed)) {
                // measuredSize packs the width in the upper 32 bits and the height in the lower
                // 32; at 100 by 50, position (120, 10) is beyond the width, so isPointerOver
                // becomes false, while (40, 10) or an edge value such as x = 100 makes it true.
                val size = coordinates!!.measuredSize
                val position = enterExitChange.position
                val x = Offsets.getX(position)
                val y = Offsets.getY(position)
                isPointerOver = !(x < 0f || x > (size shr 32).toInt() || y < 0f || y > (size and 0xffffffffL).toInt())
            }
            // A change of over state turns a 3, 4 or 5 into 4 when over and 5 when not. Otherwise
            // a 4 while already over, with no exit last round, becomes 3, and a 5 while still over
            // and pressed becomes 3.
            if (isPointerOver != wasPointerOver && (PointerEventTypes.isSame(event.value, 3) ||
                            PointerEventTypes.isSame(event.value, 4) || PointerEventTypes.isSame(event.value, 5))
            ) {
                event.value = if (isPointerOver) 4 else 5
            } else if (PointerEventTypes.isSame(event.value, 4) && wasPointerOver && !wasPointerOverDirty) {
                event.value = 3
            } else if (PointerEventTypes.isSame(event.value, 5) && isPointerOver && pressed) {
                event.value = 3
            }
        }
        var changed = true
        // Only a move with no child hit can be reported unchanged: the change count must match
        // prevPointerState and every position must be equal by index, so a previous [(10, 10)] and
        // a current [(10, 10)] return false.
        if (!childHit && PointerEventTypes.isSame(event.value, 3)) {
            val previous = prevPointerState
            if (previous != null) {
                val previousChanges = previous.data as ArrayList<*>
                val currentChanges = event.data as ArrayList<*>
                if (previousChanges.size == currentChanges.size) {
                    changed = false
                    val size = currentChanges.size
                    for (i in 0 until size) {
                        val previousChange = previousChanges[i] as PointerInputChange
                        val currentChange = currentChanges[i] as PointerInputChange
                        if (!Offsets.areEqual(previousChange.position, currentChange.position)) {
                            changed = true
                            break
                        }
                    }
                }
            }
        }
        // prevPointerState is replaced on every call that gets this far, even when the result is
        // false.
        prevPointerState = event
        return changed
    }

    override fun cancelPointerInput(pointerEvent: InternalPointerEvent) {
        super.cancelPointerInput(pointerEvent)
        // Without an event from processPointerInput there is nothing to prune, and the over flags
        // stay untouched.
        val prevPointerState = prevPointerState ?: return
        wasPointerOver = isPointerOver
        val changes = prevPointerState.data as ArrayList<*>
        val size = changes.size
        for (i in 0 until size) {
            val change = changes[i] as PointerInputChange
            val pressed = change.pressed
            val id = change.id
            val issuesEnterExit = pointerEvent.issuesEnterExit(id)
            val over = isPointerOver
            // Pressed pointers are always kept; a released pointer is dropped when its id issues
            // no enter and exit events or when it is not over this node.
            if (!pressed && !issuesEnterExit || !pressed && !over) {
                val ids = pointerIds
                val count = ids.value
                for (j in 0 until count) {
                    if (id == (ids.data as LongArray)[j]) {
                        ids.removeAt(j)
                        break
                    }
                }
            }
        }
        isPointerOver = false
        wasPointerOverDirty = PointerEventTypes.isSame(prevPointerState.value, 5)
    }

    override fun toString(): String {
        return "Node(pointerInputFilter=$pointerInputFilter, " +
                "children=${children as MutableVector}, " +
                "pointerIds=$pointerIds)"
    }
}
