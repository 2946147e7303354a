/*
 * Listens to every notification the system posts. When the filter switch in the "AppPrefs"
 * preferences is on, it stores notifications from packages that AppManager flags as filtered as
 * AppNotification records, then cancels them. onCreate must run first: it sets up the preferences
 * object that onNotificationPosted reads, and it schedules the daily reminder.
 * onNotificationPosted checks a chain of exemptions and then the per-package flag; notifications
 * it keeps pass through buildFilteredNotification and saveFilteredNotification, which first drops
 * a near-duplicate already stored. onStartCommand, when given the REPOST_NOTIFICATIONS action,
 * posts the in-memory suppressedNotifications list as this app's own notifications and then
 * empties it.
 */
package com.belvirio.dumbphonelauncher.notification

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.IBinder
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.util.Log
import androidx.core.app.NotificationCompat
import app.launcher.AppManager
import app.notification.AppNotification
import app.notification.NotificationStorage
import com.belvirio.dumbphonelauncher.R
import java.time.Instant
import java.util.UUID

class NotificationFilterService : NotificationListenerService() {

    private lateinit var sharedPreferences: SharedPreferences
    /**
     * Holds the packages whose saved AppManager entry is not flagged as filtered. It is filled
     * once in onCreate, so later changes to saved apps reach it only when the service is created
     * again.
     */
    private val allowedPackages = mutableSetOf<String>() // Set of allowed packages
    /**
     * Lives only in memory, so its records are gone if the service process is destroyed;
     * onStartCommand reposts and then clears it.
     */
    private val suppressedNotifications = mutableListOf<AppNotification>() // List of notifications awaiting reposting

    /**
     * Compares the new record against every entry in the "FilteredNotifications" preferences. An
     * entry counts as the same when title, package and channel match exactly and the texts are at
     * most 3 edits apart: "3 new messages" against "4 new messages" is distance 1. Only the first
     * match found is removed.
     */
    fun saveFilteredNotification(context: Context, filteredNotification: AppNotification) {
        val sharedPreferences = context.getSharedPreferences("FilteredNotifications", Context.MODE_PRIVATE)
        val editor = sharedPreferences.edit()

        // Load existing notifications as pairs of notification and preference key
        val existingNotifications = sharedPreferences.all.map { (key, value) ->
            val notification = NotificationStorage.gson.fromJson(value.toString(), AppNotification::class.java)
            Pair(notification, key)
        }

        // Check if a similar notification exists
        val duplicateNotification = existingNotifications.find { (notification, _) ->
            notification.title == filteredNotification.title &&
                    notification.packageName == filteredNotification.packageName &&
                    notification.channel == filteredNotification.channel &&
                    levenshteinDistance(notification.text, filteredNotification.text) <= 3
        }

        // The old entry's removal is applied before the replacement is saved through
        // NotificationStorage.
        if (duplicateNotification != null) {
            // Replace the old notification
            editor.remove(duplicateNotification.second) // Remove old one
            editor.apply()
            NotificationStorage.saveNotification(context, filteredNotification) // Save new one
            Log.d("NotificationService", "Duplicate notification replaced: ${filteredNotification.title}")
        } else {
            // Save as a new notification
            NotificationStorage.saveNotification(context, filteredNotification)
            Log.d("NotificationService", "Notification saved: ${filteredNotification.title}")
        }
    }

    // Helper Functions

    // Edit distance between two texts, used to detect near-identical notifications
    private fun levenshteinDistance(first: String, second: String): Int {
        // Dynamic-programming table where distances[i][j] is the edit cost between the first i
        // characters of first and the first j of second. Row 0 and column 0 hold pure insertion
        // and deletion costs: "cat" against "" gives 3, and "cat" against "cut" gives 1. Memory
        // grows with the product of the two lengths.
        val distances = Array(first.length + 1) { IntArray(second.length + 1) }
        for (i in 0..first.length) {
            distances[i][0] = i
        }
        for (j in 0..second.length) {
            distances[0][j] = j
        }
        for (i in 1..first.length) {
            for (j in 1..second.length) {
                // A matching character costs 0, so the diagonal carries the earlier cost forward
                // unchanged.
                val cost = if (first[i - 1] == second[j - 1]) 0 else 1
                distances[i][j] = minOf(
                    distances[i - 1][j] + 1,
                    distances[i][j - 1] + 1,
                    distances[i - 1][j - 1] + cost
                )
            }
        }
        return distances[first.length][second.length]
    }

