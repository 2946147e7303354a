/*
 * Provides a device admin receiver whose enable and disable callbacks do nothing.
 */
package com.belvirio.dumbphonelauncher.other

import android.app.admin.DeviceAdminReceiver
import android.content.Context
import android.content.Intent

class DeviceAdmin : DeviceAdminReceiver() {
    override fun onEnabled(context: Context, intent: Intent) {
    }

    override fun onDisabled(context: Context, intent: Intent) {
    }
}
