package com.belvirio.dumbphonelauncher.menu

import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.PreferencesMenuClickListener
import app.ui.UpgradeClickListener
import com.belvirio.dumbphonelauncher.R

@Suppress("DEPRECATION")
class PreferencesActivity : BaseThemedActivity() {

    // Key marking completion of the in-app review flow
    val reviewFlowCompletedKey = "reviewFlowCompleted"

    // Lateinit references
    lateinit var prefs: SharedPreferences
    lateinit var tv_give_rating: FrameLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_menu_preferences)

        // Initialize SharedPreferences once
        prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)

        findViewById<TextView>(R.id.tvGettingStarted)
            .setOnClickListener(PreferencesMenuClickListener(this, 0))

        findViewById<TextView>(R.id.tvOrderPaper)
            .setOnClickListener(PreferencesMenuClickListener(this, 1))

        // "Give rating" – its visibility is (conditionally) set below
        tv_give_rating = findViewById<FrameLayout>(R.id.fragContainer)
            ?: throw IllegalStateException("tv_give_rating not found")
        // The elvis above throws at once if the layout lacks fragContainer, rather than failing
        // later on first use.
        tv_give_rating.setOnClickListener(PreferencesMenuClickListener(this, 2))

        findViewById<RelativeLayout>(R.id.rlWarning)
            .setOnClickListener(PreferencesMenuClickListener(this, 3))

        // Show the rating prompt 30 days after first use or a week after a purchase,
        // unless the review flow was already completed
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val completed = prefs.getBoolean(reviewFlowCompletedKey, false)
        val now = System.currentTimeMillis()
        // Record first‐use timestamp only once
        val key = "FirstUseTimestamp"
        // The timestamp is written only when absent, so the first-use time never moves. On the
        // very first run firstUse equals now, and payShown is false.
        if (!prefs.contains(key)) {
            prefs.edit().putLong(key, now).apply()
        }
        val firstUse = prefs.getLong(key, 0L)
        // The value named day is 30 days, or 2,592,000,000 ms.
        val day = 30L * 24 * 60 * 60 * 1000
        val payShown = (now - firstUse) >= day
        // With no PurchaseTimestamp the default 0 makes payTime huge, so paidOverAWeekAgo then
        // depends on hasPurchased alone.
        val payTime = now - prefs.getLong("PurchaseTimestamp", 0L)
        val week = 7L * 24 * 60 * 60 * 1000
        val hasPurchased = prefs.getBoolean("hasPurchased", false)
        val paidOverAWeekAgo = payTime >= week && hasPurchased

        setGiveRatingVisible(payShown || paidOverAWeekAgo, completed)
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)

        val view = findViewById<TextView>(R.id.tvUpgrade)
        val prefs = getSharedPreferences("AppPrefs", MODE_PRIVATE)
        val hasPurchased = prefs.getBoolean("hasPurchased", false)
        if (!hasPurchased) {
            view.visibility = View.GONE
        } else {
            val symbol = if (getSharedPreferences("AppPrefs", MODE_PRIVATE).getBoolean("hasPurchased", false)) "▢" else "(Not upgraded)"
            view.text = symbol
            view.visibility = View.VISIBLE
        }

        // The listener gets the hasPurchased value read during this resume. It is rebuilt on each
        // resume.
        view.setOnClickListener(UpgradeClickListener(hasPurchased, this, 0))
    }

    /**
     * Shows or hides the “tv_give_rating” view.
     * If [show] is true and [hasCompleted] is false, makes it visible; otherwise hides it but keeps its space.
     */
    fun setGiveRatingVisible(show: Boolean, hasCompleted: Boolean) {
        // INVISIBLE keeps the view's layout space, so surrounding rows don't shift when the prompt
        // appears.
        tv_give_rating.visibility = if (show && !hasCompleted) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
    }
}
