/*
 * Lets the user pick a text size from six sample labels. Each label is scaled from a base size
 * that depends on the screen width in dp. A tap on a sample's container stores that container's
 * string under AppConstants.TEXT_SIZE_KEY in the "AppPrefs" file. It then opens MainActivity,
 * records this page as lastSettingPage, stores a timer expiry 20 seconds ahead and finishes. The
 * font named by "fontPreferenceKey" is pushed onto every TextView under the content view in
 * onCreate and again on each onResume, so the samples show in the chosen font.
 */
package com.belvirio.dumbphonelauncher.menu

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R

class TextSizeActivity : BaseThemedActivity() {

    companion object {
        private const val DEFAULT_VALUE = 0
        /**
         * Walks the view tree depth first and sets the typeface on each TextView, which includes
         * subclasses such as Button and EditText. Other ViewGroups are descended into, and views
         * that are neither are left alone.
         */
        fun applyTypefaceRecursively(viewGroup: ViewGroup, typeface: Typeface) {
            for (i in 0 until viewGroup.childCount) {
                val child = viewGroup.getChildAt(i)
                if (child is TextView) {
                    // Apply the typeface to TextView
                    child.typeface = typeface
                    // A new typeface can change glyph widths, so the view is both redrawn and
                    // re-measured.
                    child.invalidate()
                    child.requestLayout()
                } else if (child is ViewGroup) {
                    // Recursively process child ViewGroups
                    applyTypefaceRecursively(child, typeface)
                }
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_text_size)

        // Initialize SharedPreferences
        val sharedPreferences = getSharedPreferences(
            "AppPrefs",
            Context.MODE_PRIVATE
        )
        val sharedPreferences2 = getSharedPreferences("com.belvirio.dumbphonelauncher_preferences", MODE_PRIVATE)

        // Apply the saved font
        applySavedFont()

        // Base text size depends on the screen width in dp
        val screenWidthInDp = resources.displayMetrics.widthPixels / resources.displayMetrics.density
        // Example: a screen 1080 px wide at density 2.75 is about 393 dp, so the base is 9. A 440
        // dp screen gives 12, and 480 dp or more gives 14.
        val defaultFontSize = if (screenWidthInDp < 400) {
            9f
        } else if (screenWidthInDp < 480) {
            12f
        } else {
            14f
        }

        // The textSize setter takes sp, so with a base of 9 the samples run 5.4, 7.2, 9, 12.6, 18
        // and 27 sp.
        findViewById<TextView>(R.id.tiny_size).textSize = 0.6f * defaultFontSize
        findViewById<TextView>(R.id.small_size).textSize = 0.8f * defaultFontSize
        findViewById<TextView>(R.id.medium_size).textSize = 1.0f * defaultFontSize
        findViewById<TextView>(R.id.large_size).textSize = 1.4f * defaultFontSize
        findViewById<TextView>(R.id.giga_size).textSize = 2.0f * defaultFontSize
        findViewById<TextView>(R.id.more_than_giga_size).textSize = defaultFontSize * 3.0f

        val containers = mapOf(
            R.id.tiny_container to "Mini",
            R.id.small_container to "Small",
            R.id.medium_container to "Medium",
            R.id.large_container to "Large",
            R.id.giga_container to "Giga",
            R.id.more_than_giga_container to "1"
        )

        // Each container writes its own string, so the value stored is whichever was tapped last.
        // apply() saves it in the background while the activity switches.
        for ((containerId, value) in containers) {
            findViewById<FrameLayout>(containerId).setOnClickListener {
                val editor = getSharedPreferences("AppPrefs", MODE_PRIVATE).edit()
                editor.putString(AppConstants.TEXT_SIZE_KEY, value)
                editor.apply()

                returnToMain()
            }
        }

        findViewById<View>(R.id.returntosettings).setOnClickListener {
            returnToSettings()
        }
    }

    override fun onResume() {
        super.onResume()

        // Re-apply the font whenever returning to this activity
        applySavedFont()

        ActivityHelper.applyImmersiveMode(this)
    }

    /**
     * An absent key reads as "default", and any unmatched or null value falls to default_font.
     * lowercase() makes the match case-insensitive, so "Easy" selects R.font.easy. If getFont
     * yields null, the views keep their current typeface.
     */
    fun applySavedFont() {
        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val fontPreference = sharedPreferences.getString("fontPreferenceKey", "default")
        val fontResId = when (fontPreference?.lowercase()) {
            "easy" -> R.font.easy
            "cool" -> R.font.cool
            "hand" -> R.font.hand
            "dots" -> R.font.dots
            "pixels" -> R.font.pixels
            "print" -> R.font.print
            "serif" -> R.font.serif
            "thin" -> R.font.thin
            else -> R.font.default_font
        }

        val typeface = ResourcesCompat.getFont(this, fontResId)
        typeface?.let {
            val rootView = findViewById<ViewGroup>(android.R.id.content)
            applyTypefaceRecursively(rootView, it)
        }
    }

    private fun returnToSettings() {
        val returnToSettingsIntent = Intent(this@TextSizeActivity, PreferencesAppearanceActivity::class.java)
        startActivity(returnToSettingsIntent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)
        finish()
    }


    private fun returnToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("lastSettingPage", "TextSizeActivity")
        editor.apply()

        // The expiry is an absolute wall-clock time: if now is 1,000,000 ms, then 1,020,000 is
        // stored under timerExpiryTime.
        val timerMillis = 20000L
        val timerExpiryTime = System.currentTimeMillis() + timerMillis

        // Save the timer end time in SharedPreferences
        val sharedPreferences2 = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor2 = sharedPreferences2.edit()
        editor2.putLong("timerExpiryTime", timerExpiryTime)
        editor2.apply()

        // Finish current activity
        finish()
    }

}
