/*
 * Holds a single log tag made once via Logger.tagWithPrefix.
 */
package constraints

import logging.Logger

internal object ConstraintTrackerTag {
    val TAG: String = Logger.tagWithPrefix("ConstraintTracker")
}
