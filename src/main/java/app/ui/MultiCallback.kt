package app.ui

import android.content.Intent
import android.database.sqlite.SQLiteDatabase
import android.os.Handler
import android.util.Log
import com.android.billingclient.api.Purchase
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PayActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.google.android.play.core.common.PlayCoreDialogWrapperActivity
import app.async.PendingTask
import app.async.PendingTaskImpl
import app.async.PendingTaskSource
import app.async.TaskCompleteListener
import app.billing.AcknowledgeResultListener
import app.billing.BillingResponse
import app.billing.PurchasesResultListener
import app.common.RemoveOverlayRunnable
import app.errors.EventErrorCode
import app.eventstore.DatabaseFunction
import app.eventstore.EventMetadata
import app.eventstore.EventRecord
import app.eventstore.EventStore
import app.internal.InternalPointerEvent
import app.menu.PurchaseStateRunnable
import app.menu.SelectedOptionUpdater
import app.menu.SelectedOptionUpdater2
import app.menu.SkuDetailsDisplay
import app.menu.SkuTitleUpdater
import app.menu.UiUpdateTask
import app.model.Priority
import app.review.ReceiverWrapper
import app.review.ReviewFlowInfo
import app.scheduling.PendingEvents
import app.sync.EventPurgeTask
import app.tasks.ContentSource
import app.transport.EventQuery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * One object serving several callback interfaces. `kind` picks the branch, and that branch decides
 * which types `payload` and `host` are cast to. A kind paired with the wrong payload or host
 * throws ClassCastException at the cast.
 */
