/*
 * Carries out the action behind a dialog button on MainActivity, and kind chooses the action.
 * Kinds 6, 3 and 0 start another screen, and kind 4 starts the app picker for a result. Kind 2
 * opens the system notification listener settings, kind 5 clears the stored dumb-mode app and kind
 * 1 reapplies the theme. Any other kind resets the theme, the font and several AppPrefs flags
 * before recreating the activity. Most branches end by dismissing or cancelling the dialog
 * themselves.
 */
package app.ui

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import androidx.core.content.res.ResourcesCompat
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesFunctionalityActivity
import com.belvirio.dumbphonelauncher.welcome.PurchaseOptionsActivity

class MainDialogClickListener(val activity: MainActivity,
                              val kind: Int) :
    DialogInterface.OnClickListener {
    override fun onClick(di: DialogInterface, i: Int) {
        when (kind) {
            6 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        PurchaseOptionsActivity::class.java
                    )
                )
                // finish removes MainActivity from the back stack once PurchaseOptionsActivity has
                // been started.
                activity.finish()
                di.dismiss()
            }

            5 -> {
                activity.dumbModeSelectedApp = null
                activity.prefs.edit().apply {
                    remove("dumbModeSelectedApp")
                    // appSelectionMade becomes true even though no app is stored, and the
                    // in-memory field is cleared as well so the two match.
                    putBoolean("appSelectionMade", true)
                    apply()
                }
            }

            4 -> {
                val intent = Intent(activity, SelectAppDrawerActivity::class.java).apply {
                    putExtra("appKey", "dumb_mode_selected_app")
                    putExtra("isDumbMode", true)
                }
                // The pick comes back through onActivityResult with dumbModePickRequestCode, and
                // the two extras are passed to SelectAppDrawerActivity as given.
                activity.startActivityForResult(intent, activity.dumbModePickRequestCode)
            }

            3 -> {
                activity.startActivity(
                    Intent(
                        activity,
                        PreferencesFunctionalityActivity::class.java
                    )
                )
                // cancel, unlike dismiss, also fires the dialog's cancel listener before the
                // dialog closes.
                di.cancel()
            }

            2 -> {
                // The result returns to onActivityResult with request code 51.
                activity.startActivityForResult(
                    Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS),
                    51
                )
                di.dismiss()
            }

            1 -> {
                di.dismiss()
                activity.themeApplied = false
                activity.applyThemeIfChanged()
            }

            0 -> {
                di.dismiss()
                val intent =
                    Intent(activity, PurchaseOptionsActivity::class.java)
                activity.startActivity(intent)
                activity.themeApplied = false
                activity.applyThemeIfChanged()
                // This call must follow startActivity so that it sets the slide animations for
                // that transition.
                activity.overridePendingTransition(
                    R.anim.slide_in_left, R.anim.slide_out_right
                )
            }

            else -> {
                // Reverts theme, font and display options, then recreates the activity
                val prefsManager = activity.getSharedPreferences(
                    "com.belvirio.dumbphonelauncher_preferences",
                    Context.MODE_PRIVATE
                )
                val editor = prefsManager.edit()
                // The theme is reset in the default-named preferences file, while the font and the
                // flags below go to AppPrefs.
                editor.putInt(
                    "theme_pref_key",
                    R.style.Theme_Dumbphone_Custom
                )
                editor.apply()

                val preferences: SharedPreferences =
                    activity.getSharedPreferences(
                        "AppPrefs",
                        Context.MODE_PRIVATE
                    )
                val editor2 = preferences.edit()
                editor2.putString(
                    "fontPreferenceKey", "default"
                )
                editor2.apply()

                // getFont can return null. In that case only the stored setting changes, and the
                // font is not applied to the current views.
                val tv = ResourcesCompat.getFont(activity, MainActivity.getFontResId("default"))
                if (tv != null) {
                    val rootView =
                        activity.window.decorView.findViewById<View>(
                            android.R.id.content
                        ) as ViewGroup
                    MainActivity.applyFontToViewGroup(rootView, tv)
                }

                // Each flag is written with its own edit and apply on the same AppPrefs file.
                activity.getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                ).edit()
                    .putBoolean("outlineEnabled", true).apply()

                activity.getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                ).edit()
                    .putBoolean(
                        "AccountabilityCounterEnabled", false
                    )
                    .apply()

                activity.getSharedPreferences(
                    "AppPrefs",
                    Context.MODE_PRIVATE
                ).edit()
                    .putBoolean("isReverted", true).apply()

                // recreate runs after every write has been applied. Because apply updates the
                // in-memory preferences at once, the new instance reads the reverted values.
                activity.recreate()
                di.dismiss()
            }
        }
    }
}
