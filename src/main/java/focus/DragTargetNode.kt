package focus

import android.view.DragEvent
import draganddrop.DragHitTest
import dragevents.DragEventWrapper
import kotlin.jvm.internal.Ref
import modifier.DelegatingNode
import nodes.DragAndDropModifier
import nodes.NodeTraversal
import nodes.TraversalResult
import platform.DragDropManager
import platform.OwnerView
import util.OffsetPacking

/**
 * A node that keeps track of the descendant [DragTargetNode] currently under the drag position and
 * forwards drag events to it.
 */
internal class DragTargetNode : DelegatingNode(), DragAndDropModifier {
    /** The direct child [DragTargetNode] of this DragTargetNode. */
    var childTarget: DragTargetNode? = null

    override fun onReset() {
        // The node has been recycled or reset, so it no longer has a child target
        childTarget = null
    }

    /**
     * Forwards the drag started event to the child [DragTargetNode].
     *
     * @return the child's result, or false if there is no child target
     */
    fun dispatchDragStarted(event: DragEventWrapper): Boolean =
        childTarget?.dispatchDragStarted(event) ?: false

    fun dispatchDragEntered(event: DragEventWrapper) {
        childTarget?.dispatchDragEntered(event)
    }

    /**
     * The exit is forwarded down first and the link is dropped afterwards, so the whole chain
     * below this node is exited and cleared.
     */
    fun dispatchDragExited(event: DragEventWrapper) {
        childTarget?.dispatchDragExited(event)
        childTarget = null
    }

    /**
     * Finds the descendant under the drag position and sends entered or exited only to children
     * whose status changed. It then recurses into the match, so each level keeps its own
     * childTarget.
     */
    fun updateDragTarget(event: DragEventWrapper) {
        val previousDragTarget = childTarget

        val matchedDragTarget =
            when {
                // The current child is kept while the position still hits it, and then no
                // descendant search runs.
                previousDragTarget != null &&
                    (event.dragEvent as DragEvent).let { dragEvent ->
                        DragHitTest.contains(previousDragTarget, OffsetPacking.pack(dragEvent.x, dragEvent.y))
                    } -> {
                    // Return early if currentChild still matches with the drag offset
                    previousDragTarget
                }
                // Only an attached node searches; a detached one ends with no match.
                node.isAttached -> {
                    val currentDragTarget = Ref.ObjectRef<DragTargetNode?>()
                    // Traverse all descendants to see if we can find a match
                    NodeTraversal.traverseDescendants(this) { candidate: DragTargetNode ->
                        val dragAndDropManager =
                            (NodeTraversal.requireOwner(this@DragTargetNode) as OwnerView).dragAndDropManager as DragDropManager
                        // Only targets registered with the drag manager are hit-tested. The first
                        // hit in traversal order wins and cancels the rest of the search.
                        if (dragAndDropManager.interestedTargets.contains(candidate)) {
                            val dragEvent = event.dragEvent as DragEvent
                            if (DragHitTest.contains(candidate, OffsetPacking.pack(dragEvent.x, dragEvent.y))) {
                                currentDragTarget.element = candidate
                                return@traverseDescendants TraversalResult.CancelTraversal
                            }
                        }
                        TraversalResult.ContinueTraversal
                    }
                    currentDragTarget.element
                }
                else -> null
            }

        if (matchedDragTarget != null && previousDragTarget == null) {
            // previous child is null, current child is not
            matchedDragTarget.dispatchDragEntered(event)
            // The new child receives entered before it recurses, so it sees entry before its own
            // children do.
            matchedDragTarget.updateDragTarget(event)
        } else if (matchedDragTarget == null && previousDragTarget != null) {
            // previous child is not null, current child is
            previousDragTarget.dispatchDragExited(event)
        } else if (matchedDragTarget != previousDragTarget) {
            // drag target changed
            // The old target is exited before the new one is entered.
            previousDragTarget?.dispatchDragExited(event)
            matchedDragTarget?.apply {
                dispatchDragEntered(event)
                updateDragTarget(event)
            }
        } else {
            // same drag target, propagate drag moved
            matchedDragTarget?.updateDragTarget(event)
        }

        // Update the child target
        childTarget = matchedDragTarget
    }

    fun dispatchDragMoved(event: DragEventWrapper) {
        childTarget?.dispatchDragMoved(event)
    }
}