    // Extract notification text
    fun getNotificationText(sbn: StatusBarNotification): String {
        // Checks the text fields in a fixed order (main text, big text, summary, info, sub text)
        // and takes the first one that is present and not blank.
        val extras = sbn.notification.extras
        val candidates = listOf(
            extras.getCharSequence(Notification.EXTRA_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_INFO_TEXT)?.toString(),
            extras.getCharSequence(Notification.EXTRA_SUB_TEXT)?.toString()
        )

        val rawText = candidates
            .filterNotNull()
            .firstOrNull{!it.isBlank()}


        // Returns only the first line, trimmed, so "Hi\nsee you" becomes "Hi". With no usable
        // field the result is "", which onNotificationPosted treats as having no body.
        return rawText?.lineSequence()?.firstOrNull()?.trim() ?: ""
    }

    // Construct an AppNotification
    private fun buildFilteredNotification(notification: StatusBarNotification): AppNotification {
        // Every call gets a fresh random UUID, so the same notification never keeps one id;
        // deduplication relies on title, package, channel and text instead. A missing title
        // becomes "" and a missing channel id becomes "Channel".
        val body = getNotificationText(notification)
        val title = notification.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        val id = UUID.randomUUID().toString()
        val packageName = notification.packageName
        val appName = getAppName(packageName)
        // The when field is in epoch milliseconds; Instant.toString writes ISO-8601 UTC, the form
        // Instant.parse reads back in onStartCommand.
        val timestamp = Instant.ofEpochMilli(notification.notification.`when`).toString()
        val channel = notification.notification.channelId ?: "Channel"
        val priority = notification.notification.priority.toString()

        return AppNotification(id, appName, title, body, timestamp, channel, priority, packageName)
    }
    // Get app name from package name
    private fun getAppName(packageName: String): String {
        // Falls back to "Unknown App" when the package manager cannot find the package, for
        // example after an uninstall.
        val packageManager = this.packageManager
        return try {
            val appInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(appInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            "Unknown App"
        }
    }

    // Gathers the details of a notification that is passed through
    private fun logNotification(notification: StatusBarNotification) {
        val body = getNotificationText(notification)
        val id = UUID.randomUUID().toString()
        val packageName = notification.packageName
        val appName = getAppName(packageName)
        val title = notification.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
        val timestamp = Instant.ofEpochMilli(notification.notification.`when`).toString()
        val channel = notification.notification.channelId
        val priority = notification.notification.priority.toString()
    }

    // Lifecycle Methods

    override fun onBind(intent: Intent): IBinder? {
        return super.onBind(intent)
    }

    override fun onCreate() {
        super.onCreate()
        // This lateinit field must be set here, before any onNotificationPosted call reads it.
        sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        // Load allowed packages from the apps saved by the AppManager
        val apps = AppManager.readSavedApps(applicationContext)
        allowedPackages.clear()
        allowedPackages.addAll(apps.filter { !it.isFiltered }.map { it.packageName })
        Log.d("NotificationService", "Allowed packages updated: $allowedPackages")

        AppManager.registerReceiver(this)
        // The listener runs while notification access is on: it sets the daily reminder of what it filtered
        DailyNotificationReceiver.schedule(this)
    }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        super.onNotificationPosted(sbn)

        // Log extras for debugging (only for Gmail and Waking Up)
        if (sbn.packageName == "com.google.android.gm" || sbn.packageName == "org.wakingup.android") {
            val extras = sbn.notification.extras
            for (key in extras.keySet()) {
                Log.d("NotificationExtras", "Key: $key, Value: ${extras[key]}")
            }
        }

        // Check if filtering is enabled from shared preferences
        val filterEnabled = sharedPreferences.getBoolean("NotificationFilterEnabled", false)

        // Defaults to false, so until the key is written every notification passes through
        // untouched.
        if (filterEnabled) {

                // A notification is filtered only when all of these hold: it is not ongoing, it is
                // not a call, it has no media-session extra, it has a title or body, and its
                // package is flagged in AppManager. Calls are checked before media, so a call that
                // also carries a media session logs only the call message. Saved apps are read
                // again for each notification, so flag changes apply at once; a package with no
                // saved entry is not filtered.
                val shouldFilter = (sbn.notification.flags and Notification.FLAG_ONGOING_EVENT) == 0 &&
                        (if (sbn.notification.category == Notification.CATEGORY_CALL) {
                            Log.d("NotificationService", "Calls will not be filtered: ${sbn.packageName}")
                            false
                        } else if (sbn.notification.extras.containsKey("android.mediaSession")) {
                            Log.d("NotificationService", "Media notifications will not be filtered: ${sbn.packageName}")
                            false
                        } else run {

                            val title = sbn.notification.extras.getCharSequence(Notification.EXTRA_TITLE)?.toString()
                            val body = getNotificationText(sbn)
                            // Allow titles or content
                            if (title.isNullOrEmpty() && body.isEmpty()) {
                                false // Allow if both title and content are empty
                            } else {
                                // Check whether the package is marked as filtered in the AppManager
                                val notificationState = AppManager.readSavedApps(applicationContext).find{it.packageName == sbn.packageName}
                                notificationState?.isFiltered ?: false
                            }



                        })

            if (shouldFilter) {
                // Filter notifications from packages marked as filtered
                Log.d("NotificationService", "Filtering notification from: ${sbn.packageName}")


                    // Handle filtered notifications
                    Log.d("NotificationService", "Handling filtered notification from: ${sbn.packageName}")
                    // Failures while building or saving are caught and logged, so the notification
                    // is still cancelled afterwards even if storing it failed.
                    try {
                        val filteredNotification = buildFilteredNotification(sbn)
                        saveFilteredNotification(applicationContext, filteredNotification)
                    } catch (e: Exception) {
                        Log.e("NotificationService", "Error processing notification", e)
                    }

                // Cancel the notification
                cancelNotification(sbn.key)

            } else {
                // Pass unfiltered notifications through
                logNotification(sbn)

            }
        } else {
            // Filtering is disabled, so pass all notifications anyway
            Log.d("NotificationService", "Filtering disabled, passing through all notifications.")

            logNotification(sbn)

        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Only the REPOST_NOTIFICATIONS action does anything. Any other intent, including a null
        // one from a sticky restart, just returns START_STICKY.
        if (intent?.action == "REPOST_NOTIFICATIONS") {
            Log.d("NotificationService", "Reposting suppressed notifications")
            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Each record is reposted with this app's icon on its stored channel id, keeping the
            // original time through setWhen.
            suppressedNotifications.forEach { notification ->
                val notificationBuilder = NotificationCompat.Builder(this, notification.channel)
                    .setContentTitle(notification.title)
                    .setContentText(notification.text)
                    .setSmallIcon(R.drawable.phone_alert_icon)
                    .setWhen(Instant.parse(notification.timestamp).toEpochMilli())
                    .setPriority(Notification.PRIORITY_DEFAULT)
                    .setAutoCancel(true)

                // The tag is the source package and the id is the hash of the UUID string, so two
                // records share a slot only if both the package and the hash match.
                notificationManager.notify(notification.packageName, notification.id.hashCode(), notificationBuilder.build())
            }
            // The list is emptied after posting, so a second request does not repost the same
            // records.
            suppressedNotifications.clear()
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY
    }
}
