/*
 * Routes a click to one of eleven fixed responses chosen by the integer kind given at
 * construction, and casts target to the type that kind expects. Most kinds leave a screen, either
 * by finishing it or by starting another activity. Kind 6 runs a stored action, kind 7 places a
 * call and kind 8 restarts an overlay timer. A kind outside 0 to 10 does nothing, and a target of
 * the wrong type throws ClassCastException at click time, not at construction.
 */
package app.launcher

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import androidx.core.content.ContextCompat
import app.menu.ActionableItem
import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.applisting.SelectAppDrawerActivity
import com.belvirio.dumbphonelauncher.menu.DumbphoneSettingsActivity
import com.belvirio.dumbphonelauncher.menu.HelpActivity
import com.belvirio.dumbphonelauncher.menu.MainActivity
import com.belvirio.dumbphonelauncher.menu.PreferencesAppearanceActivity
import com.belvirio.dumbphonelauncher.menu.TextFontActivity
import com.belvirio.dumbphonelauncher.menu.TextSizeActivity
import com.belvirio.dumbphonelauncher.menu.ThemesActivity
import com.belvirio.dumbphonelauncher.menu.TipsActivity
import com.belvirio.dumbphonelauncher.other.CustomPhoneUIActivity
import com.belvirio.dumbphonelauncher.other.OverlayService
import com.belvirio.dumbphonelauncher.welcome.FeedbackSentActivity
import com.belvirio.dumbphonelauncher.welcome.WelcomeHelloThenActivity

/**
 * Kind and target are fixed for each listener, so one instance serves exactly one screen or item.
 */
class ActionClickListener(private val kind: Int, private val target: Any) : View.OnClickListener {

    override fun onClick(view: View) {
        when (kind) {
            0 -> {
                val activity = target as SelectAppDrawerActivity
                activity.finish()
            }
            1 -> {
                val activity = target as HelpActivity
                // The current activity is not finished here, so it stays on the back stack under
                // the screen that is started.
                activity.startActivity(Intent(activity, DumbphoneSettingsActivity::class.java))
                // Passing 0 for both animations makes the switch happen without a transition
                // animation; kinds 1 to 5 do this, kind 10 does not.
                activity.overridePendingTransition(0, 0)
            }
            2 -> {
                val activity = target as TextFontActivity
                activity.startActivity(Intent(activity, PreferencesAppearanceActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            3 -> {
                val activity = target as TextSizeActivity
                activity.startActivity(Intent(activity, PreferencesAppearanceActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            4 -> {
                val activity = target as ThemesActivity
                activity.startActivity(Intent(activity, PreferencesAppearanceActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            5 -> {
                val activity = target as TipsActivity
                activity.startActivity(Intent(activity, DumbphoneSettingsActivity::class.java))
                activity.overridePendingTransition(0, 0)
            }
            6 -> {
                val holder = target as ActionableItem
                // If action is null, nothing runs.
                holder.action?.invoke()
            }
            7 -> {
                val activity = target as CustomPhoneUIActivity
                // The typed text goes into the tel: URI unchanged, with no trimming or validation.
                val number = activity.searchField.text.toString()
                val callIntent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number"))
                // ACTION_CALL dials directly and needs CALL_PHONE granted at runtime; without it
                // the click is ignored, with no permission request or message.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) {
                    activity.startActivity(callIntent)
                }
            }
            8 -> {
                val service = target as OverlayService
                // Timer duration buttons
                when (view.id) {
                    R.id.canceltimer -> service.startOverlayTimer(2000L, service.currentPackage!!)
                    R.id.tenmin -> service.startOverlayTimer(60 * 1000L, service.currentPackage!!)
                    R.id.twentymin -> service.startOverlayTimer(2 * 60 * 1000L, service.currentPackage!!)
                    R.id.fivemin -> service.startOverlayTimer(5 * 60 * 1000L, service.currentPackage!!)
                    R.id.fifteen -> service.startOverlayTimer(15 * 60 * 1000L, service.currentPackage!!)
                    R.id.dontprompt -> service.startOverlayTimer(30 * 60 * 1000L, service.currentPackage!!)
                }
            }
            9 -> {
                val activity = target as FeedbackSentActivity
                activity.finish()
            }
            10 -> {
                val activity = target as WelcomeHelloThenActivity
                activity.startActivity(Intent(activity, MainActivity::class.java))
            }
        }
    }
}
