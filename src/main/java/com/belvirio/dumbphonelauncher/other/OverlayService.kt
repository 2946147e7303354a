/*
 * Runs an overlay service that, while the AppTimerEnabled preference is on, puts a time-limit
 * prompt over another app and can cover the whole screen with a labelled overlay. Requests arrive
 * as start intents carrying an "action" extra and a "packageName" extra. onStartCommand picks a
 * branch and turns package names into readable labels through getAppLabel. The prompt view is
 * added in onCreate and kept in overlayView. startOverlayTimer removes that view and sets it to
 * null, so the next showOverlayForApp request inflates and adds a fresh one. onDestroy removes the
 * prompt view if it is still attached.
 */
package com.belvirio.dumbphonelauncher.other

import app.launcher.ActionClickListener
import app.menu.AppTimer
import app.menu.OverlayTask
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MainActivity

/**
 * Needs API 26 (O) because it builds a NotificationChannel and adds windows of type
 * TYPE_APPLICATION_OVERLAY, both introduced at that level.
 */
@RequiresApi(Build.VERSION_CODES.O)
class OverlayService : Service() {
    var windowManager: WindowManager? = null
    var overlayView: View? = null
    /**
     * Package name of the app the prompt or timer was last set up for. It is handed to OverlayTask
     * by showBlackOverlay, so it can be null if no prompt request came first.
     */
    var currentPackage: String? = null
    /**
     * Incremented once per startOverlayTimer call.
     */
    var requestCount = 0
    /**
     * Full-screen overlay, created on first use by showBlackOverlay and reused while non-null, so
     * repeated calls do not stack a second window.
     */
    var blackOverlayView: View? = null

    /**
     * Start-only service: returning null refuses binding, so callers reach it only through start
     * intents.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        // Creating a channel that already exists is harmless on Android, which is why
        // onStartCommand can call this again.
        createNotificationChannel()
        windowManager = getSystemService(WINDOW_SERVICE) as WindowManager
        // Inflated with a null parent, so the layout root's own size attributes are ignored and
        // the WindowManager params below decide the size.
        overlayView = LayoutInflater.from(this).inflate(R.layout.combined_overlay_layout, null)
        val initialLayoutParams = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
            PixelFormat.TRANSLUCENT
        )
        // This first add uses WRAP_CONTENT and default gravity; a re-added prompt in
        // onStartCommand gets full width pinned to the top instead.
        windowManager?.addView(overlayView, initialLayoutParams)
   }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val sharedPreferences: SharedPreferences = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        // The key defaults to true, so a missing preference still lets the overlay run; when it is
        // false the service stops itself without reading the intent.
        val isAppTimerEnabled = sharedPreferences.getBoolean("AppTimerEnabled", true)
        if(isAppTimerEnabled){
            createNotificationChannel()
            val pendingIntent: PendingIntent = PendingIntent.getActivity(
                this,
                0,
                Intent(this, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
        // A null intent or an unknown action matches neither branch, so nothing is shown.
        val action = intent?.getStringExtra("action")
        if (action == "showOverlayForApp") {
            val packageName = intent?.getStringExtra("packageName")
            Log.d("OverlayService", "Received package name for showing overlay: $packageName")
            if (!packageName.isNullOrEmpty()) {
                currentPackage = packageName
                    // Only true after startOverlayTimer removed the previous view; on the first
                    // request the view added in onCreate is reused with its original params.
                    if (overlayView == null) {
                        overlayView =
                            LayoutInflater.from(this).inflate(R.layout.combined_overlay_layout, null)
                        val params = WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.TRANSLUCENT
                        ).apply {
                            gravity = Gravity.TOP
                            y = 0
                        }
                        windowManager?.addView(overlayView, params)
                    }
                    // The app's own name is used only when currentPackage is null; an unknown
                    // package already comes back from getAppLabel as the package name.
                    val appLabel = currentPackage?.let { getAppLabel(it) } ?: getString(R.string.app_name)
                    val appLabelTextView: TextView? = overlayView?.findViewById(R.id.appname_ask_txt_view)
                    appLabelTextView?.text = getString(R.string.would_you_like_append, appLabel)

                    Log.d("OverlayService", "LayoutParams: Width - MATCH_PARENT, Height - WRAP_CONTENT, Gravity - TOP")

                // Copied into a local so the non-null smart cast holds while the buttons are
                // wired.
                val overlay = overlayView
                if (overlay != null) {
                    val fivemin: Button = overlay.findViewById(R.id.fivemin)
                    val tenmin: Button = overlay.findViewById(R.id.tenmin)
                    val fifteen: Button = overlay.findViewById(R.id.fifteen)
                    val twentymin: Button = overlay.findViewById(R.id.twentymin)
                    val dontprompt: Button = overlay.findViewById(R.id.dontprompt)
                    val cancel: Button = overlay.findViewById(R.id.canceltimer)
                    // One listener instance serves all six buttons. They are rewired on every
                    // showOverlayForApp request, each time replacing the previous listener.
                    val buttonClickListener = ActionClickListener(8, this)
                    fivemin.setOnClickListener(buttonClickListener)
                    tenmin.setOnClickListener(buttonClickListener)
                    twentymin.setOnClickListener(buttonClickListener)
                    fifteen.setOnClickListener(buttonClickListener)
                    dontprompt.setOnClickListener(buttonClickListener)
                    cancel.setOnClickListener(buttonClickListener)
                }

            } else {
                Log.e("OverlayService", "Package name for showing overlay is null or empty.")
            }
        } else if (action == "showBlackOverlay") {
            val packageName = intent?.getStringExtra("packageName")
            Log.d("OverlayService", "Received package name for black overlay: $packageName")
            if (!packageName.isNullOrEmpty()) {
                // Passes the resolved label, not the raw package name, even though
                // showBlackOverlay calls its parameter packageName.
                showBlackOverlay(getAppLabel(packageName))
            } else {
                Log.e("OverlayService", "Package name for black overlay is null or empty.")
            }
        }
            if (!currentPackage.isNullOrEmpty()) {
                getAppLabel(currentPackage!!)
            }
        }else {
            // Timer disabled: the service ends right after starting, and onDestroy then removes
            // the view added in onCreate.
            stopSelf()
        }
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // with a null intent.
        return START_NOT_STICKY
    }

    /**
     * Starts an AppTimer for durationMillis and takes the prompt off screen. AppTimer receives the
     * readable label, while currentPackage keeps the raw package name. The view is removed and
     * nulled before the timer starts, so a later prompt request inflates a new one.
     */
    fun startOverlayTimer(durationMillis: Long, packageName: String) {
        val temppackageName = getAppLabel(packageName)
        // Opens MainActivity when fired. It must be immutable, because Android 12 and later reject
        // PendingIntents that state no mutability.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )
        // Increment request count
        requestCount++

        // Update current package
        currentPackage = packageName

        if (overlayView != null) {
            windowManager?.removeView(overlayView)
            overlayView = null // Reset overlayView to null
        }
        // Start the timer for this overlay request
        val timer = AppTimer(
            durationMillis,
            this,
            temppackageName,
            pendingIntent
        )
        timer.start()
    }

