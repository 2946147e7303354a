/*
 * Shows a ranked list of per-app usage time for one of four ranges chosen by timeRangeMode.
 * onCreate first checks the usage-stats app-op. If access is missing, it shows only a permission
 * dialog and leaves the list views unbound, so loadStats must run only after the granted branch
 * has initialised them. loadStats builds a package-to-milliseconds map and turns it into numbered
 * (rank, label, duration) triples for CountAdapter, then increments a view counter in shared
 * preferences. Today's figures come from pairing resume and pause events; the other ranges add up
 * daily UsageStats totals. Both paths drop packages matched by isExcludedPackage.
 */
package com.belvirio.dumbphonelauncher.welcome

import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.ViewTouchListener
import app.ui.HostDialogCancelListener
import app.ui.SettingsDialogShowListener
import app.purchase.ActivityClickListener
import app.purchase.DialogButtonListener
import app.purchase.GestureListener
import app.purchase.UsageEventRecord
import app.menu.CountAdapter
import android.app.AlertDialog
import android.app.AppOpsManager
import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.os.Bundle
import android.os.Process
import android.view.GestureDetector
import android.view.View
import android.widget.Button
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.belvirio.dumbphonelauncher.R
import java.util.Calendar

class UsageStatsActivity : BaseThemedActivity() {

    // UI Variables
    lateinit var statsRecyclerView: RecyclerView
    /**
     * The same object as statsRecyclerView.adapter; loadStats replaces the contents of its items
     * list in place rather than assigning a new list.
     */
    lateinit var statsAdapter: CountAdapter
    lateinit var grantAccessButton: Button

    // Stores the current view mode (0 = Today, 1 = Yesterday, 2 = 7 Days, 3 = daily average over 7 Days)
    var timeRangeMode = 0
    /**
     * Under prefsName, this int counts how many times loadStats has filled a non-empty list.
     */
    val viewCountKey = "statsViewCountNew"
    val prefsName = "UsageStatsPrefs"

