/*
 * Keeps a tracked value of type T under lock; setState stores each changed value and posts a
 * listener snapshot to the main-thread executor. Subclasses supply computeState and the tracking
 * hooks.
 */
package constraints

import android.content.Context
import tasks.TaskExecutor
import app.tasks.TaskRunnable

internal abstract class ConstraintTracker<T>(
    context: Context,
    val taskExecutor: TaskExecutor
) {

    val appContext: Context = context.applicationContext
    /** guarded by [lock] */
    val listeners = LinkedHashSet<Any>()
    val lock = Any()
    /** guarded by [lock] */
    var currentState: T? = null

    abstract fun computeState(): T

    fun setState(newState: T?) = synchronized(lock) {
        val prevState = currentState
        // A null previous state always notifies, even when the new state is also null.
        if (prevState == null || prevState != newState) {
            currentState = newState
            val listenersList = listeners.toList()
            taskExecutor.mainThreadExecutor.execute(TaskRunnable(5, listenersList, this))
        }
    }

    /** Starts tracking the constraint. */
    abstract fun startTracking()

    /** Stops tracking the constraint. */
    abstract fun stopTracking()
}
