package app.menu

import android.os.Bundle
import android.widget.TextView
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import com.belvirio.dumbphonelauncher.R

/**
 * The "time is up" screen AppTimer opens when an overlay timer ends. MSG is the message start
 * ("Your timer for"), or "<<!FAR!>>" when the app was no longer in front; APP_NAME is the label.
 */
class ComposeActivity : BaseThemedActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_compose)

        val msg = intent.getStringExtra("MSG")
        val appName = intent.getStringExtra("APP_NAME") ?: ""

        val messageView = findViewById<TextView>(R.id.compose_message)
        messageView.text = if (msg == "<<!FAR!>>") {
            getString(R.string.compose_time_up_away, appName)
        } else {
            getString(R.string.compose_time_up, msg.orEmpty(), appName)
        }

        findViewById<TextView>(R.id.compose_ok).setOnClickListener { finish() }
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
    }
}
