package app.ui

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Base64
import android.util.Log
import com.android.billingclient.api.Purchase
import com.belvirio.dumbphonelauncher.menu.MainActivity
import java.util.Arrays
import java.util.Collections
import kotlin.jvm.internal.Ref

/**
 * Shared callback object: [kind] selects whether it acts as the subscription query listener
 * or as one of the event store operations.
 */
class DatabaseTask : P1.h, k2.b_2<Any?>, j2.f_2<Any?, Any?> {
    /**
     * kind picks the role: 0 is the subscription listener, 2 inserts one event, 3 reads events and
     * any other value builds client metrics.
     */
    val kind: Int
    val owner: Any?
    val firstArg: Any?
    val secondArg: Any?

    constructor(owner: Any?, firstArg: Any?, secondArg: Any?, kind: Int) : super() {
        this.kind = kind
        this.owner = owner
        this.firstArg = firstArg
        this.secondArg = secondArg
    }

    /**
     * The activity goes in secondArg and hasInApp in firstArg. a() casts them back in that order,
     * so the two must stay matched.
     */
    constructor(inAppQuerySuccess: Ref.BooleanRef, activity: MainActivity, hasInApp: Ref.BooleanRef) : super() {
        this.kind = 0
        this.owner = inAppQuerySuccess
        this.secondArg = activity
        this.firstArg = hasInApp
    }

    override fun b(): Any? {
        val scheduler = owner as h2.a_2
        val store = scheduler.d as j2.h
        val transportContext = firstArg as c2.j_2
        val event = secondArg as c2.i_2

        val ACTION = "TRuntime." + "SQLiteEventStore"
        if (Log.isLoggable(ACTION, Log.DEBUG)) {
            Log.d(ACTION, "Storing event with priority=" + transportContext.c + ", name=" + event.a + " for destination " + transportContext.a)
        }

        // Runs the kind 2 task, which inserts the event or returns -1 when storage is full. The id
        // is discarded here.
        store.i(DatabaseTask(store, event, transportContext, 2)) as Long
        scheduler.a.a(transportContext, 1, false)
        return null
    }

    override fun a(subsResult: P1.g_2, subPurchases: List<Purchase>) {
        val inAppQuerySuccess = owner as Ref.BooleanRef
        val activity = secondArg as MainActivity
        val hasInApp = firstArg as Ref.BooleanRef

        // A response code of 0 counts as a successful subscription query. Any other code leaves
        // purchaseNotFound true.
        val subsQuerySuccess = (subsResult.a == 0)
        var purchaseNotFound = true

        if (subsQuerySuccess && subPurchases.isNotEmpty()) {
            for (purchase in subPurchases) {
                activity.handlePurchase(purchase)
            }
            if (subPurchases.any { purchase -> purchase.a() == 1 }) {
                purchaseNotFound = false
            }
        }

        // Premium is only recomputed when both queries succeeded. Otherwise the current status is
        // kept, so an offline or store error never downgrades the user.
        if (inAppQuerySuccess.element && subsQuerySuccess) {
            val prefs = activity.getSharedPreferences("SkuStatusPrefs", Context.MODE_PRIVATE)
            val keys = listOf("support_symbolic", "support_slight", "support", "nokia", "light_phone", "lifetime_access", "launcher")
            // A true flag under any of these keys keeps premium even when no live purchase was
            // returned.
            val hasSavedPremium = keys.any { prefs.getBoolean(it, false) }

            if (hasSavedPremium) {
                activity.applySavedPremium()
            }

            // Premium if the in-app query found one, any subscription purchase has a() == 1, or a
            // saved flag is set.
            activity.updatePremiumStatus(hasInApp.element || !purchaseNotFound || hasSavedPremium)
        } else {
            Log.d("Billing", "In-app or subs query failed: offline or store error. Not reverting user to free.")
        }
    }

