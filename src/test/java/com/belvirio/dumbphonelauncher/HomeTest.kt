package com.belvirio.dumbphonelauncher

import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun firstStartGoesThroughWelcomeToHomeAndSecondStartGoesStraightHome() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(WelcomeActivity::class.java.name, launch.component!!.className)
        val welcome = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        val button = welcome.findViewById<Button>(R.id.setDefaultButton)
        button.performClick()
        assertEquals(View.VISIBLE, welcome.findViewById<TextView>(R.id.welcomeLongText).visibility)
        assertTrue(prefs.getBoolean("isFirstLaunch", true))
        button.performClick()
        val home = shadowOf(welcome).nextStartedActivity
        assertEquals(MainActivity::class.java.name, home.component!!.className)
        assertTrue(welcome.isFinishing)
        assertFalse(prefs.getBoolean("isFirstLaunch", true))
        val main = Robolectric.buildActivity(MainActivity::class.java, home).setup().get()
        idle()
        assertTrue(main.clockTextView.text.isNotEmpty())

        val again = Robolectric.buildActivity(WelcomeActivity::class.java, launch).setup().get()
        assertEquals(MainActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }
}
