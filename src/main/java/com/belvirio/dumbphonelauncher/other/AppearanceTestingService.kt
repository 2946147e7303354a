/*
 * Keeps a ConstraintBroadcastReceiver registered for screen-on broadcasts for as long as the
 * service lives: onCreate registers it and onDestroy unregisters it.
 */
package com.belvirio.dumbphonelauncher.other

import android.app.Service
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import android.util.Log
import constraints.ConstraintBroadcastReceiver

class AppearanceTestingService : Service() {

    private lateinit var screenOnReceiver: ConstraintBroadcastReceiver

    companion object{
        const val DEFAULT_VALUE: Int = 0
    }

    override fun onBind(intent: Intent?): IBinder? {
        // This service does not support binding
        return null
    }

    /**
     * If the system restarts this sticky service, onCreate runs again and registers a new
     * receiver.
     */
    override fun onCreate() {
        super.onCreate()
        screenOnReceiver = ConstraintBroadcastReceiver(6, this)
        // Screen-on broadcasts reach only receivers registered at runtime, which is why the
        // receiver is registered here rather than declared statically.
        val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
        registerReceiver(screenOnReceiver, filter, RECEIVER_NOT_EXPORTED)
        Log.d("AppearanceTestingService", "Receiver registered for SCREEN_ON.")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return START_STICKY // Keeps service running until removed
    }

    override fun onDestroy() {
        try {
            unregisterReceiver(screenOnReceiver)
            Log.d("AppearanceTestingService", "Receiver unregistered.")
        } catch (e: IllegalArgumentException) {
            Log.e("AppearanceTestingService", "Error unregistering receiver", e)
        }
        super.onDestroy()
    }
}
