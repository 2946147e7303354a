/*
 * These Robolectric tests open WebViewActivity the way a user would, by tapping a URL slot in the
 * first menu, and then call the activity's WebViewClient callbacks directly. They check that http
 * is rewritten to https, that links with blocked domains or other schemes are refused with a
 * toast, that errors produce a themed offline page or a toast, and that certificate errors lead to
 * a dialog. openSlotPage builds the web activity from the intent the menu started, and request
 * supplies a minimal main-frame GET request for the link checks.
 */
package com.belvirio.dumbphonelauncher

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.os.Looper
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.TextView
import com.belvirio.dumbphonelauncher.menu.MiddleMenuActivity
import com.belvirio.dumbphonelauncher.network.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class WebViewTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Opens the page the way a user does: a slot holding a URL, tapped in the first menu. */
    private fun openSlotPage(url: String): WebViewActivity {
        app.getSharedPreferences("SelectedApps", Context.MODE_PRIVATE).edit()
            .putString("selected_app_2", url).putString("selected_app_2-name", "News").commit()
        // The slot is written before the menu starts, so the tap reads the URL just stored.
        val menu = Robolectric.buildActivity(MiddleMenuActivity::class.java).setup().get()
        menu.findViewById<ImageView>(R.id.icon_2).performClick()
        val intent = shadowOf(menu).nextStartedActivity
        // Rebuilds the activity from the captured intent, since Robolectric records started
        // activities but does not launch them.
        return Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get().also { idle() }
    }

    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun slotPageLoadsOverHttpsAndReportsItsSlotWhenLoaded() {
        // The stored http URL is loaded as https.
        val web = openSlotPage("http://example.org/news")
        assertEquals("https://example.org/news", shadowOf(web.webView).lastLoadedUrl)
        // A finished load sets RESULT_OK with the URL and the slot key as result extras.
        web.webView.webViewClient.onPageFinished(web.webView, "https://example.org/news")
        assertEquals(Activity.RESULT_OK, shadowOf(web).resultCode)
        assertEquals("https://example.org/news", shadowOf(web).resultIntent.getStringExtra("URL"))
        assertEquals("selected_app_2", shadowOf(web).resultIntent.getStringExtra("appKey"))
    }

    @Test
    fun linksToBlockedDomainsAndInsecureSchemesStayUnopened() {
        val web = openSlotPage("https://example.org")
        val client = web.webView.webViewClient
        // Returning true means the link is handled, and not loaded; the last loaded URL stays the
        // original page.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("https://www.pornhub.com/x")))
        assertEquals(web.getString(R.string.domain_failed_to_load), ShadowToast.getTextOfLatestToast())
        assertEquals("https://example.org", shadowOf(web.webView).lastLoadedUrl)

        // A scheme other than http or https is refused with its own toast.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("ftp://files.example.org/a")))
        assertEquals(web.getString(R.string.only_https), ShadowToast.getTextOfLatestToast())

        // An http link is also handled, but reloaded over https.
        assertTrue(client.shouldOverrideUrlLoading(web.webView, request("http://example.org/next")))
        assertEquals("https://example.org/next", shadowOf(web.webView).lastLoadedUrl)
    }

    @Test
    fun noInternetPageTakesTheThemeColoursAndOtherErrorsToast() {
        val web = openSlotPage("https://example.org")
        @Suppress("DEPRECATION")
        web.webView.webViewClient.onReceivedError(web.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org")
        val page = shadowOf(web.webView).lastLoadDataWithBaseURL
        // Masking with 0xFFFFFF drops the alpha byte, so 0xFF112233 is written as "#112233",
        // matching how the page states its colours.
        val text = String.format("#%06X", 0xFFFFFF and web.resolveThemeColor(R.attr.athemeTextColor))
        val back = String.format("#%06X", 0xFFFFFF and web.resolveThemeColor(R.attr.athemeBackgroundColor))
        assertTrue(page.data.contains("color: $text;"))
        assertTrue(page.data.contains("background-color: $back;"))
        // No "{{" may remain, so every template placeholder must have been replaced.
        assertTrue(!page.data.contains("{{"))

        @Suppress("DEPRECATION")
        web.webView.webViewClient.onReceivedError(web.webView, WebViewClient.ERROR_FILE, "bad", "https://example.org")
        assertEquals(web.getString(R.string.webview_error), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun certificateErrorAsksAndGoHomeClosesThePage() {
        val web = openSlotPage("https://example.org")
        @Suppress("DEPRECATION")
        val error = SslError(SslError.SSL_EXPIRED, SslCertificate("example.org", "CA", "", ""), "https://example.org")
        web.webView.webViewClient.onReceivedSslError(web.webView, null, error)
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val message = dialog.findViewById<TextView>(android.R.id.message).text.toString()
        assertEquals(web.getString(R.string.ssl_error, "The SSL certificate of this website has expired."), message)
        // The negative button closes the page.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(web.isFinishing)
    }
}
