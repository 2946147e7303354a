/*
 * Serves as the button handler for several middle-menu dialogs, with variant choosing what a press
 * does. Variant 0 closes out the first-app welcome and returns to the main activity; 1 and any
 * unlisted variant open the functionality preferences. Variant 2 builds and shows the rename
 * dialog, 3 resets the custom name to its default, and 4 opens the purchase options. Variant 2
 * hands the new dialog's events to other listeners: DialogButtonListener for the rename button,
 * InputDialogShowListener on show, DialogCancelHandler variant 0 to hide the keyboard on cancel,
 * and DismissHandler on dismiss.
 */
package app.ui

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.view.WindowManager
import android.widget.EditText

import app.launcher.DialogButtonListener
import app.launcher.InputDialogShowListener
import app.launcher.DismissHandler

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

internal class MenuDialogClickListener(
    private val activity: MiddleMenuActivity,
    private val variant: Int,
) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface, which: Int) {
                when (variant) {
                    0 -> {
                        val prefs = activity.getSharedPreferences("AppPrefs", Context.MODE_PRIVATE)
                        // Each flag goes through its own edit and apply; apply updates the
                        // in-memory preferences at once and writes to disk in the background.
                        prefs.edit().putBoolean("firstAppAddedWelcomeShown", true).apply()
                        prefs.edit().putBoolean("tutorialfirstAppAddedCompleted", true).apply()
                        dialog.dismiss()
                        activity.launchMainActivity()
                    }
                    1 -> {
                        dialog.dismiss()
                        val intent = Intent(activity, PreferencesFunctionalityActivity::class.java)
                        activity.startActivity(intent)
                    }
                    2 -> {
                        // Rename dialog, sized to the screen width
                        val displayMetrics = activity.resources.displayMetrics
                        // Width in dp: for example, 1080 px at density 2.625 gives about 411 dp,
                        // which selects 24 sp text and 50 px padding below.
                        val screenWidthDp = (displayMetrics.widthPixels / displayMetrics.density)
                        val newNameEdittextSize = when {
                            screenWidthDp < 400 -> 18f
                            screenWidthDp < 480 -> 24f
                            else -> 32f
                        }
                        val padding = when {
                            screenWidthDp < 400 -> 20
                            screenWidthDp < 480 -> 50
                            else -> 100
                        }
                        val input = EditText(activity).apply {
                            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
                            textSize = newNameEdittextSize
                            setTextColor(activity.resolveThemeColor(R.attr.inputTextColor))
                            setBackgroundColor(activity.resolveThemeColor(R.attr.inputBackground))
                            setHintTextColor(activity.resolveThemeColor(R.attr.dialogMessageColor))
                            setPadding(padding, padding, padding, padding)
                            hint = context.getString(R.string.enter_a_name)
                            requestFocus()
                        }
                        val renameDialog = AlertDialog.Builder(activity).apply {
                            setView(input)
                            setPositiveButton(activity.getString(R.string.rename), DialogButtonListener(3, input, activity))
                            // A null listener still lets the button close the dialog; that fires
                            // DismissHandler but not the cancel handler, which only runs on back
                            // press or outside touch.
                            setNegativeButton(activity.getString(R.string.cancel), null)
                        }.create()
                        renameDialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
                        renameDialog.setOnShowListener(InputDialogShowListener(renameDialog, input, activity, 3))
                        renameDialog.setOnCancelListener(DialogCancelHandler(activity, input, 0))
                        renameDialog.setOnDismissListener(DismissHandler(activity, input, 3))
                        renameDialog.show()
                    }
                    3 -> {
                        // The reset saves the fixed default name, then refreshes the displayed
                        // label for this launcher's own package; no explicit dismiss is needed
                        // because an AlertDialog button closes its dialog.
                        activity.saveCustomName("Dumbphone")
                        activity.refreshAppName("com.belvirio.dumbphonelauncher")
                    }
                    4 -> {
                        dialog.dismiss()
                        val intent = Intent(activity, PurchaseOptionsActivity::class.java)
                        activity.startActivity(intent)
                        // The purchase screen slides up over a fading exit, the same transition
                        // used by the other middle-menu navigations.
                        activity.overridePendingTransition(R.anim.slide_up, R.anim.fade_down)
                    }
                    else -> {
                        dialog.dismiss()
                        val intent = Intent(activity, PreferencesFunctionalityActivity::class.java)
                        activity.startActivity(intent)
                    }
                }
            }
        }
