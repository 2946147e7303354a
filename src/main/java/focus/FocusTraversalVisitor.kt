package focus

import nodes.TraversalResult

/**
 * Clears the child target of every attached [DragTargetNode] it visits and skips the subtrees of
 * detached ones.
 */
internal class FocusTraversalVisitor : (DragTargetNode) -> TraversalResult {
    override operator fun invoke(dragTarget: DragTargetNode): TraversalResult {
        // Detached nodes are skipped together with their subtrees; attached ones lose their child
        // target and traversal continues.
        return if (!dragTarget.node.isAttached) {
            TraversalResult.SkipSubtreeAndContinueTraversal
        } else {
            dragTarget.childTarget = null
            TraversalResult.ContinueTraversal
        }
    }
}