    companion object {
        @JvmField
        val IGNORED_PACKAGES = setOf(
            "com.belvirio.dumbphonelauncher",
            "com.google.android.apps.nexuslauncher",
            "com.sec.android.app.launcher",
            "com.samsung.android.launcher",
            "com.sonymobile.home",
            "com.lge.launcher",
            "com.lge.launcher2",
            "com.lge.launcher3",
            "com.htc.launcher",
            "com.huawei.android.launcher",
            "com.miui.home",
            "com.oppo.launcher",
            "com.vivo.launcher",
            "net.oneplus.launcher",
            "com.asus.launcher",
            "com.motorola.launcher3",
            "com.android.launcher3",
            "com.google.android.permissioncontroller",
            "com.belvirio.quickphone"
        )

        // Launchers, this app and the ignored packages are left out of the stats
        @JvmStatic
        fun isExcludedPackage(pkg: String): Boolean {
            // For example "com.Example.LauncherPro" contains "launcher" and returns true here, so
            // most set entries are already caught by this check; entries such as "com.miui.home"
            // are caught only by the set.
            if (pkg.contains("launcher", ignoreCase = true) || pkg.contains("dumbphone", ignoreCase = true)) {
                return true
            }
            return IGNORED_PACKAGES.any { pkg.contains(it, ignoreCase = true) }
        }
        /**
         * queryUsageStats with INTERVAL_DAILY can return several rows for one package, one per day
         * bucket, so times are summed per package. Zero-time rows and excluded packages are
         * skipped, and the result is ordered from most to least time.
         */
        @JvmStatic
        fun queryForegroundTimes(
            usageStatsManager: UsageStatsManager,
            start: Long,
            end: Long
        ): Map<String, Long> {
            val statsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end)
            val pkgTimes = LinkedHashMap<String, Long>()
            for (usageStat in statsList) {
                val pkg = usageStat.packageName
                val foreground = usageStat.totalTimeInForeground
                if (foreground > 0) {
                    if (!isExcludedPackage(pkg)) {
                        // Example: two daily rows of 600000 ms and 300000 ms for one package give
                        // 900000 ms.
                        val existing = pkgTimes.getOrDefault(pkg, 0L)
                        pkgTimes[pkg] = existing + foreground
                    }
                }
            }
            // associate builds a LinkedHashMap, which keeps the sorted order; sortedByDescending
            // is stable, so tied packages stay in the order they were first seen.
            return pkgTimes.entries.sortedByDescending { it.value }.associate { it.toPair() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_usage_stats)

        val appOps = getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        // Any mode other than MODE_ALLOWED, including MODE_DEFAULT, is treated as no access.
        val mode = appOps.checkOpNoThrow(
            AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), packageName
        )
        if (mode != AppOpsManager.MODE_ALLOWED) {

            // In this branch no views are bound and loadStats is not called, so statsRecyclerView,
            // statsAdapter and grantAccessButton stay uninitialised.
            val builder = AlertDialog.Builder(this)
                .setMessage(getString(R.string.perm_request_usage_stats))
                .setPositiveButton(getString(R.string.go_to_settings), DialogButtonListener(this, 0))
                .setNegativeButton(getString(R.string.close_dialog), DialogButtonListener(this, 1))
                .setCancelable(true)
                .setOnCancelListener(HostDialogCancelListener(this, 4))
            val dialog = builder.create()
            dialog.setOnShowListener(SettingsDialogShowListener(dialog, this, 6))
            dialog.show()

        } else {
            // 1. Initialize Button
            grantAccessButton = findViewById<Button>(R.id.grant_access_button).apply {
                // The grant-access button is reused as a visible close button once access is
                // granted.
                visibility = View.VISIBLE
                text = getString(R.string.close_screen)
                setOnClickListener(ActivityClickListener(this@UsageStatsActivity, 0))
            }

            // 2. Initialize RecyclerView
            statsRecyclerView = findViewById<RecyclerView>(R.id.statsRecyclerView).apply {
                layoutManager = LinearLayoutManager(this@UsageStatsActivity)
                val countAdapter = CountAdapter()
                // items must be non-null because loadStats dereferences it with !!.
                countAdapter.items = ArrayList()
                adapter = countAdapter
                val gestureDetector = GestureDetector(this@UsageStatsActivity, GestureListener(this@UsageStatsActivity))
                // Touches on the list go through a GestureDetector driven by GestureListener.
                setOnTouchListener(ViewTouchListener(1, gestureDetector))
            }

            // 3. Keep a reference to the adapter
            statsAdapter = (statsRecyclerView.adapter as CountAdapter)

            // 4. Set up the report close view
            findViewById<View>(R.id.tv_report_close).setOnClickListener(ActivityClickListener(this, 1))

            // 5. Load data
            loadStats()
        }
    }
    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
    }

    fun loadStats() {
        // Each branch yields a map sorted from most to least time. A mode outside 0 to 3 yields an
        // empty map, which hides the list.
        val statsPair = when (timeRangeMode) {

                // 1. TODAY
                0 -> {
                    val usm = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                    // Calendar.getInstance uses the default time zone, so the start is local
                    // midnight.
                    val calendar = Calendar.getInstance()

                    // Start: Today at Midnight
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    // The range starts at 00:00:00, so events in the first second of the day count.
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val startTime = calendar.timeInMillis
                    val endTime = System.currentTimeMillis()

                    // Collect resume and pause events per package
                    val eventsByPackage = LinkedHashMap<String, MutableList<UsageEventRecord>>()
                    val events = usm.queryEvents(startTime, endTime)
                    // One Event object is reused: getNextEvent overwrites it on each call, so its
                    // type and timestamp are copied into a UsageEventRecord before the next read.
                    val event = UsageEvents.Event()

                    while (events.hasNextEvent()) {
                        events.getNextEvent(event)
                        // Only resume and pause events are kept; all other event types are
                        // skipped.
                        if (event.eventType != UsageEvents.Event.ACTIVITY_RESUMED &&
                            event.eventType != UsageEvents.Event.ACTIVITY_PAUSED
                        ) {
                            continue
                        }
                        val pkg = event.packageName
                        if (!isExcludedPackage(pkg)) {
                            eventsByPackage.getOrPut(pkg) { ArrayList() }
                                .add(UsageEventRecord(event.eventType, event.timeStamp))
                        }
                    }

                    val totalDurations = LinkedHashMap<String, Long>()
                    for ((pkg, records) in eventsByPackage) {
                        // Pairing below assumes the events are in time order, so each package's
                        // records are sorted first.
                        records.sortBy { it.timestamp }
                        var isOpen = false
                        var total = 0L
                        var openTimestamp = 0L
                        for (record in records) {
                            if (record.eventType == UsageEvents.Event.ACTIVITY_RESUMED) {
                                // A repeated RESUMED while a session is open is ignored, so the
                                // session keeps its first start, and a PAUSED with no open session
                                // is ignored. Example: R@1000, R@1500, P@4000, P@5000 gives 4000 -
                                // 1000 = 3000 ms.
                                if (!isOpen) {
                                    isOpen = true
                                    openTimestamp = record.timestamp
                                }
                            } else if (record.eventType == UsageEvents.Event.ACTIVITY_PAUSED && isOpen) {
                                total += record.timestamp - openTimestamp
                                isOpen = false
                            }
                        }

                        // Handle "Still Running" (No PAUSE event yet)
                        if (isOpen) {
                            // A session with no closing pause is counted up to endTime, which is
                            // the current time.
                            total += endTime - openTimestamp
                        }
                        // Packages whose total stays at 0 are left out of the map.
                        if (total > 0L) {
                            totalDurations[pkg] = total
                        }
                    }

                    // Sort and return
                    totalDurations.entries.sortedByDescending { it.value }.associate { it.toPair() }
                }

                // 2. YESTERDAY
                1 -> {
                    val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                    val calendar = Calendar.getInstance()

                    // Set start to the beginning of yesterday
                    calendar.add(Calendar.DAY_OF_MONTH, -1)
                    calendar.set(Calendar.HOUR_OF_DAY, 0)
                    calendar.set(Calendar.MINUTE, 0)
                    calendar.set(Calendar.SECOND, 0)
                    calendar.set(Calendar.MILLISECOND, 0)
                    val start = calendar.timeInMillis

                    // Set end to the beginning of today
                    calendar.add(Calendar.DAY_OF_MONTH, 1)
                    val end = calendar.timeInMillis

                    queryForegroundTimes(usageStatsManager, start, end)
                }

                // 3. PAST 7 DAYS
                2 -> {
                    val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                    val calendar = Calendar.getInstance()
                    // The start is exactly seven days before now, not a midnight, so this is a
                    // rolling window.
                    calendar.add(Calendar.DAY_OF_MONTH, -7)
                    val start = calendar.timeInMillis
                    val end = System.currentTimeMillis()

                    queryForegroundTimes(usageStatsManager, start, end)
                }

                // 4. DAILY AVERAGE OVER THE PAST 7 DAYS
                3 -> {
                    val usageStatsManager = getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
                    val calendar = Calendar.getInstance()
                    calendar.add(Calendar.DAY_OF_MONTH, -7)
                    val start = calendar.timeInMillis
                    val end = System.currentTimeMillis()

                    val rawMap = queryForegroundTimes(usageStatsManager, start, end)
                    // Integer division by 7 applies whether or not the app was used every day: 70
                    // minutes in total shows as 10 m, and any remainder in milliseconds is
                    // dropped.
                    rawMap.mapValues { it.value / 7 }
                }

                else -> emptyMap()
            }

        // When the map is empty, only the list is hidden; the adapter keeps its old rows and the
        // view counter does not change.
        if (statsPair.isEmpty()) {
            statsRecyclerView.visibility = View.GONE
        } else {
            val items = statsPair.entries.mapIndexed { i, (pkg, ms) ->
                var appName = pkg
                // If the label lookup throws, for example because the package is no longer
                // installed, the package name is shown instead.
                try {
                    val info = packageManager.getApplicationInfo(pkg, 0)
                    appName = packageManager.getApplicationLabel(info).toString()
                } catch (_: Exception) { }
                // Format as hours and minutes, minutes, or seconds
                val totalSecs = ms / 1000
                // Example: 5430000 ms gives totalSecs 5430, seconds 30, minutes 90 % 60 = 30 and
                // hours 1, so the label is "1 h 30 m". Seconds appear only under a minute, so
                // 59999 ms shows as "59 s".
                val seconds = totalSecs % 60
                val minutes = (ms / 1000 / 60) % 60
                val hours = ms / 1000 / 3600

                // Formats like "5 h 30 m", "45 m" or "20 s"
                val durationStr = when {
                    hours > 0 -> "${hours} h ${minutes} m"
                    minutes > 0 -> "${minutes} m"
                    else -> "$seconds s"
                }
                // Ranks start at 1 and follow the map's order, from most to least time.
                Triple(i + 1, appName, durationStr)
            }
            // The shared list is cleared and refilled in place, and notifyDataSetChanged redraws
            // every row.
            statsAdapter.items!!.clear()
            statsAdapter.items!!.addAll(items)
            statsAdapter.notifyDataSetChanged()

            statsRecyclerView.visibility = View.VISIBLE

            val updateCounter = getSharedPreferences(prefsName, MODE_PRIVATE)
            // The counter is read, incremented and written back; apply() saves it asynchronously.
            updateCounter.edit().putInt(viewCountKey, updateCounter.getInt(viewCountKey, 0) + 1).apply()
        }
     }
 }
