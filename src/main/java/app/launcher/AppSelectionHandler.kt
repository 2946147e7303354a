/*
 * Reacts to a tap in the app picker, taking the tapped AppInfo as its argument and the
 * SelectAppDrawerActivity as its receiver. The package name picks one of three paths. An empty
 * name clears the requested slot and returns a result. The WEB_PAGE_ACTION marker opens either a
 * paywall or a URL entry dialog. A real package is either saved at once or offered in an
 * add/remove dialog whose listeners are given the activity.
 */
package app.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class AppSelectionHandler(private val kind: Int, private val receiver: Any) :
    (Any?) -> Any {

    /**
     * The when has only an else arm, so every kind takes the same path.
     */
    override fun invoke(param: Any?): Any {
        when (kind) {
            else -> {
                val appInfo: AppInfo = param as AppInfo
                (receiver as SelectAppDrawerActivity).run {
                    val packageName = appInfo.packageName
                    // An empty package name comes from the "(Set as empty)" placeholder that
                    // LiveDataObserver puts at the top of the list.
                    if (packageName.isEmpty()) {
                        // The slot key comes from the launching intent. Without an "appKey" extra,
                        // "default_key" is used both in preferences and in the returned result.
                        val reqKey = intent.getStringExtra("appKey") ?: "default_key"
                        val sharedPreferences = getSharedPreferences("SelectedApps", Context.MODE_PRIVATE)
                        val editor = sharedPreferences.edit()
                        // The slot is stored as an empty package plus "NO_ICON" under
                        // "<key>-name". For example, key "slot1" writes "slot1" = "" and
                        // "slot1-name" = "NO_ICON".
                        editor.putString(reqKey, "")
                        editor.putString("$reqKey-name", "NO_ICON")
                        editor.apply()
                        val finalIntent = Intent()
                        finalIntent.putExtra("appKey", reqKey)
                        finalIntent.putExtra("noIcon", true)
                        // The caller gets RESULT_OK with the key and noIcon = true, and then the
                        // picker closes.
                        setResult(Activity.RESULT_OK, finalIntent)
                        finish()
                    } else if (packageName == "WEB_PAGE_ACTION") {
                        val sharedPreferences = getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        // A missing "hasPurchased" entry counts as purchased, so the paywall
                        // appears only once the flag has been stored as false.
                        val hasPurchased = sharedPreferences.getBoolean("hasPurchased", true)

                        if (!hasPurchased) {
                            val builder = AlertDialog.Builder(this)
                            builder.setTitle(getString(R.string.paywall_unlock_full_access))
                            builder.setMessage(getString(R.string.paywall_everything))
                            // Kind 2 makes this button close the dialog and open the purchase
                            // screen.
                            builder.setPositiveButton(
                                getString(R.string.paywall_learn_more_upgrade),
                                ActivityClickListener(this, 2)
                            )
                            builder.setCancelable(true)
                            val dialog: AlertDialog = builder.create()
                            // On show, the dialog's status bar is hidden and its message text is
                            // recoloured.
                            dialog.setOnShowListener(
                                DialogShowListener(
                                    dialog,
                                    this,
                                    2
                                )
                            )
                            dialog.show()
                        } else {
                            // Scale text size and padding with the screen width in dp
                            val displayMetrics = resources.displayMetrics
                            // Width in dp is pixels divided by density. 1080 px at density 2.75
                            // gives about 392.7 dp, which selects 16 and 16. 1440 px at 3.0 gives
                            // exactly 480, which is not below 480 and so selects 28 and 80.
                            val dpWidth =
                                displayMetrics.widthPixels / displayMetrics.density
                            val dpPadding: Int
                            val dpTextSize: Float =
                                if (dpWidth < 400.0f) 16.0f else if (dpWidth < 480.0f) 22.0f else 28.0f
                            dpPadding =
                                if (dpWidth < 400.0f) {
                                    16
                                } else if (dpWidth < 480.0f) {
                                    40
                                } else {
                                    80
                                }

                            val input = EditText(this)
                            input.inputType = InputType.TYPE_TEXT_VARIATION_URI
                            input.textSize =
                                dpTextSize
                            input.setPadding(
                                dpPadding, dpPadding, dpPadding, dpPadding
                            )
                            input.hint = getString(R.string.add_new_website)
                            // Text, background and hint colours are read from theme attributes, so
                            // the field follows the current theme.
                            input.setTextColor(resolveThemeColor(R.attr.textColorPrimary))
                            input.setBackgroundColor(
                                resolveThemeColor(
                                    R.attr.colorBackgroundCard
                                )
                            )
                            input.setHintTextColor(resolveThemeColor(R.attr.hintColor))
                            input.requestFocus()

                            val dialogBuilder =
                                MaterialAlertDialogBuilder(this)
                            dialogBuilder.setView(input)
                            dialogBuilder
                                .setPositiveButton(
                                    getString(
                                        R.string.ok
                                    ), DialogButtonListener(1, input, this@AppSelectionHandler.receiver as SelectAppDrawerActivity)
                                )
                            // Kind 3 takes ActivityClickListener's default arm, which hides the
                            // keyboard for this dialog before dismissing it.
                            dialogBuilder.setNegativeButton(
                                getString(R.string.cancel),
                                ActivityClickListener(this, 3)
                            )
                            dialogBuilder
                                .setCancelable(true)

                            val dialog = dialogBuilder.create()
                            // This is set on the window before show, so the keyboard is asked to
                            // appear when the dialog gains focus.
                            dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                            dialog.setOnShowListener(
                                InputDialogShowListener(
                                    dialog,
                                    input,
                                    this,
                                    0
                                )
                            )

                            dialog.setOnCancelListener(
                                DialogCancelListener(
                                    this,
                                    dialog,
                                    0
                                )
                            )
                            dialog.setOnDismissListener(
                                DismissHandler(
                                    this,
                                    dialog,
                                    0
                                )
                            )

                            dialog.show()
                        }
                    } else {
                        val label = appInfo.label
                        // In dumbMode the choice is saved at once, with no confirmation dialog.
                        if (dumbMode) {
                            saveSelection(packageName, label)
                        } else {
                            val packageManager = packageManager

                            // The positive button, labelled remove, goes to AppInfoClickListener
                            // kind 0, which opens the name input dialog for this package. The
                            // negative button goes to ClickHandler with the app and its label.
                            val builder =
                                MaterialAlertDialogBuilder(this@AppSelectionHandler.receiver as SelectAppDrawerActivity)
                            builder.setMessage(
                                getString(
                                    R.string.add_app_to_list_prompt,
                                    label
                                )
                            )
                            builder.setPositiveButton(
                                getString(R.string.remove),
                                AppInfoClickListener(this, appInfo, 0)
                            )
                            builder.setNegativeButton(
                                getString(R.string.add_button_name, label),
                                ClickHandler(this, appInfo, label)
                            )
                            builder.create().show()
                        }
                    }
                    // Every branch reaches this line, including the one that calls finish(), so
                    // the function always returns Unit.
                    return Unit
                }
            }
        }
    }
}
