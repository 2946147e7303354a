/*
 * Screens focus-search candidates: returns false for focusTarget itself, throws when a candidate
 * equals owner.d, and passes every other candidate to onFound.
 */
package focus

import androidx.compose.ui.focus.a_2
import focustarget.FocusTargetNode

internal class TraversalLambda(
    val focusTarget: FocusTargetNode,
    val owner: a_2,
    val onFound: (FocusTargetNode) -> Boolean
) : (FocusTargetNode) -> Boolean {
    override fun invoke(candidate: FocusTargetNode): Boolean {
        return when {
            candidate == focusTarget -> false
            candidate == owner.d -> error("Focus search landed at the root.")
            else -> onFound(candidate)
        }
    }
}
