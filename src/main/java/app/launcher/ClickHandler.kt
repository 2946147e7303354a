/*
 * Handles the positive button of a selection dialog in one of three modes. Mode 0 saves a named
 * link into preferences and finishes with a result. Mode 1 hands a value and a typed name to
 * saveSelection. The remaining mode hands an app's package name to saveSelection. The constructor
 * fixes the mode and what target holds, and onClick casts target to match. In modes 0 and 1, a
 * blank name opens a non-cancelable prompt whose OK button goes to PackageClickListener with the
 * same mode.
 */
package app.launcher

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.widget.EditText
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity

class ClickHandler : DialogInterface.OnClickListener {

    private val target: Any
    private val value : String
    private val activity: SelectAppDrawerActivity
    private val mode : Int

    /**
     * Fixes mode 2, so onClick takes the else branch and saves target's package name with value as
     * the label.
     */
    constructor(activity: SelectAppDrawerActivity, app: AppInfo, value: String,) {
        this.target = app
        this.value = value
        this.activity = activity
        this.mode = 2
    }

    /**
     * Mode should be 0 or 1 here: any other value reaches the else branch, which casts the
     * EditText target to AppInfo and throws ClassCastException.
     */
    constructor(text: EditText, activity: SelectAppDrawerActivity, value: String, mode: Int,) {
        this.target = text
        this.value = value
        this.activity = activity
        this.mode = mode
    }
    override fun onClick(dialogInterface: DialogInterface, which: Int) {
        val activity = activity

        when (mode) {
            0 -> {

                val itemName = (target as EditText).text.toString()
                if (!itemName.isBlank()) {
                    // Without an appKey extra, the entry is stored under the key default_key.
                    val appKey = activity.intent.getStringExtra("appKey") ?: "default_key"
                    val prefs = activity.getSharedPreferences("SelectedApps", 0)
                    // The stored URL always carries a scheme
                    val url = if (!value.startsWith("http://") && !value.startsWith("https://")) "https://$value" else value
                    val editor: SharedPreferences.Editor = prefs.edit()
                    // The URL goes under appKey and the name under appKey plus -name, so the key
                    // home gives the entries home and home-name.
                    editor.putString(appKey, url)
                    editor.putString("$appKey-name", itemName)
                    editor.apply()
                    val resultIntent = Intent().apply {
                        putExtra("URL", value)
                        putExtra("appKey", appKey)
                    }
                    activity.setResult(Activity.RESULT_OK, resultIntent)
                    activity.finish()
                } else {
                    // A blank or whitespace-only name saves nothing and shows a prompt that cannot
                    // be cancelled; its OK button passes value and mode 0 to PackageClickListener.
                    val alertDialogBuilder = AlertDialog.Builder(activity).apply {
                        setMessage(activity.getString(R.string.enter_item_name))
                        setPositiveButton(activity.getString(R.string.ok), PackageClickListener(activity, value, 0))
                        setCancelable(false)
                    }
                    alertDialogBuilder.create().apply {
                        setOnShowListener(DialogShowListener(this, activity, 0))
                    }.show()
                }
            }
            1 -> {
                val itemName = (target as EditText).text.toString()
                if (!itemName.isBlank()) {
                    // Saving is left to the activity; unlike mode 0, nothing is written to
                    // preferences and the activity is not finished here.
                    activity.saveSelection(value, itemName)
                } else {
                    val alertDialogBuilder = AlertDialog.Builder(activity).apply {
                        setMessage(activity.getString(R.string.enter_item_name))
                        setPositiveButton(activity.getString(R.string.ok), PackageClickListener(activity, value, 1))
                        setCancelable(false)
                    }
                    alertDialogBuilder.create().apply {
                        setOnShowListener(DialogShowListener(this, activity, 1))
                    }.show()
                }
            }
            else -> activity.saveSelection((target as AppInfo).packageName, value)
        }
    }
}
