/*
 * Acts as a no-argument function that opens a system settings screen picked by variant: 0
 * accessibility, 1 app notifications, 2 privacy, and any other value location. Each call starts
 * the screen from the tips activity.
 */
package app.ui

import android.content.Intent

import com.belvirio.dumbphonelauncher.menu.TipsActivity

internal class OpenSettingsAction(
    private val activity: TipsActivity,
    private val variant: Int,
) : () -> Unit {
    override fun invoke() {
        when (variant) {
            0 -> activity.startActivity(Intent(
                android.provider.Settings.ACTION_ACCESSIBILITY_SETTINGS))
            1 -> activity.startActivity(Intent(
                android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS))
            2 -> activity.startActivity(Intent(
                android.provider.Settings.ACTION_PRIVACY_SETTINGS))
            else -> activity.startActivity(Intent(
                android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS))
        }
    }
}
