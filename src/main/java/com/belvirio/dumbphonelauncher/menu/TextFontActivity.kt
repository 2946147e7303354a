package com.belvirio.dumbphonelauncher.menu

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import app.launcher.ActionClickListener
import app.tasks.ActivityHelper
import app.tasks.TaskRunnable
import app.ui.BaseThemedActivity
import app.ui.DialogActionListener
import app.ui.SettingsDialogShowListener
import com.belvirio.dumbphonelauncher.R

/** The font picker: the chosen font is saved under AppPrefs "fontPreferenceKey". */
class TextFontActivity : BaseThemedActivity() {

    companion object {
        // Sets the typeface on every TextView under viewGroup: the walk the text size screen holds
        fun applyFont(viewGroup: ViewGroup, typeface: Typeface) {
            TextSizeActivity.applyTypefaceRecursively(viewGroup, typeface)
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text_font)

        // The names TaskRunnable kind 13 and the menus map to their fonts
        val containers = mapOf(
            R.id.default_font_container to "default",
            R.id.pixels_container to "pixels",
            R.id.cool_container to "cool",
            R.id.dots_container to "dots",
            R.id.easy_container to "easy",
            R.id.hand_container to "hand",
            R.id.thin_container to "thin",
            R.id.print_container to "print",
            R.id.serif_container to "serif"
        )

        for ((containerId, fontName) in containers) {
            findViewById<FrameLayout>(containerId).setOnClickListener {
                onFontSelected(fontName)
            }
        }

        findViewById<View>(R.id.returntosettings_font).setOnClickListener(ActionClickListener(2, this))

        applySavedFont()
    }

    override fun onResume() {
        super.onResume()
        // Re-apply the font whenever returning to this activity
        applySavedFont()
        ActivityHelper.applyImmersiveMode(this)
    }

    fun applySavedFont() {
        val fontPreference = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            .getString("fontPreferenceKey", "default") ?: "default"
        // Posted, so it runs once the views of this screen are laid out.
        handler.post(TaskRunnable(13, this, fontPreference))
    }

    fun onFontSelected(fontName: String) {
        val hasPurchased = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
            .getBoolean("hasPurchased", false)

        if (!hasPurchased) {
            // Fonts are part of the full version: offer the upgrade instead.
            val builder = AlertDialog.Builder(this)
            builder.setTitle(getString(R.string.dialog_title_unlock_full_version))
                .setMessage(getString(R.string.message_unlock_all_functionality))
                .setPositiveButton(getString(R.string.button_upgrade), DialogActionListener(2, this))
                .setNegativeButton(getString(R.string.button_cancel), null)
                .setCancelable(true)
            val alertDialog = builder.create()
            alertDialog.setOnShowListener(SettingsDialogShowListener(alertDialog, this, 3))
            alertDialog.show()
            return
        }

        getSharedPreferences("AppPrefs", Context.MODE_PRIVATE).edit()
            .putString("fontPreferenceKey", fontName)
            .apply()

        returnToMain()
    }

    private fun returnToMain() {
        val intent = Intent(this, MainActivity::class.java)
        startActivity(intent)
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_right)

        val sharedPref = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        editor.putString("lastSettingPage", "TextFontActivity")
        // For 20 seconds the settings button of the menu reopens this page.
        editor.putLong("timerExpiryTime", System.currentTimeMillis() + 20000L)
        editor.apply()

        finish()
    }
}
