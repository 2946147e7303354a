/*
 * Builds the screen where the user picks which apps have their notifications filtered: a tab pager
 * fed by NotificationFilterPagerAdapter, a search field whose queries go to SearchQueryListener,
 * and header controls handled by listener objects. onCreate first publishes the saved app list
 * through AppManager and gets the activity's AppsViewModel, and only then builds the pager. It
 * then sets up the tabs, tints the platform search view and reads two intent flags. With
 * "firstTimeSetup" it rewrites the saved filter selection from a default package list and reloads
 * apps. With "fromPreferences" it shows a disclaimer dialog.
 */
package com.belvirio.dumbphonelauncher.notification

import android.app.AlertDialog
import android.graphics.PorterDuff
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import app.launcher.AppManager
import app.launcher.SearchQueryListener
import app.notification.AppSelectionListener
import app.notification.DialogShowListener
import app.notification.FilterHostActivity
import app.notification.FilterMenuClickListener
import app.notification.NotificationFilterPagerAdapter
import app.notification.TabStyleListener
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.ui.DialogActionListener
import app.ui.UpgradeClickListener
import com.belvirio.dumbphonelauncher.R
import com.google.android.material.tabs.TabLayoutMediator
import databinding.SelectFilterBinding

class SelectNotificationFilterActivity : BaseThemedActivity(), AppSelectionListener, FilterHostActivity {

