package collections

/**
 * Sorts a mutable list in place with the given comparator. The sort is stable, so equal entries
 * keep their order; a list of zero or one entry is left as it is.
 */
object ListSorting {

    fun <T> sort(list: MutableList<T>, comparator: Comparator<in T>) {
        if (list.size > 1) {
            java.util.Collections.sort(list, comparator)
        }
    }
}
