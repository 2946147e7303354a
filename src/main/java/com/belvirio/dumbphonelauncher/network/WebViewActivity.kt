package com.belvirio.dumbphonelauncher.network

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import app.tasks.ActivityHelper
import app.ui.BaseThemedActivity
import app.webview.DialogClickHandler
import app.webview.DialogShowListener
import app.webview.WebViewClientImpl
import com.belvirio.dumbphonelauncher.R

class WebViewActivity : BaseThemedActivity() {

    companion object {
        private const val DEFAULT_VALUE = 0
        fun upgradeToHttps(url: String): String {
            val protocol = "http://"
            val startIndex = url.indexOf(protocol)
            return if (url.startsWith("https://")) {
                url
            } else if (startIndex >= 0) {
                url.replaceRange(startIndex, startIndex + protocol.length, "https://")
            } else {
                url
            }
        }

    }

    lateinit var webView: WebView
    var currentUrl: String? = null
    var currentAppKey: String? = null
    val blockedDomains = listOf(
        "pornhub.com",
        "xvideos.com",
        "redtube.com",
        "xnxx.com",
        "xhamster.com",
        "youporn.com",
        "tube8.com",
        "xtube.com",
        "adultfriendfinder.com",
        "spankbang.com",
        "chaturbate.com",
        "cam4.com",
        "camsoda.com",
        "fapdu.com",
        "freeones.com",
        "motherless.com",
        "drtuber.com",
        "javhd.com",
        "xvideos.red",
        "mofos.com",
        "brazzer.com",
        "playboy.com",
        "hentaigasm.com",
        "eporner.com",
        "slutload.com",
        "xxxbunker.com",
        "beeg.com",
        "4tube.com",
        "alotporn.com"
    )



    /**
     * Back steps through the page history first and leaves the activity only when there is nothing
     * to go back to.
     */
    override fun onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }



    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sharedPreferences = getSharedPreferences("AppPrefs",
            MODE_PRIVATE
        )

        //if user has not purchased the pro version
        if (!sharedPreferences.getBoolean("hasPurchased", true)) {
            // Create the AlertDialog
            val alertDialog = AlertDialog.Builder(this).apply {
                setMessage(getString(R.string.pro_feature)) // dialog_message
                setPositiveButton(getString(R.string.button_start_trial), DialogClickHandler(this@WebViewActivity, 0)) // dialog_message_positive
                setNegativeButton(getString(R.string.button_cancel), DialogClickHandler(this@WebViewActivity, 1)) // dialog_message_negative
                // Back presses and outside touches cannot dismiss the dialog, so only its two
                // buttons close it.
                setCancelable(false)
            }.create()

            // Set the OnShowListener to dynamically resize the dialog
            alertDialog.setOnShowListener(
                DialogShowListener(alertDialog, this, 0)
            )

            // Show the dialog
            alertDialog.show()
        }

        setContentView(R.layout.activity_web_view)

        // Initialize WebView
        webView = findViewById(R.id.webview)

        webView.setBackgroundColor(resolveThemeColor(R.attr.themePrimaryColor))

        webView.webViewClient = WebViewClientImpl(this)

        val webSettings: WebSettings = webView.settings

        // JavaScript, DOM storage and database storage are enabled together. The fixed user agent
        // replaces the WebView's own string for this WebView's loads.
        webSettings.run {
            javaScriptEnabled = true // Enable JavaScript
            domStorageEnabled = true // Enable DOM storage
            databaseEnabled = true // Enable database storage
            cacheMode = WebSettings.LOAD_DEFAULT // Enable caching
            safeBrowsingEnabled = true // Enable Safe Browsing
            builtInZoomControls = true // Allow zoom controls
            displayZoomControls = false // Hide zoom controls (optional)
            userAgentString = "Mozilla/5.0 (Linux; Android 10; Mobile) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/91.0.4472.124 Mobile Safari/537.36" // Set user agent to appear as a mobile device
        }

        intent?.let {
            loadUrlFromIntent(it)
        }

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent() in step with the newest intent for later reads.
        setIntent(intent) // Update the current intent
        loadUrlFromIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        ActivityHelper.applyImmersiveMode(this)
    }

    private fun loadUrlFromIntent(intent: Intent) {
        val newUrl = intent.getStringExtra("URL")?.let { upgradeToHttps(it) }
        val newAppKey = intent.getStringExtra("APP_KEY")

        // Check if either appKey or URL is different
        if (newAppKey != currentAppKey || newUrl != currentUrl) {
            currentUrl = newUrl
            currentAppKey = newAppKey

            // Proceed with loading the new URL
            newUrl?.let {
                val httpsUrl = upgradeToHttps(it)
                if (httpsUrl.startsWith("https://"))
                    webView.loadUrl(httpsUrl)
                else
                    Toast.makeText(
                        applicationContext,
                        "This website is not secure",
                        Toast.LENGTH_LONG
                    ).show()
            } ?: run {
                // Reached when the URL extra is missing but the app key changed, which clears the
                // previous page.
                webView.loadUrl("about:blank")
            }
        }
    }


}
