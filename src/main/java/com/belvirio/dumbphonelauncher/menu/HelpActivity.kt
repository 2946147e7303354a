/*
 * Shows a help screen of collapsible tips. onCreate fills two structures, an ordered list of
 * titles and a map from each title to its items, and hands both to TipsExpandableAdapter. The list
 * order is the display order and the map supplies each group's content, so every title added must
 * also be put in the map under the identical string. Group expansion goes to
 * ExclusiveGroupExpandListener, and expandedGroupIndex holds an open group's index, or -1 for
 * none.
 */
package com.belvirio.dumbphonelauncher.menu

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.format.DateFormat
import android.view.View
import android.widget.ExpandableListView
import app.launcher.ActionClickListener
import app.menu.HelpItem
import app.menu.TipsExpandableAdapter
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.ExclusiveGroupExpandListener
import app.ui.HelpOpenSettingsAction
import com.belvirio.dumbphonelauncher.R

class HelpActivity : BaseThemedActivity() {

    lateinit var expandableListView: ExpandableListView
    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * Keyed by the exact title string, so two identical titles would share one entry while the
     * list still counts them twice.
     */
    val detailsByTitle = mutableMapOf<String, List<HelpItem>>()
    val titles = mutableListOf<String>()

    // track which group index is currently expanded, or -1 if none
    var expandedGroupIndex = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)

        // Build data
        detailsByTitle.clear()
        // Both structures are emptied before filling, so running onCreate again on the same
        // instance does not append a second copy of every tip.
        titles.clear()
        titles.add(getString(R.string.help_set_dumbphone_launcher_title))
        detailsByTitle[getString(R.string.help_set_dumbphone_launcher_title)] = listOf(
            HelpItem(getString(R.string.help_set_dumbphone_launcher_summary), "Learn More")
        )
        titles.add(getString(R.string.help_text_action_title))
        detailsByTitle[getString(R.string.help_text_action_title)] = listOf(
            HelpItem(getString(R.string.help_text_action_summary), "Learn More")
        )
        titles.add(getString(R.string.help_lock_hidden_title))
        detailsByTitle[getString(R.string.help_lock_hidden_title)] = listOf(
            HelpItem(getString(R.string.help_lock_hidden_summary), "Open Settings")
        )
        titles.add(getString(R.string.help_limit_apps_title))
        detailsByTitle[getString(R.string.help_limit_apps_title)] = listOf(
            HelpItem(getString(R.string.help_limit_apps_summary), "Open Settings")
        )
        titles.add(getString(R.string.help_notifications_title))
        detailsByTitle[getString(R.string.help_notifications_title)] = listOf(
            HelpItem(getString(R.string.help_notifications_summary), "Open Settings")
        )
        // This title is a literal rather than a resource, so the map key below must repeat the
        // same literal. Only this item and the time-format item carry a HelpOpenSettingsAction.
        titles.add("How to: Go even dumber")
        detailsByTitle["How to: Go even dumber"] = listOf(
            HelpItem(
                "Animations make your phone more distracting. Search ''Remove animations'' in Settings.\n\n" +
                        "Colors make your phone more distracting. Search ''Grayscale'' or ''Colors'' in Settings.",
                "Open Settings",
                HelpOpenSettingsAction(this, 0)
            )
        )
        // The time-format tip is added only when the device uses a 12-hour clock. The list then
        // has eight groups instead of seven, and the translation group moves from index 6 to 7.
        if (!DateFormat.is24HourFormat(this)) {
            titles.add(getString(R.string.help_time_format_title))
            detailsByTitle[getString(R.string.help_time_format_title)] = listOf(
                HelpItem(getString(R.string.help_time_format_summary), "Open Settings", HelpOpenSettingsAction(this, 1))
            )
        }
        titles.add(getString(R.string.help_report_translation_title))
        detailsByTitle[getString(R.string.help_report_translation_title)] = listOf(
            HelpItem(getString(R.string.help_report_translation_summary), getString(R.string.help_report_translation_button))
        )

        expandableListView = findViewById(R.id.expandableListView)
        expandableListView.setScrollingCacheEnabled(true)
        expandableListView.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
        expandableListView.isVerticalScrollBarEnabled = true
        expandableListView.setGroupIndicator(null)
        expandableListView.setDivider(ColorDrawable(resolveThemeColor(R.attr.helpSeparator)))
        expandableListView.dividerHeight = 0 // No divider
        // The adapter is created only after the list and map are completely built.
        expandableListView.setAdapter(TipsExpandableAdapter(this, titles, detailsByTitle))

        //Setup close expanded view listener
        expandableListView.setOnGroupExpandListener(ExclusiveGroupExpandListener(this, 0))

        // Configure Back button
        val backButton = findViewById<View>(R.id.btnHelpBack)
        backButton.setOnClickListener(ActionClickListener(1, this))
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
    }
}
