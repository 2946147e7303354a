/*
 * Function of one argument that casts it to the type chosen by kind, failing on a mismatch, and
 * then returns Unit. The companion holds instances for kinds 0 and 1.
 */
package layout.coordinates

import L.s_2
import X.h
import kotlin.jvm.internal.k_2

class Function1Adapter(arity: Int, val kind: Int) : k_2(arity),
    Function1<Any?, Any?> {
    companion object {
        val UNIT_INSTANCE = Function1Adapter(1, 0)
        val NOOP_INSTANCE = Function1Adapter(1, 1)
    }
override fun invoke(p1: Any?): Any {
    when(kind) {

    0 -> {p1 as s_2?

        return Unit
    }
    else -> {p1 as h?

        return Unit
    }
    }
}}
