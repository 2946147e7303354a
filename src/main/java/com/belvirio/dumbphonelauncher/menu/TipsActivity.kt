/*
 * Shows four tips in an expandable list. Each group is a title with a single TipItem holding a
 * description, a button label and an OpenSettingsAction with its own index from 0 to 3. Group
 * order comes from tipTitles, and children are keyed in tipDetails by that exact title text, so
 * the two must be edited together. The back control simply finishes, returning to whatever
 * activity lies below in the task.
 */
package com.belvirio.dumbphonelauncher.menu

import android.os.Bundle
import android.view.View
import android.widget.ExpandableListView
import app.menu.TipItem
import app.menu.TipsExpandableAdapter
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.ExclusiveGroupExpandListener
import app.ui.OpenSettingsAction
import com.belvirio.dumbphonelauncher.R

class TipsActivity : BaseThemedActivity() {

    /**
     * Starts at -1, an index no group can have.
     */
    var expandedGroupIndex: Int = -1
    lateinit var expandableListView: ExpandableListView
    private val tipTitles = mutableListOf<String>() // List of group keys (titles)
    private val tipDetails = mutableMapOf<String, MutableList<TipItem>>() // Using a Map to hold details along with their corresponding titles

    companion object {
        private const val DEFAULT_VALUE = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tips)

        // Initialize data
        tipDetails.clear()
        tipTitles.clear()

        tipTitles.add("Turn on black & white")

        tipDetails["Turn on black & white"] = mutableListOf(
            TipItem(
                "Turn on black & white in settings",
                "Grayscale Settings",
                OpenSettingsAction(this, 0)
            )
        )

        tipTitles.add("Notifications")
        tipDetails["Notifications"] = mutableListOf(
            TipItem(
                "Silence or remove notifications. Manage app notifications.",
                "Notification Settings",
                OpenSettingsAction(this, 1)
            )
        )

        tipTitles.add("Remove data tracking")
        tipDetails["Remove data tracking"] = mutableListOf(
            TipItem(
                "Adjust data tracking permissions",
                "Privacy Settings",
                OpenSettingsAction(this, 2)
            )
        )

        tipTitles.add("Deactivate GPS")
        tipDetails["Deactivate GPS"] = mutableListOf(
            TipItem(
                "Turn off GPS",
                "Location Settings",
                OpenSettingsAction(this, 3)
            )
        )

        // Initialize views and adapter
        expandableListView = findViewById(R.id.expandableListView)

        // Initialize the adapter with the latest data
        val adapter = TipsExpandableAdapter(this, tipTitles, tipDetails)
        expandableListView.setAdapter(adapter)

        // Implement expand-only-one-group logic
        expandableListView.setOnGroupExpandListener(
            ExclusiveGroupExpandListener(this, 1)
        )

        findViewById<View>(R.id.returntosettings_tips).setOnClickListener {
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
    }

}
