/*
 * Holds one log tag, built once with Logger.tagWithPrefix.
 */
package constraints

import logging.Logger

internal object BatteryChargingTag {
    val TAG: String = Logger.tagWithPrefix("BatteryChrgTracker")
}