class MultiCallback(
    val kind: Int,
    val payload: Any,
    val host: Any
) : PurchasesResultListener,
    AcknowledgeResultListener,
    TaskCompleteListener,
    DatabaseFunction,
    EventPurgeTask {

    /**
     * Passes the arguments through unchanged; only `kind` decides which branch later treats `host`
     * and `payload` as which type.
     */
    constructor(host: AppsAdapter, payload: Purchase, kind: Int) : this(
        kind = kind,
        payload = payload,
        host = host
    )

    override fun onPurchasesResult(
        billingResult: BillingResponse,
        purchasesData: java.util.ArrayList<Any?>?
    ) {
        // Kind 2 uses PayActivity and kind 5 uses SupportActivity. Every other kind, including
        // unexpected ones, falls through to SupportActivity1.
        when (kind) {

            2 -> {
                val code = billingResult.responseCode
                val payActivity = host as PayActivity

                // Details are shown only when the response code is 0 and the list is non-null. Any
                // other outcome resets the selected option instead.
                if (code == 0 && purchasesData != null) {

                    // Launched on Dispatchers.Main so the coroutine works with the activity on the
                    // main thread.
                    CoroutineScope(Dispatchers.Main).launch(
                        block = ShowSkuDetailsCoroutine(
                            purchasesData,
                            payload as kotlin.jvm.internal.r_2,
                            payActivity,
                            null
                        )
                    )
                } else {

                    CoroutineScope(Dispatchers.Main).launch(
                        block = ResetSelectedOptionCoroutine(payActivity, null)
                    )
                }
            }

            5 -> {
                val code = billingResult.responseCode
                val supportActivity = host as SupportActivity

                if (code == 0 && purchasesData != null) {

                    CoroutineScope(Dispatchers.Main).launch(
                        block = SkuTitleUpdater(
                            purchasesData,
                            payload as kotlin.jvm.internal.r_2,
                            supportActivity,
                            null
                        )
                    )
                } else {

                    CoroutineScope(Dispatchers.Main).launch(
                        block = SelectedOptionUpdater(supportActivity, null)
                    )
                }
            }

            else -> {
                val code = billingResult.responseCode
                val support1Activity = host as SupportActivity1

                if (code == 0 && purchasesData != null) {

                    CoroutineScope(Dispatchers.Main).launch(
                        block = SkuDetailsDisplay(
                            purchasesData,
                            payload as kotlin.jvm.internal.r_2,
                            support1Activity,
                            null
                        )
                    )
                } else {

                    CoroutineScope(Dispatchers.Main).launch(
                        block = SelectedOptionUpdater2(support1Activity, null)
                    )
                }
            }
        }
    }

    /**
     * `input` must be an SQLiteDatabase, `payload` an EventStore and `host` an EventQuery. The
     * first query takes up to config.limit events of the requested priority. Other priorities then
     * fill the remaining room, and the matching metadata rows are attached to each event.
     */
    override fun apply(input: Any): Any {
        val database = input as SQLiteDatabase
        val eventStore = payload as EventStore
        val config = eventStore.config
        val queryCriteria = host as EventQuery

        val events = eventStore.queryEvents(
            database,
            queryCriteria,
            config.limit
        )

        // Top up with events of the other priorities until the limit is reached
        for (queryOrder in Priority.values()) {
            // The requested priority was already fetched above. Priority.values() order decides
            // which other priority fills the room first.
            if (queryOrder != queryCriteria.priority) {
                // For example, limit 10 with 7 events already fetched leaves room for 3 more.
                val remaining = config.limit - events.size

                // Stops as soon as the list is full, so later priorities are never queried.
                if (remaining <= 0) {
                    break
                }

                val remainingQuery = EventQuery.create()
                remainingQuery.setKey(queryCriteria.key)
                remainingQuery.priority = queryOrder
                remainingQuery.bucket = queryCriteria.bucket

                val remainingEvents = eventStore.queryEvents(database, remainingQuery.build(), remaining)

                events.addAll(remainingEvents)
            }
        }

        val metadataByEventId = HashMap<Long, MutableSet<EventMetadata>>()
        // Joins the ids with commas. Events 4, 9 and 12 give "event_id IN (4,9,12)".
        val queryBuilder = StringBuilder("event_id IN (")

        for (index in events.indices) {
            queryBuilder.append(events[index].id)

            if (index < events.size - 1) {
                queryBuilder.append(',')
            }
        }

        queryBuilder.append(')')

        val cursor = database.query(
            "event_metadata",
            arrayOf("event_id", "name", "value"),
            queryBuilder.toString(),

            null,
            null,
            null,
            null
        )

        // The finally block closes the cursor even if reading a row throws.
        try {
            while (cursor.moveToNext()) {
                val eventId = cursor.getLong(0)

                // Rows are grouped per event id. The set for an id is created on its first row.
                val metadataSet = metadataByEventId[eventId] ?: HashSet<EventMetadata>().also {
                    metadataByEventId[eventId] = it
                }

                metadataSet.add(
                    EventMetadata(
                        cursor.getString(1),
                        cursor.getString(2)
                    )
                )
            }
        } finally {
            cursor.close()
        }

        // A list iterator lets set() replace an event in place and keep the list order.
        val iterator = events.listIterator()

        while (iterator.hasNext()) {
            val record = iterator.next()

            // Events without metadata rows stay as they are.
            if (metadataByEventId.containsKey(record.id)) {
                val metadataBuilder = record.metadata.toBuilder()

                for (metadata in metadataByEventId[record.id]!!) {
                    metadataBuilder.addMetadata(
                        metadata.name,
                        metadata.value
                    )
                }

                // A new EventRecord with the same id and count is built around the extended
                // metadata. The old record is not modified.
                iterator.set(
                    EventRecord(
                        record.id,
                        record.count,
                        metadataBuilder.build()
                    )
                )
            }
        }

        return events
    }

    /**
     * Kind 8 deletes the events whose ids are in `host`. Every other kind records the counts in
     * `host` as dropped events. Both return null.
     */
    override fun purgeEvents(): Any? {
        return when (kind) {
            8 -> {
                val eventStore = (payload as PendingEvents).store as EventStore
                val ids = host as Iterable<*>

                // With no ids the statement is skipped, so no empty "IN" list is ever compiled.
                if (ids.iterator().hasNext()) {
                    val where = "DELETE FROM events WHERE _id in " + EventStore.toIdList(ids)

                    eventStore.writableDatabase()
                        .compileStatement(where)
                        .execute()
                }

                null
            }

            else -> {
                val pendingEvents = payload as PendingEvents

                // Each map key is recorded with its count as dropped with INVALID_PAYLOD.
                for ((key, value) in (host as HashMap<String, Int>).entries) {
                    val droppedCount = value.toLong()

                    (pendingEvents.target as EventStore).recordDroppedEvent(
                        droppedCount,
                        EventErrorCode.INVALID_PAYLOD,
                        key
                    )
                }

                null
            }
        }
    }

    /**
     * `payload` must be a Purchase. Kind 0 uses MainActivity, 1 PayActivity and 4 SupportActivity;
     * any other kind uses SupportActivity1. For kind 0 a non-zero code is ignored, while the other
     * kinds show a billing error.
     */
    override fun onAcknowledgeResult(billingResult: BillingResponse) {
        val purchase = payload as Purchase

        when (kind) {

            0 -> {
                val code = billingResult.responseCode
                val mainActivity = host as MainActivity

                if (code == 0) {
                    Log.d(
                        "Billing",
                        "Purchase acknowledged: " + purchase.c()
                    )

                    mainActivity.onPurchaseAcknowledged()
                    mainActivity.setPurchased(true)
                }
            }

            1 -> {
                val code = billingResult.responseCode
                val payActivity = host as PayActivity

                if (code == 0) {

                    // This editor is applied once at the end. Writes inside the loop use their own
                    // editors and are applied immediately.
                    val editor = payActivity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    // Each sku is added to purchasedSkus, marked true in SkuStatusPrefs and
                    // refreshed on the UI thread.
                    for (sku in purchase.c()) {
                        payActivity.purchasedSkus.add(sku)
                        payActivity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        payActivity.runOnUiThread(
                            PayOptionRunnable(
                                payActivity,
                                sku,
                                1
                            )
                        )

                        // If the purchase holds several support skus, supportedSKU ends with the
                        // last one processed.
                        if (sku in payActivity.supportSkus) {

                            payActivity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    // The overlay is removed once, after all skus are handled, and only if a
                    // support sku was found.
                    if (supportedFound) {
                        payActivity.runOnUiThread(
                            RemoveOverlayRunnable(
                                7,
                                payActivity
                            )
                        )
                    }

                    // Returning here skips showBillingError, which runs only for a non-zero code.
                    return editor.apply()
                }

                payActivity.showBillingError(billingResult)
            }

            4 -> {
                val code = billingResult.responseCode
                val supportActivity = host as SupportActivity

                if (code == 0) {

                    val editor = supportActivity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    // Same steps as kind 1, but skus go to pendingSkus and the overlay id differs.
                    for (sku in purchase.c()) {
                        supportActivity.pendingSkus.add(sku)
                        supportActivity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        supportActivity.runOnUiThread(
                            UiUpdateTask(
                                supportActivity,
                                sku,
                                0
                            )
                        )

                        if (sku in supportActivity.supportSkus) {

                            supportActivity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    if (supportedFound) {
                        supportActivity.runOnUiThread(
                            RemoveOverlayRunnable(
                                10,
                                supportActivity
                            )
                        )
                    }

                    return editor.apply()
                }

                supportActivity.showBillingError(billingResult)
            }

            else -> {
                val code = billingResult.responseCode
                val support1Activity = host as SupportActivity1

                if (code == 0) {

                    val editor = support1Activity.getSharedPreferences(
                        "AppPrefs",
                        0
                    ).edit()

                    var supportedFound = false

                    // Same steps as kind 4, with PurchaseStateRunnable and overlay id 11.
                    for (sku in purchase.c()) {
                        support1Activity.pendingSkus.add(sku)
                        support1Activity.getSharedPreferences("SkuStatusPrefs", 0)
                            .edit()
                            .putBoolean(sku, true)
                            .apply()

                        support1Activity.runOnUiThread(
                            PurchaseStateRunnable(
                                support1Activity,
                                sku,
                                1
                            )
                        )

                        if (sku in support1Activity.supportSkus) {

                            support1Activity.getSharedPreferences("AppPrefs", 0)
                                .edit()
                                .putBoolean("hasSupported", true)
                                .putString(
                                    "supportedSKU",
                                    sku
                                )
                                .apply()

                            supportedFound = true
                        }
                    }

                    if (supportedFound) {
                        editor.putBoolean("hasSupported", true)
                            .apply()
                    }

                    if (supportedFound) {
                        support1Activity.runOnUiThread(
                            RemoveOverlayRunnable(
                                11,
                                support1Activity
                            )
                        )
                    }

                    return editor.apply()
                }

                support1Activity.showBillingError(billingResult)
            }
        }
    }

    /**
     * `payload` supplies the Handler for the result receiver, and `host` is the
     * PreferencesActivity. In both paths ContentSource(3) is attached to a task, so it runs after
     * the review flow.
     */
    override fun onComplete(task: PendingTask<*>) {
        val internalPointerEvent = payload as InternalPointerEvent
        val preferencesActivity = host as PreferencesActivity

        if (task.isSuccessful) {
            val reviewInfo = task.result as ReviewFlowInfo
            val inAppReviewTask: PendingTaskImpl<Void>

            // skipFlow gives an already-completed task, so the listener still runs without any
            // dialog being shown.
            if (reviewInfo.skipFlow) {
                inAppReviewTask = PendingTaskImpl<Void>().also { it.setResult(null) }
            } else {
                val intent = Intent(
                    preferencesActivity,
                    PlayCoreDialogWrapperActivity::class.java
                )

                intent.putExtra(
                    "confirmation_intent",
                    reviewInfo.confirmationIntent
                )
                // Passes the current system UI visibility so the dialog window can match it.
                intent.putExtra(
                    "window_flags",
                    preferencesActivity.window.decorView.windowSystemUiVisibility
                )

                val taskSource = PendingTaskSource<Void>()

                // The receiver completes taskSource on `handler`, which finishes inAppReviewTask.
                intent.putExtra(
                    "result_receiver",
                    ReceiverWrapper(
                        internalPointerEvent.handler as Handler,
                        taskSource
                    )
                )

                preferencesActivity.startActivity(intent)

                inAppReviewTask = taskSource.task
            }

            inAppReviewTask.addOnCompleteListener(
                ContentSource(
                    3,
                    preferencesActivity
                )
            )
        } else {
            (task.exception ?: return).printStackTrace()
        }
    }
}
