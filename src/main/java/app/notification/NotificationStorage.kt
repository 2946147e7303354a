/*
 * Stores notifications as JSON strings in the FilteredNotifications preferences file, one entry
 * per key made of "notification_" and the notification id. A single Gson instance with Instant
 * serializer and deserializer adapters handles both writing and reading. Marking a notification as
 * opened is a read, change and write back of that same key.
 */
package app.notification

import android.content.Context
import android.util.Log
import androidx.core.content.edit
import com.belvirio.dumbphonelauncher.notification.NotificationFilterActivity
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.time.Instant

object NotificationStorage {
    val gson: Gson
    
    init {
        gson = GsonBuilder()
            .registerTypeAdapter(Instant::class.java, InstantSerializer())
            .registerTypeAdapter(Instant::class.java, InstantDeserializer())
            .create()
    }

    /**
     * Writes with the shared Gson, so Instant fields go through the registered InstantSerializer.
     */
    fun saveNotification(context: Context, notification: AppNotification) {
        val gson: Gson = gson
        val json = gson.toJson(notification)
        
        Log.d("SaveNotification", "JSON to be saved: $json")
        val sharedPreferences =
            context.getSharedPreferences("FilteredNotifications", Context.MODE_PRIVATE)
        // One key per id; saving the same id again overwrites the earlier entry.
        sharedPreferences.edit { putString("notification_" + notification.id, json) }
    }

    /**
     * Only the isOpened flag changes; every other field is carried over from the stored JSON.
     */
    fun markNotificationOpened(context: NotificationFilterActivity, notificationId: String) {
        val sharedPrefs = context.getSharedPreferences(
            "FilteredNotifications",
            Context.MODE_PRIVATE
        )
        val json =
            sharedPrefs.getString("notification_" + notificationId, null)

        // An id with no stored entry is logged as an error and nothing is written.
        if (json != null) {
            val n = gson.fromJson(json, AppNotification::class.java)
            n.isOpened = true
            val updatedJson = gson.toJson(n)
            sharedPrefs.edit { putString("notification_" + notificationId, updatedJson) }
            Log.d(
                "UpdateNotification",
                "Notification $notificationId isOpened updated to true"
            )
        } else {
            Log.e("UpdateNotification", "Failed to find notification $notificationId")
        }
    }
}
