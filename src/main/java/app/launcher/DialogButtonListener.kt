/*
 * Acts on a dialog button press by choosing one of five actions from kind, and casts first and
 * second to the objects that action needs. Kind 0 opens the system uninstall screen for an app.
 * Kind 1 checks a typed web address and then opens a second dialog asking for a page name. Kind 2
 * opens the functionality preferences and turns off a stored brightness flag. Kind 3 saves a
 * custom name, and any other kind cancels an SSL error and closes a web view screen.
 */
package app.launcher

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.InputType
import android.util.Log
import android.view.WindowManager
import android.webkit.SslErrorHandler
import android.widget.EditText
import android.widget.Toast
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.AppListActivity
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.net.URL

/**
 * The casts throw when kind is paired with the wrong objects. first may be null only in the last
 * branch; every other branch casts it to a non-null type.
 */
internal class DialogButtonListener(
    private val kind: Int,
    private val first: Any?,
    private val second: Any
) : DialogInterface.OnClickListener {

    override fun onClick(di: DialogInterface, idx: Int) {
        when (kind) {
            0 -> {
                val isActive = AppListActivity.isActive
                val act = first as AppListActivity
                val pkg = second as AppInfo
                val intent = Intent(Intent.ACTION_UNINSTALL_PACKAGE)
                intent.data = Uri.parse("package:" + pkg.packageName)
                // EXTRA_RETURN_RESULT asks the uninstaller to report success or failure, which
                // reaches the activity's onActivityResult under request code 444.
                intent.putExtra(Intent.EXTRA_RETURN_RESULT, true)
                act.startActivityForResult(intent, 444)
                di.dismiss()
            }
            1 -> {
                val drawerFlag = SelectAppDrawerActivity.DEFAULT_FLAG
                val input = first as EditText
                val act = second as SelectAppDrawerActivity
                var url = input.text.toString().trim()
                if (!url.startsWith("http://") && !url.startsWith("https://")) url = "https://$url"
                val checkedUrl = if (!url.startsWith("http://") && !url.startsWith("https://")) "https://$url" else url
                try {
                    // URL rejects malformed text or unknown protocols, and toURI rejects
                    // characters not allowed in a URI, such as spaces. Either failure shows a
                    // toast and returns before the name dialog is built.
                    URL(checkedUrl).toURI()
                } catch (e: Exception) {
                    Log.d("URLValidation", "Invalid URL: $checkedUrl", e)
                    Toast.makeText(
                        act.applicationContext,
                        act.getString(R.string.invalid_url),
                        Toast.LENGTH_SHORT
                    ).show()
                    return
                }
                val dm = act.resources.displayMetrics
                // Screen width in dp: for example, 1080 px at density 3.0 gives 360 dp, which
                // selects 18f text and 20 px padding.
                val dpWidth = dm.widthPixels / dm.density
                val textSize = when {
                    dpWidth < 400 -> 18f; dpWidth < 480 -> 24f; else -> 32f
                }
                val padding = when {
                    dpWidth < 400 -> 20; dpWidth < 480 -> 50; else -> 100
                }
                val inputField = EditText(act).apply {
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                    this.textSize = textSize
                    setPadding(padding, padding, padding, padding)
                    hint = act.getString(R.string.web_page_name_hint)
                    setTextColor(act.resolveThemeColor(R.attr.themeColor))
                    setBackgroundColor(act.resolveThemeColor(R.attr.themeBackgroundColor))
                    setHintTextColor(act.resolveThemeColor(R.attr.colorOnSurfaceMedium))
                    requestFocus()
                }
                val webDialog = MaterialAlertDialogBuilder(act).apply {
                    setView(inputField)
                    // The save handler receives the normalized url together with the name field,
                    // so the checked address travels with the name typed next.
                    setPositiveButton(act.getString(R.string.save), ClickHandler(inputField, act, url, 0))
                    setNegativeButton(act.getString(R.string.cancel), ActivityClickListener(act, 0))
                    setCancelable(true)
                }.create()
                // Asks for the keyboard to appear as soon as the dialog window gets focus,
                // together with the requestFocus call on the field.
                webDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                // The show, cancel and dismiss listeners all get this dialog with kind 1.
                webDialog.setOnShowListener(InputDialogShowListener(webDialog, inputField, act, 1))
                webDialog.setOnCancelListener(DialogCancelListener(act, webDialog, 1))
                webDialog.setOnDismissListener(DismissHandler(act, webDialog, 1))
                webDialog.show()
            }
            2 -> {
                val act = first as MainActivity
                val builder = second as AlertDialog.Builder
                act.startActivity(Intent(act, PreferencesFunctionalityActivity::class.java))
                // The flag is written only after the preferences screen has been started. cancel,
                // unlike dismiss, also fires any cancel listener set on the dialog.
                builder.context.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                    .edit().putBoolean("BrightnessControlEnabled", false).apply()
                di.cancel()
            }
            3 -> {
                val resumed = MiddleMenuActivity.resumed
                val text = first as EditText
                val menuActivity = second as MiddleMenuActivity
                // The trimmed text may be empty and is saved as it is; the displayed name is then
                // refreshed for a fixed package name.
                val newName = text.text.toString().trim()
                menuActivity.saveCustomName(newName)
                menuActivity.refreshAppName("com.belvirio.dumbphonelauncher")
            }
            else -> {
                val act = second as WebViewActivity
                (first as SslErrorHandler?)?.cancel()
                act.finish()
                di.dismiss()
            }
        }
    }
}
