/*
 * Converts positions between coordinate spaces for the node it wraps. When the other side is also
 * a NodeCoordinates, positionRelativeTo works through the two nodes' common ancestor, or through
 * each node's root when there is no common ancestor. Other coordinate types are first mapped into
 * the root. d maps a local position through the root's top-left. f requires q() to be true and
 * otherwise fails with an isAttached message.
 */
package layout.coordinates

import X.d_2
import Z.D_2
import Z.O_2

/**
 * Layout coordinates backed by [node].
 */
class NodeCoordinates(
    val node: D_2
) : d_2 {

    override fun q(): Boolean = node.k.e0().l

    override fun d(relativeToLocal: Long): Long {
        val layoutNode = node.k
        val root = v2.a_2.A(node)
        val topLeft = positionRelativeTo(root.n, 0L)
        val rootCoordinator = root.k
        return layoutNode.d(
            K.c_2.f(relativeToLocal, K.c_2.e(topLeft, node.k.m0(rootCoordinator, 0L)))
        )
    }

    fun positionRelativeTo(sourceCoordinates: d_2, relativeToSource: Long): Long {
        if (sourceCoordinates is NodeCoordinates) {
            val source = sourceCoordinates.node
            source.k.o0()
            val commonAncestor = node.k.Z(source.k).b0()
            val from: Long
            if (commonAncestor != null) {
                val sourceOffset = source.T(commonAncestor, false)
                // The rounded b component goes into the high 32 bits and the rounded c component
                // into the low 32 bits. For example, 3.6 and 2.2 round to 4 and 2 and pack as
                // 0x0000000400000002.
                val x = Math.round(K.c_2.b(relativeToSource))
                val difference = B1.A_2.H(
                    B1.A_2.P(
                        sourceOffset,
                        (Math.round(K.c_2.c(relativeToSource)).toLong() and 0xffffffffL) or (x.toLong() shl 32)
                    ),
                    node.T(commonAncestor, false)
                )
                // Splits the packed difference back into its high and low 32-bit halves.
                from = C1.v_2.c((difference shr 32).toInt(), (difference and 0xffffffffL).toInt())
            } else {
                // Different roots: go through each root's position and convert between the root coordinators.
                val sourceRoot = v2.a_2.A(source)
                // Each side's offset is taken to its own root and combined with that root's l, so
                // the two can be subtracted.
                val sourceInRoot = B1.A_2.P(source.T(sourceRoot, false), sourceRoot.l)
                val x = Math.round(K.c_2.b(relativeToSource))
                val absoluteOffset = B1.A_2.P(
                    sourceInRoot,
                    (Math.round(K.c_2.c(relativeToSource)).toLong() and 0xffffffffL) or (x.toLong() shl 32)
                )
                val root = v2.a_2.A(node)
                val difference = B1.A_2.H(absoluteOffset, B1.A_2.P(node.T(root, false), root.l))
                val position = C1.v_2.c((difference shr 32).toInt(), (difference and 0xffffffffL).toInt())
                // Both root coordinators must have a non-null m, or this line throws
                // NullPointerException.
                from = root.k.m!!.m0(sourceRoot.k.m!!, position)
            }
            return from
        } else {
            // Maps the point into the root's coordinates, then combines it through K.c_2.f with
            // the root coordinator's m0 result for sourceCoordinates.
            val w = findRootDelegate()
            val rootPosition = positionRelativeTo(w.n, relativeToSource)
            return K.c_2.f(rootPosition, w.k.m0(sourceCoordinates, 0L))
        }
    }

    private fun findRootDelegate(): D_2 = v2.a_2.A(node)

    override fun f(): d_2? {
        if (!q()) {
            Q1.a_2.H("LayoutCoordinate operations are only valid when isAttached is true")
            throw NullPointerException()
        }
        return (node.k.k.t.d as O_2).m?.b0()?.n
    }

    override fun t(): Long = Q1.a_2.a(node.a_3, node.b)

    override fun g(sourceCoordinates: d_2, clipBounds: Boolean): K.d_2 {
        return node.k.g(sourceCoordinates, clipBounds)
    }
}
