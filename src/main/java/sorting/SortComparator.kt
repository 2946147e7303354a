package sorting

import app.notification.AppNotification
import java.time.Instant

/**
 * Orders AppNotification entries by the time they were posted (their ISO-8601 timestamp). Kinds
 * 7 (load), 11 (list handed to NotificationFilterActivity), 13 (sort toggle) and 14 (undo re-insert)
 * put the newest first; kind 12 (sort toggle) puts the oldest first.
 */
class SortComparator<T>(private val kind: Int) : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        val first = Instant.parse((a as AppNotification).timestamp)
        val second = Instant.parse((b as AppNotification).timestamp)
        return when (kind) {
            12 -> first.compareTo(second)
            else -> second.compareTo(first)
        }
    }
}
