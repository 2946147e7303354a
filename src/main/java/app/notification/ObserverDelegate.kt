/*
 * Adapts a function to a LiveData Observer. Equality and hash come from the wrapped function, so
 * two wrappers around the same function count as the same observer.
 */
package app.notification

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class ObserverDelegate(
    val delegate: (Any?) -> Any?,
    private val kind: Int
) : Observer<Any?>, FunctionAdapter {

    override fun getFunctionDelegate(): Function<*> = delegate

    override fun equals(other: Any?): Boolean {
        return other is Observer<*> &&
                other is FunctionAdapter &&
                delegate == other.getFunctionDelegate()
    }

    override fun hashCode(): Int = delegate.hashCode()

    override fun onChanged(t: Any?) {
        val function = delegate
        // Each value is passed to the function, and its return value is dropped.
        function.invoke(t)
    }

    constructor(function: (Any?) -> Any?) : this(function, 0)
}
