/*
 * Holds one shared log tag, built once by Logger.tagWithPrefix.
 */
package constraints

import logging.Logger

internal object BatteryNotLowTag {
    val TAG: String = Logger.tagWithPrefix("BatteryNotLowTracker")
}
