package app.purchase

/** One ACTIVITY_RESUMED or ACTIVITY_PAUSED event of a package, with its time in ms. */
data class UsageEventRecord(val eventType: Int, val timestamp: Long)
