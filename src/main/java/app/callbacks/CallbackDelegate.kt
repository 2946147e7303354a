package app.callbacks

import android.os.Build
import android.os.SystemClock
import android.util.Log
import android.view.MenuItem
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.ActionMenuView
import androidx.fragment.app.E_2
import androidx.fragment.app.a0_2
import androidx.fragment.app.u_2
import androidx.profileinstaller.ProfileInstallReceiver

import adapters.SourceAdapter

import app.launcher.AppInfo
import app.launcher.AppListAdapter
import app.menu.LoadPricesCoroutine
import app.menu.StartSupportBilling
import app.purchase.ProductQueryLauncher

import billing.SetupResult
import billing.SetupStateListener

import com.belvirio.dumbphonelauncher.other.SupportActivity
import com.belvirio.dumbphonelauncher.other.SupportActivity1
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

import diff.DiffLists

import events.Trigger

import helpers.EditTextHelper
import helpers.ScreenState

import holder.Holder

import java.io.Serializable

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import legacy.LegacyImpl

import menu.CascadingPopup
import menu.HoverRunnable
import menu.MenuCallback
import menu.MenuEntry
import menu.MenuModel
import menu.NestedMenu
import menu.PresenterCallback
import menu.ShownMenu

import pager.PageChangeListener

import platform.ModernImpl

import profile.EventListener

import storage.ProfileDirectory
import storage.StorageSource
import storage.SuppliedValue

import supply.AdapterSupplier
import supply.Provider

import support.SupportScreenState

import tasks.SuccessListener

import text.TextViewHelper

import widget.ActionPresenter
import widget.HoverListener
import widget.ToolbarMenuListener
import widget.ViewActionListener