    /**
     * Adds the full-screen overlay only on the first call, then schedules an OverlayTask built
     * from currentPackage five seconds later. Every call schedules another task, even when the
     * overlay already exists.
     */
    fun showBlackOverlay(packageName: String ) {
        Log.d("showBlackOverlay", "--- Black overlay showing for $packageName")
        if (blackOverlayView == null) {
            blackOverlayView = LayoutInflater.from(this).inflate(R.layout.app_overlay, null)
            val appLabelTextView: TextView? = blackOverlayView?.findViewById(R.id.app_label)
            appLabelTextView?.text =
                getString(R.string.connect_with_loved_ones, packageName)
            // MATCH_PARENT in both directions covers the whole screen; FLAG_NOT_FOCUSABLE keeps
            // key input going to the window below.
            val params = WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
            )
            windowManager?.addView(blackOverlayView, params)
        }
        // The main looper makes the delayed task run on the UI thread, where the overlay windows
        // were added.
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed(OverlayTask(currentPackage, this), 5000) // 5 seconds
    }

    /**
     * AppTimer's last-minute message: a short "less than a minute left" toast for the app label.
     */
    fun updateTimeMessage(appLabel: String) {
        OverlayTask(this, appLabel, 3).run()
    }

    /**
     * Reads the user-visible label from PackageManager. For a package that cannot be found it
     * returns the input unchanged, for example "com.example.x" stays "com.example.x".
     */
    fun getAppLabel(packageName: String): String {
        return try {
            val packageManager: PackageManager = applicationContext.packageManager
            val applicationInfo: ApplicationInfo = packageManager.getApplicationInfo(packageName, 0)
            packageManager.getApplicationLabel(applicationInfo).toString()
        } catch (e: PackageManager.NameNotFoundException) {
            packageName // Return package name if app label not found
        }
    }

    /**
     * Detaches the prompt window before the service goes away, so it is not left attached to the
     * WindowManager. Both branches end in super.onDestroy.
     */
    override fun onDestroy() {
        if (overlayView != null) {
            windowManager?.removeView(overlayView)
            overlayView = null // Reset overlayView to null
            super.onDestroy()
        } else {
            super.onDestroy() // Just call super if overlayView is null
        }
    }

    fun createNotificationChannel() {
        val name = getString(R.string.channel_name)
        val descriptionText = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_LOW
        // Notifications posted to the id ForegroundServiceChannel land here. Low importance, with
        // no sound, lights or vibration, keeps them silent.
        val channel = NotificationChannel("ForegroundServiceChannel", name, importance).apply {
            description = descriptionText
            setSound(null, null)
            enableLights(false)
            enableVibration(false)
        }
        val notificationManager: NotificationManager =
            getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(channel)
    }

    companion object {
        private val requestCountMap = mutableMapOf<String, Int>()

        /**
         * Picks the icon by SDK level: API 28 (P) and below get ic_time_30px2, newer releases get
         * ic_time_30px.
         */
        val iconResId: Int
            get() { return if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
                R.drawable.ic_time_30px2
            } else R.drawable.ic_time_30px
        }
    }

}