    /**
     * Both are set in onCreate; reading either before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: SelectFilterBinding
    lateinit var viewModel: AppsViewModel

    companion object{
        const val DEFAULT_VALUE: Int = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = SelectFilterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Runs before the adapter and listeners are created, so the saved apps are published
        // before any page is built.
        AppManager.publishSavedApps(this)

        // A ViewModelProvider scoped to this activity returns the same AppsViewModel after a
        // configuration change, so its state survives recreation.
        viewModel = ViewModelProvider(this)[AppsViewModel::class.java]

        val adapter = NotificationFilterPagerAdapter(this)
        binding.viewPager.adapter = adapter

        // Each tab's label is the string at its page index in notification_filter_tabs. That array
        // needs at least as many entries as the adapter has pages, or the lookup throws
        // ArrayIndexOutOfBoundsException.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = resources.getStringArray(R.array.notification_filter_tabs)[position]
        }.attach()
        // Runs after attach(), because the mediator creates the tabs only then; before it,
        // tabCount would be zero and no tab would get the ripple background.
        for(index in 0 until binding.tabLayout.tabCount){
            val tab = binding.tabLayout.getTabAt(index)
            tab?.view?.isClickable = true
            tab?.view?.background = ContextCompat.getDrawable(this, R.drawable.ripple_effect)
        }
        binding.tabLayout.addOnTabSelectedListener(TabStyleListener())

        findViewById<Button>(R.id.action_menu_button).setOnClickListener(FilterMenuClickListener(this, 1))

        val searchView = binding.searchView

        // getIdentifier returns 0 when a platform id is missing, and findViewById then yields
        // null. The ?. calls in the four lookups below then skip tinting instead of throwing.
        val searchHint = searchView.findViewById<TextView>(
            resources.getIdentifier("android:id/search_src_text", null, null)
        )
        searchHint?.let {
            it.setTextColor(resolveThemeColor(R.attr.searchTextColor))
            it.setHintTextColor(resolveThemeColor(R.attr.searchTextColor))
        }
        // Update search icon
        val searchIcon = searchView.findViewById<ImageView>(
            resources.getIdentifier("android:id/search_mag_icon", null, null)
        )
        // The one-argument ImageView.setColorFilter uses SRC_ATOP mode by default, while the close
        // icon below passes SRC_IN explicitly.
        searchIcon?.setColorFilter(resolveThemeColor(com.google.android.material.R.attr.colorOnSurface))

        // Update close icon
        val searchCloseIcon = searchView.findViewById<ImageView>(
            resources.getIdentifier("android:id/search_close_btn", null, null)
        )
        searchCloseIcon?.setColorFilter(
            resolveThemeColor(com.google.android.material.R.attr.colorOnSurface),
            PorterDuff.Mode.SRC_IN
        )

        // Tint the search plate background
        val searchPlate = searchView.findViewById<View>(
            resources.getIdentifier("android:id/search_plate", null, null)
        )
        // Filters the plate's existing background drawable; if the plate has no background, the
        // call is skipped.
        searchPlate?.background?.setColorFilter(
            resolveThemeColor(com.google.android.material.R.attr.colorOnSurface),
            PorterDuff.Mode.SRC_ATOP
        )

        searchView.setOnQueryTextListener(SearchQueryListener(this, 1))

        // Opens on the second page (index 1) without a scroll animation.
        binding.viewPager.setCurrentItem(1, false)
        binding.tabLayout.getTabAt(1)?.let { tab ->
            tab.customView
        }

        // Both extras default to false when the starting intent omits them. Both can be true, and
        // then the warning is made visible in both branches.
        val isFirstTimeSetup = intent.getBooleanExtra("firstTimeSetup", false)
        val rulesetText = findViewById<TextView>(R.id.rulesetWarning)
        val fromPreferences = intent.getBooleanExtra("fromPreferences", false)
        if(isFirstTimeSetup) {

            // Show the ruleset warning
            rulesetText.visibility = View.VISIBLE

            // Packages that end up not filtered on first setup, unless they are already saved as
            // filtered.
            val defaultPackages = setOf("com.google.android.deskclock",
                "com.google.android.dialer",
                "com.google.android.apps.messaging",
                "com.android.phone",
                "com.android.mms",
                "com.google.android.calendar",
                "com.whatsapp",
                "com.google.android.talk",
                "com.skype.raider",
                "com.facebook.orca",
                "org.thoughtcrime.securesms",
                "com.Slack",
                "org.telegram.messenger",
                "no.digipost.android",
                "no.vipps.bankid",
                "no.dnb.vipps",
                "com.bankid.bus",
                "com.arlo.app",
                "com.ring",
                "com.usps",
                "com.canadapost.android",
                "au.com.auspost",
                "jp.co.post",
                "cn.post",
                "in.gov.indiapost",
                "br.com.correios",
                "ru.elpochta",
                "za.co.postoffice",
                "es.correos",
                "it.poste.postemobile",
                "se.postnord.private",
                "no.posten.sporing.controller",
                "dk.postnord.private",
                "no.posten.sporing.controller",
                "com.postnord.portal.android",
                "fr.laposte.mobile",
                "uk.co.royalmail.android",
                "com.ups.mobile.android",
                "com.fedex.ida.android",
                "de.dhl.paket",
                "com.dhl.exp.dhlmobile",
                "nl.tpg.post",
                "ch.post.it.b2c",
                "mx.sepomex",
                "com.azure.authenticator",
                "com.google.android.apps.authenticator",
                "com.google.android.apps.authenticator2",
                "com.lastpass.authenticator",
                "com.x8bit.bitwarden")

            val savedApps = AppManager.readSavedApps(this)
            // These are the packages the user already saved as filtered; they stay selected even
            // when they appear in the default list.
            val selectedPackages = savedApps.filter { it.isFiltered }.map { it.packageName }.toSet()
            val packagesToDeselect = defaultPackages subtract selectedPackages // only default packages that are not already saved as selected
            // Deselect those default packages, select every other package
            val updatedApps = savedApps.map { appInfo ->
                val shouldDeselect = appInfo.packageName in packagesToDeselect

                // Example: saved A (not a default, unselected), default X (unselected), default Y
                // (selected). Then packagesToDeselect = {X}, and the result is A selected, X
                // unselected, Y selected. Every app outside packagesToDeselect becomes selected,
                // whatever its earlier state. A recreated screen keeps the user's later choices.
                appInfo.copy(isFiltered = !shouldDeselect)
            }
            // The new selection is written only on a fresh start. loadAppsAsync below still runs
            // on every creation and receives the application context rather than the activity.
            if (savedInstanceState == null) AppManager.saveApps(this, updatedApps)
            AppManager.loadAppsAsync(applicationContext)
        } else {
            rulesetText.visibility = View.GONE
        }

        // This check is independent of the first-setup branch: it shows the warning again and
        // opens the disclaimer dialog.
        if (fromPreferences) {
        rulesetText.visibility = View.VISIBLE
            // setCancelable(false) blocks dismissal by back press or outside touch, so the
            // positive button is left as the way to close it.
            val dialog = AlertDialog.Builder(this)
                .setTitle(getString(R.string.filter_disclaimer_title))
                .setMessage(getString(R.string.filter_disclaimer_message))
                .setPositiveButton(getString(R.string.ok), DialogActionListener(5, this))
                .setCancelable(false)
                .create()

            // Registered before show(), because the show callback fires when the dialog appears.
            dialog.setOnShowListener(DialogShowListener(dialog, this, 0))

            dialog.show()
        }

        // A view holds one click listener, so this replaces the FilterMenuClickListener set on the
        // same button earlier in onCreate. The label then gets its own listener.
        findViewById<Button>(R.id.action_menu_button).setOnClickListener(UpgradeClickListener(fromPreferences, this, 1))
        findViewById<TextView>(R.id.action_menu_label).setOnClickListener(FilterMenuClickListener(this, 0))
    }

    override fun onResume() {
        super.onResume()
        // Reapplied every time the activity returns to the foreground, not only on creation.
        ActivityHelper.applyImmersiveMode(this)
    }
}
