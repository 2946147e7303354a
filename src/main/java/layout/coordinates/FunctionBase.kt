/*
 * Abstract two-argument function base that passes DEFAULT_ARITY, three nulls and DEFAULT_FLAG to
 * its superclass.
 */
package layout.coordinates

import kotlin.jvm.internal.i_2

abstract class FunctionBase protected constructor() :
    i_2(
        DEFAULT_ARITY,
        null,
        null,
        null,
        DEFAULT_FLAG
    ), Function2<Any?, Any?, Any?> {
    companion object {
        const val DEFAULT_ARITY = 0
        const val DEFAULT_FLAG = 0
    }
}