    override fun apply(t: Any?): Any? {
        return when (kind) {
            2 -> {
                // Stores one event, unless the database has reached its size limit
                val database = t as SQLiteDatabase
                val store = owner as j2.h
                val pageCount = store.d().compileStatement("PRAGMA page_count").simpleQueryForLong()
                // Database size is page_size * page_count. For example, 4096 * 250 = 1,024,000
                // bytes.
                val databaseSize = store.d().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val config = store.d
                val maxStorageSize = config.a
                val event = firstArg as c2.i_2
                val transportName = event.a
                val result: Long
                // At or over the limit, the event is not written. One CACHE_FULL drop is recorded
                // for its transport name and -1 is returned instead of a row id.
                if (databaseSize >= maxStorageSize) {
                    store.k(1L, f2.c_2.CACHE_FULL, transportName)
                    result = -1L
                } else {
                    val transportContext = secondArg as c2.j_2
                    // An existing transport context row is reused, so each context is inserted
                    // only once.
                    val existingContextId: Long? = j2.h.f(database, transportContext)
                    val contextId: Long
                    if (existingContextId != null) {
                        contextId = existingContextId
                    } else {
                        val values = ContentValues()
                        values.put("backend_name", transportContext.a)
                        values.put("priority", m2.a_2.a(transportContext.c))
                        // A new context starts with next_request_ms 0.
                        values.put("next_request_ms", 0)
                        val extras = transportContext.b
                        if (extras != null) {
                            // Extras are stored as Base64 text with default flags. The column is
                            // left unset when there are none.
                            values.put("extras", Base64.encodeToString(extras, 0))
                        }
                        contextId = database.insert("transport_contexts", null, values)
                    }
                    val payload = event.c
                    val bytes = payload.b
                    val maxBlobSize = config.e
                    // Payloads up to maxBlobSize bytes are stored in the events row. Larger ones
                    // get an empty payload there and go to event_payloads.
                    val inline = bytes.size <= maxBlobSize
                    val values = ContentValues()
                    values.put("context_id", contextId)
                    values.put("transport_name", transportName)
                    values.put("timestamp_ms", event.d)
                    values.put("uptime_ms", event.e)
                    values.put("payload_encoding", payload.a.a)
                    values.put("code", event.b)
                    values.put("num_attempts", 0)
                    values.put("inline", inline)
                    values.put("payload", if (inline) bytes else ByteArray(0))
                    val eventId = database.insert("events", null, values)
                    if (!inline) {
                        // Payloads that are too large are split into numbered chunks
                        val chunkCount = Math.ceil(bytes.size.toDouble() / maxBlobSize).toInt()
                        for (sequenceNum in 1..chunkCount) {
                            val chunk = Arrays.copyOfRange(bytes, (sequenceNum - 1) * maxBlobSize, Math.min(sequenceNum * maxBlobSize, bytes.size))
                            val chunkValues = ContentValues()
                            chunkValues.put("event_id", eventId)
                            chunkValues.put("sequence_num", sequenceNum)
                            chunkValues.put("bytes", chunk)
                            database.insert("event_payloads", null, chunkValues)
                        }
                    }
                    // Each metadata entry becomes its own row. Keys and values must be Strings or
                    // the casts throw.
                    for (entry in Collections.unmodifiableMap(event.f).entries) {
                        val metadataValues = ContentValues()
                        metadataValues.put("event_id", eventId)
                        metadataValues.put("name", entry.key as String)
                        metadataValues.put("value", entry.value as String)
                        database.insert("event_metadata", null, metadataValues)
                    }
                    result = eventId
                }
                result
            }
            3 -> {
                // Reads stored events into the given list
                val cursor = t as Cursor
                val store = owner as j2.h
                while (cursor.moveToNext()) {
                    val eventId = cursor.getLong(0)
                    // Column order is assumed: 0 id, 1 transport name, 2 timestamp, 3 uptime, 4
                    // encoding, 5 payload, 6 code, 7 inline flag.
                    val inline = cursor.getInt(7) != 0
                    val builder = c2.h()
                    builder.f = HashMap()
                    // A row without a transport name aborts the whole read with an exception.
                    val transportName = cursor.getString(1) ?: throw NullPointerException("Null transportName")
                    builder.a = transportName
                    builder.d = cursor.getLong(2)
                    builder.e = cursor.getLong(3)
                    if (inline) {
                        val encodingName = cursor.getString(4)
                        // A null encoding name falls back to j2.h.f.
                        val encoding = if (encodingName == null) j2.h.f else Z1.b_2(encodingName)
                        val blob = cursor.getBlob(5)
                        builder.c = c2.l_2(encoding, blob)
                    } else {
                        val encodingName = cursor.getString(4)
                        val encoding = if (encodingName == null) j2.h.f else Z1.b_2(encodingName)
                        // Chunks are read ordered by sequence_num, so concatenation rebuilds the
                        // original byte order.
                        val payloadCursor = store.d()
                            .query("event_payloads", arrayOf("bytes"), "event_id = ?",
                                arrayOf(eventId.toString()), null, null, "sequence_num")
                        val bytes = try {
                            val chunks = ArrayList<ByteArray>()
                            var totalSize = 0
                            while (payloadCursor.moveToNext()) {
                                val blob = payloadCursor.getBlob(0)
                                chunks.add(blob)
                                totalSize += blob.size
                            }
                            // With no chunk rows, the payload is an empty array.
                            val joined = ByteArray(totalSize)
                            var offset = 0
                            for (index in 0 until chunks.size) {
                                val chunk = chunks[index]
                                System.arraycopy(chunk, 0, joined, offset, chunk.size)
                                offset += chunk.size
                            }
                            joined
                        } finally {
                            // The chunk cursor is closed even if reading fails.
                            payloadCursor.close()
                        }
                        builder.c = c2.l_2(encoding, bytes)
                    }
                    // code is only set when the column is not null.
                    if (!cursor.isNull(6)) {
                        builder.b = cursor.getInt(6)
                    }
                    val event = builder.d()
                    val transportContext = secondArg as c2.j_2
                    // Every event read here is tagged with the same transport context from
                    // secondArg.
                    @Suppress("UNCHECKED_CAST")
                    (firstArg as ArrayList<Any?>).add(j2.b_2(eventId, transportContext, event))
                }
                null
            }
            else -> {
                // Builds client metrics from the dropped-event counts and the storage state
                val cursor = t as Cursor
                val store = owner as j2.h
                @Suppress("UNCHECKED_CAST")
                val droppedByLogSource = firstArg as HashMap<String, MutableList<f2.d_2>>
                while (cursor.moveToNext()) {
                    val logSource = cursor.getString(0)
                    val reasonCode = cursor.getInt(1)
                    var reason = f2.c_2.REASON_UNKNOWN
                    // Codes 1 to 6 map to specific reasons. 0 and any unknown code become
                    // REASON_UNKNOWN, and unknown codes are also logged.
                    if (reasonCode != 0) {
                        if (reasonCode == 1) {
                            reason = f2.c_2.MESSAGE_TOO_OLD
                        } else if (reasonCode == 2) {
                            reason = f2.c_2.CACHE_FULL
                        } else if (reasonCode == 3) {
                            reason = f2.c_2.PAYLOAD_TOO_BIG
                        } else if (reasonCode == 4) {
                            reason = f2.c_2.MAX_RETRIES_REACHED
                        } else if (reasonCode == 5) {
                            reason = f2.c_2.INVALID_PAYLOD
                        } else if (reasonCode == 6) {
                            reason = f2.c_2.SERVER_ERROR
                        } else {
                            a.b_2.r("SQLiteEventStore",
                                "%n is not valid. No matched LogEventDropped-Reason found. Treated it as REASON_UNKNOWN",
                                reasonCode)
                        }
                    }
                    val droppedCount = cursor.getLong(2)
                    // Rows are grouped by log source. A source seen several times keeps one entry
                    // per row.
                    if (!droppedByLogSource.containsKey(logSource)) {
                        droppedByLogSource[logSource] = ArrayList()
                    }
                    droppedByLogSource[logSource]!!.add(f2.d_2(droppedCount, reason))
                }
                val builder = secondArg as K1.i_2
                for (entry in droppedByLogSource.entries) {
                    val key = entry.key
                    val list = Collections.unmodifiableList(entry.value)
                    @Suppress("UNCHECKED_CAST")
                    (builder.b as ArrayList<Any?>).add(f2.e_2(key, list))
                }
                val now = store.b.b()
                val database = store.d()
                // The last upload time is read inside a transaction. The window runs from that
                // time to now.
                database.beginTransaction()
                val timeWindow = try {
                    val stateCursor = database.rawQuery("SELECT last_metrics_upload_ms FROM global_log_event_state LIMIT 1",
                        arrayOf<String>())
                    val window = try {
                        stateCursor.moveToNext()
                        val lastUploadMs = stateCursor.getLong(0)
                        f2.g_2(lastUploadMs, now)
                    } finally {
                        stateCursor.close()
                    }
                    database.setTransactionSuccessful()
                    window
                } finally {
                    database.endTransaction()
                }
                builder.a_3 = timeWindow
                val pageCount = store.d().compileStatement("PRAGMA page_count").simpleQueryForLong()
                // Reports the current database size against the limit, computed the same way as in
                // the insert path.
                val databaseSize = store.d().compileStatement("PRAGMA page_size").simpleQueryForLong() * pageCount
                val maxStorageSize = j2.a_2.f.a
                val storageMetrics = f2.f_2(databaseSize, maxStorageSize)
                builder.c = f2.b_2(storageMetrics)
                builder.d = store.e.get() as String
                @Suppress("UNCHECKED_CAST")
                f2.a_2(builder.a_3 as f2.g_2, Collections.unmodifiableList(builder.b as ArrayList<f2.e_2>), builder.c as f2.b_2,
                    builder.d as String)
            }
        }
    }
}