class CallbackDelegate : SetupStateListener, SuccessListener, EventListener, PageChangeListener, HoverListener,
    PresenterCallback, MenuCallback, ViewActionListener, Provider, Trigger {

    // Selects which callback role this instance plays; target is the object that role acts on.
    val flag1: Int
    var target: Any? = null

    constructor(flag1: Int, target: Any?) {
        this.flag1 = flag1
        this.target = target
    }

    constructor(flag1: Int, marker: Boolean) {
        this.flag1 = flag1
    }

    constructor(flag1: Int) {
        this.flag1 = flag1
        target = when (flag1) {
            28 -> null
            else -> if (Build.VERSION.SDK_INT >= 28) ModernImpl(13) else LegacyImpl()
        }
    }

    constructor(view: TextView) {
        flag1 = 11
        target = TextViewHelper(view)
    }

    constructor(text: EditText) {
        flag1 = 10
        target = EditTextHelper(text)
    }

    override fun get(): Any? {
        return when (flag1) {
            25 -> SuppliedValue(AdapterSupplier(SourceAdapter(target as StorageSource)))
            else -> (target as Holder).value
        }
    }

    fun onRangeChanged(positionStart: Int, itemCount: Int) {
        (target as AppListAdapter).updates.notifyRangeChanged(positionStart, itemCount)
    }

    fun refreshList() {
        (target as u_2).d.M()
    }

    fun moveItem(
        fromPosition: Int,
        toPosition: Int,
    ) {
        val diff = target as DiffLists
        val entry1 = diff.oldItems[fromPosition]
        val entry2 = diff.newItems[toPosition]

        if (entry1 == null || entry2 == null)
            throw AssertionError()
    }

    fun areContentsTheSame(
        fromPosition: Int,
        toPosition: Int,
    ): Boolean {
        val diff = target as DiffLists

        val entry1 = diff.oldItems[fromPosition]
        val entry2 = diff.newItems[toPosition]

        if (entry1 != null && entry2 != null) {
            return (entry1 as AppInfo).packageName == (entry2 as AppInfo).packageName
        } else if (entry1 == null && entry2 == null) {
            return true

        }

        return false

    }

    fun areItemsTheSame(
        fromPosition: Int,
        toPosition: Int,
    ): Boolean {
        val diff = target as DiffLists

        val entry1 = diff.oldItems[fromPosition]
        val entry2 = diff.newItems[toPosition]

        if (entry1 != null && entry2 != null) {
            val isSameItem: Boolean = (entry1 as AppInfo) == (entry2 as AppInfo)

            return isSameItem
        }

        if (entry1 == null && entry2 == null)
            return true
        else
            throw AssertionError()

    }

    override fun deleteAllUnusedProfiles(data: Any?)
    {
        val knownVersions = data as List<*>

        val dir = target as ProfileDirectory
        val currentVersion = dir.versionSource.currentVersion()
        dir.listFiles().forEach        { file1index ->
            if (file1index.name in knownVersions == false)
                if (ProfileDirectory.versionOf(file1index) != currentVersion)
                    ProfileDirectory.delete(file1index)
        }
    }

    override fun updateListeners(
        index: Int,
        positionOffset: Float,
    )
    {

    }

    override fun onPageSelected(index: Int)
    {

    }

    override fun onPageScrollStateChanged(index: Int)
    {

    }

    override fun onActionItemClicked(
        menu: MenuModel,
        item: MenuItem,
    ): Boolean
    {
        val group = (target as ActionMenuView).J
        if (group == null)
            return false

        with(group as ToolbarMenuListener)
        {
            val menu1 = toolbar
            val group2 = menu1.menuHost.providers.iterator()
            var handled = false
            while (group2.hasNext())
            {
                val provider = group2.next() as E_2
                val ymenu = provider.a
                if (ymenu.o() === true)
                {
                    handled = true
                    break
                }
            }

            return handled
        }

    }

    override fun onMenuItemSelected(menu: MenuModel): Boolean
    {
        with(target as ActionPresenter)
        {
            val listener = callback
            if (menu !== boundMenu)
            {
                return listener?.onMenuItemSelected(menu) ?: false
            }
            return false
        }
    }

    override fun onPrepareMenu(
        menu: MenuModel,
        allMenusAreClosing: Boolean,
    )
    {
        if (menu is NestedMenu)
            with(menu)
            {
                parentMenu.rootMenu().close(false)
            }

        with(target as ActionPresenter)
        {
            val listener = callback
            listener?.onPrepareMenu(menu, allMenusAreClosing)
        }
    }

    override fun onMenuModeChange(rootMenu: MenuModel)
    {
        val listener = (target as ActionMenuView).E
        listener?.onMenuModeChange(rootMenu)
    }

    override fun onCancelSubMenu(
        menu: MenuModel,
        item: MenuEntry,
    )
    {
        with(target as CascadingPopup)
        {
            val subMenu = handler
            subMenu.removeCallbacksAndMessages(null)
            val items = shownMenus

            val index = items.indexOfFirst { (it as ShownMenu).menu === menu }

            if (index == -1)
                return

            val nextMenu = items.getOrNull(index + 1)

            val cancelRunnable = HoverRunnable(this@CallbackDelegate, nextMenu as ShownMenu?, item, menu)

            subMenu.postAtTime(cancelRunnable, menu, SystemClock.uptimeMillis() + 200)

        }

    }

    override fun onCloseMenu(
        menu: MenuModel,
        item: MenuEntry,
    )
    {
        with(target as CascadingPopup)
        {
            handler.removeCallbacksAndMessages(menu)
        }
    }

    override fun execute()
    {
        (target as a0_2).a()
    }

    override fun onProfileInstallResult(
        resultCode: Int,
        response: Serializable?,
    )
    {
        var resultName = ""

        when (resultCode) {
            1 -> resultName = "RESULT_INSTALL_SUCCESS"
            2 -> resultName = "RESULT_ALREADY_INSTALLED"
            3 -> resultName = "RESULT_UNSUPPORTED_ART_VERSION"
            4 -> resultName = "RESULT_NOT_WRITABLE"
            5 -> resultName = "RESULT_DESIRED_FORMAT_UNSUPPORTED"
            6 -> resultName = "RESULT_BASELINE_PROFILE_NOT_FOUND"
            7 -> resultName = "RESULT_IO_EXCEPTION"
            8 -> resultName = "RESULT_PARSE_EXCEPTION"
            10 -> resultName =
                "RESULT_INSTALL_SKIP_FILE_SUCCESS"

            11 -> resultName =
                "RESULT_DELETE_SKIP_FILE_SUCCESS"
        }

        when (resultCode) {
            6, 7, 8 -> Log.e(
                "ProfileInstaller",
                resultName,
                response as Throwable?
            )

            else -> Log.d(
                "ProfileInstaller",
                resultName
            )
        }

        (target as ProfileInstallReceiver).setResultCode(resultCode)
    }

    override fun onDiagnosticProfileIsCompressed()
    {
        Log.d("ProfileInstaller", "DIAGNOSTIC_PROFILE_IS_COMPRESSED")
    }

    override fun onBillingSetupFinished(billingResult: SetupResult) {
        when (flag1)
        {
            3 -> {
                val dConstants1 = target as SupportActivity
                val responseCode = billingResult.responseCode
                // 0 means the billing setup succeeded
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch(block = LoadPricesCoroutine(dConstants1))
                } else {

                    dConstants1.showBillingError(billingResult)
                }
            }

            4 -> {
                val dConstants1 = target as SupportActivity1
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.IO).launch(block = StartSupportBilling(dConstants1))
                } else {

                    dConstants1.showBillingError(billingResult)
                }
            }

            else -> {
                val dConstants1 = target as PurchaseOptionsActivity
                val responseCode = billingResult.responseCode
                if (responseCode == 0) {

                    CoroutineScope(Dispatchers.Main).launch(block = ProductQueryLauncher(dConstants1))
                } else {
                    val errorMessage = when (billingResult.responseCode) {
                        3 -> "Billing API version is not supported."
                        4 -> "Requested product is not available."
                        5 -> "Developer error, check configuration."
                        else -> "Error: " + billingResult.debugMessage
                    }
                    Toast.makeText(
                        dConstants1.applicationContext,
                        "Billing Setup Error. $errorMessage",
                        Toast.LENGTH_LONG
                    ).show()
                }
            }
        }
    }

    override fun onBillingServiceDisconnected()
    {
        when (flag1)
        {

            3 -> {
                val equals =
                    ScreenState.activeScreen == "SupportActivity"

                val dConstants = target as SupportActivity
                if (equals)
                    Toast.makeText(
                        dConstants.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }

            4 -> {
                val constants =
                    SupportScreenState.activeScreen == "SupportActivity1"

                val constants1 = target as SupportActivity1
                if (constants)
                    Toast.makeText(
                        constants1.applicationContext,
                        "Billing Service Disconnected",
                        Toast.LENGTH_SHORT
                    ).show()
            }
        }
    }

}
