/*
 * Holds a single log tag, created once through Logger.tagWithPrefix.
 */
package constraints

import logging.Logger

internal object BroadcastConstraintTag {
    val TAG: String = Logger.tagWithPrefix("BrdcstRcvrCnstrntTrckr")
}
