/*
 * Drives loading in WebViewActivity's WebView. Each navigation passes through
 * shouldOverrideUrlLoading, which either blocks it with a toast or loads the upgraded URL itself.
 * A finished page hands the activity's currentUrl and currentAppKey back as the activity result.
 * Connection failures swap in a themed offline page built from an asset, and SSL errors open a
 * dialog whose listeners receive the SslErrorHandler.
 */
package app.webview

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.net.http.SslError
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast

import app.launcher.DialogButtonListener
import app.ui.DialogActionListener
import app.ui.DialogCancelHandler

import com.belvirio.dumbphonelauncher.R
import com.belvirio.dumbphonelauncher.network.WebViewActivity

class WebViewClientImpl(private val activity: WebViewActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Uses the activity's currentUrl rather than the url argument, and sets a result only when
        // both it and currentAppKey are non-null.
        activity.currentUrl?.let { loadedUrl ->
            activity.currentAppKey?.let { key ->
                val resultIntent = Intent().apply {
                    putExtra("URL", loadedUrl)
                    putExtra("appKey", key)
                }
                activity.setResult(Activity.RESULT_OK, resultIntent)
            }
        }
        view?.setBackgroundColor(Color.WHITE)
    }

    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String?,
        failingUrl: String?
    ) {
        when (errorCode) {
            // Only host lookup, connection and timeout failures get the offline page. Every other
            // error code goes to the default handling plus a toast.
            ERROR_HOST_LOOKUP, ERROR_CONNECT, ERROR_TIMEOUT -> {
                view.loadUrl("file:///android_asset/no_internet.html")
                // Masking with 0xFFFFFF drops the alpha byte so the colour fits a CSS hex value;
                // for example, 0xFF336699 becomes 0x336699 and formats as "#336699".
                val textColor = String.format("#%06X", 0xFFFFFF and activity.resolveThemeColor(R.attr.athemeTextColor))
                val backgroundColor = String.format("#%06X", 0xFFFFFF and activity.resolveThemeColor(R.attr.athemeBackgroundColor))
                val html = activity.assets.open("no_internet.html")
                    .bufferedReader()
                    .use { it.readText() }
                    .replace("{{textColor}}", textColor)
                    .replace("{{backgroundColor}}", backgroundColor)
                activity.webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
            }

            else -> {
                super.onReceivedError(view, errorCode, description, failingUrl)
                Toast.makeText(
                    activity.applicationContext,
                    activity.getString(R.string.webview_error),
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(activity)
        // A null error, or an unlisted code such as SSL_DATE_INVALID, yields the generic message.
        val sslError: String? = when (error?.primaryError) {
            SslError.SSL_NOTYETVALID -> "The SSL certificate of this website is not yet valid."
            SslError.SSL_EXPIRED -> "The SSL certificate of this website has expired."
            SslError.SSL_IDMISMATCH -> "The SSL certificate of this website has a Hostname mismatch."
            SslError.SSL_UNTRUSTED -> "The SSL certificate of this website is not trusted."
            else -> "SSL Certificate error."
        }
        val message = activity.getString(R.string.ssl_error, sslError)
        // This method neither proceeds nor cancels the SslErrorHandler; it only passes the handler
        // on to the button and cancel listeners.
        builder.setMessage(message)
            .setPositiveButton(
                activity.getString(R.string.ssl_proceed),
                DialogActionListener(3, handler)
            )
            .setNegativeButton(
                activity.getString(R.string.go_home),
                DialogButtonListener(4, handler, activity)
            )
            .setCancelable(true)
        val dialog: AlertDialog = builder.create()
        dialog.setOnShowListener(DialogShowListener(dialog, activity, 1))
        dialog.setOnCancelListener(DialogCancelHandler(handler, activity, 1))
        dialog.show()
    }

    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?
    ): Boolean {
        // Every path returns true, so the WebView never navigates on its own, and allowed URLs are
        // loaded explicitly at the end.
        val url = request?.url.toString()
        val upgradedUrl = WebViewActivity.upgradeToHttps(url)

        activity.blockedDomains?.let { domains ->
            if (domains.isNotEmpty()) {
                if (domains.any { upgradedUrl.contains(it, ignoreCase = false) }) {
                    Toast.makeText(
                        activity.applicationContext,
                        activity.getString(R.string.domain_failed_to_load),
                        Toast.LENGTH_LONG
                    ).show()
                    return true
                }
            }
        }

        if (!upgradedUrl.startsWith("https://")) {
            Toast.makeText(
                activity.applicationContext,
                activity.getString(R.string.only_https),
                Toast.LENGTH_LONG
            ).show()
            return true
        }

        view?.loadUrl(upgradedUrl)
        return true
    }
}
