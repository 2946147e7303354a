/*
 * Holds one stored notification with its fields as strings; only isOpened can change after
 * creation, which lets a row be shown as read.
 */
package app.notification

data class AppNotification(
    val id: String,
    val appName: String,
    val title: String,
    val text: String,
    val timestamp: String,
    val channel: String,
    val priority: String,
    val packageName: String,
    val isHighlighted: Boolean = false,
    var isOpened: Boolean = false
)
