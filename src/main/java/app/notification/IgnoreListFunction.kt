/*
 * Casts its argument to a list of strings and returns Unit, fitting the callback shape.
 */
package app.notification

object IgnoreListFunction : (Any?) -> Any? {

    override fun invoke(p1: Any?): Any? {

        @Suppress("UNCHECKED_CAST")
        val displayValues =
            p1 as List<String?>
        return Unit
    }
}
