/*
 * Checks how WebViewActivity hosts the portal page through Robolectric's ShadowWebView, which
 * records loads, reloads, back steps, evaluated JavaScript and registered interfaces instead of
 * rendering anything. The tests call the activity's WebViewClient and WebChromeClient callbacks
 * directly, as the WebView would, and answer the intents the activity starts with receiveResult.
 * What the page would receive is then read from lastEvaluatedJavascript or from the ValueCallback.
 * open must run first in each test because it sets the lateinit activity and webView fields.
 */
package com.ixnobex.app

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WebViewActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var activity: WebViewActivity
    private lateinit var webView: WebView

    /**
     * A null url leaves the extra out entirely, which tests the activity's default address.
     */
    private fun open(url: String?) {
        val intent = Intent(app, WebViewActivity::class.java)
        if (url != null) intent.putExtra("URL", url)
        activity = Robolectric.buildActivity(WebViewActivity::class.java, intent).setup().get()
        webView = activity.findViewById(R.id.webView)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun hostsThePageWithProgressRefreshOfflineAndBack() {
        open(null)
        // Without a URL extra, the activity is expected to load its default site.
        assertEquals("https://examplevendor.example", shadowOf(webView).lastLoadedUrl)
        open(DASHBOARD)
        val web = shadowOf(webView)
        assertEquals(DASHBOARD, web.lastLoadedUrl)
        // Script and DOM storage must both be on, and the default user agent must gain this
        // suffix.
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(webView.settings.userAgentString.endsWith(" ExampleVendorAndroidApp"))

        val progressBar = activity.findViewById<android.widget.ProgressBar>(R.id.progressBar)
        // Progress below 100 shows the bar with that value, for example 40. At 100 the bar is
        // hidden.
        web.webChromeClient.onProgressChanged(webView, 40)
        assertEquals(View.VISIBLE, progressBar.visibility)
        assertEquals(40, progressBar.progress)
        web.webChromeClient.onProgressChanged(webView, 100)
        assertEquals(View.GONE, progressBar.visibility)

        val swipeRefresh = activity.findViewById<SwipeRefreshLayout>(R.id.swipeRefresh)
        // SwipeRefreshLayout offers no getter for its listener, so reflection reads the private
        // mListener field that setOnRefreshListener fills. Calling onRefresh acts as a pull
        // gesture and should cause the first reload.
        ReflectionHelpers.getField<SwipeRefreshLayout.OnRefreshListener>(swipeRefresh, "mListener").onRefresh()
        assertEquals(1, web.reloadInvocations)

        val offline = activity.findViewById<View>(R.id.offlineLayout)
        // A main-frame load error is expected to hide the WebView and show the offline layout. The
        // null error argument shows that its details are not needed for this.
        web.webViewClient.onReceivedError(webView, mainFrame(DASHBOARD), null)
        assertEquals(View.GONE, webView.visibility)
        assertEquals(View.VISIBLE, offline.visibility)
        // Retry reverses the swap and reloads, which makes the reload count two.
        activity.findViewById<View>(R.id.btnRetry).performClick()
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, offline.visibility)
        assertEquals(2, web.reloadInvocations)

        // With history, back steps the WebView back and keeps the activity open. Without history,
        // back finishes the activity.
        web.setCanGoBack(true)
        activity.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(activity.isFinishing)
        web.setCanGoBack(false)
        activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun routesLinksAndInjectsBridges() {
        open(DASHBOARD)
        val web = shadowOf(webView)
        val client = web.webViewClient
        // Phone, mail and WhatsApp links, including WhatsApp's web host, are each handed to an
        // ACTION_VIEW intent. The callback returns true so the WebView does not load them.
        for (link in listOf("tel:08031234567", "mailto:help@app-portal.example", "whatsapp://send?phone=234803",
                "https://api.whatsapp.com/send?phone=234803")) {
            assertTrue(client.shouldOverrideUrlLoading(webView, link))
            val started = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals(Uri.parse(link), started.data)
        }
        // A portal link also returns true, but the activity loads it in the same WebView itself,
        // which moves lastLoadedUrl.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app-portal.example/wallet"))
        assertEquals("https://app-portal.example/wallet", web.lastLoadedUrl)

        // On page start the activity is expected to inject the script that defines the biometric
        // result callback. All four interfaces must be registered.
        client.onPageStarted(webView, DASHBOARD, null)
        assertTrue(web.lastEvaluatedJavascript.contains("window.onBiometricAuthResult = function"))
        for (name in listOf("AndroidBiometricBridge", "AndroidContactBridge", "AndroidContacts", "Android")) {
            assertTrue(name, web.getJavascriptInterface(name) != null)
        }

        // The logout link must clear every cookie, start LoginActivity as a fresh task and finish
        // this activity.
        CookieManager.getInstance().setCookie("https://app-portal.example", "portal_session=abc")
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://app-portal.example/auth/logout"))
        assertFalse(CookieManager.getInstance().hasCookies())
        val login = shadowOf(activity).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun fileChooserHandsPickedFilesToThePage() {
        open(DASHBOARD)
        val one = Uri.parse("content://files/1")
        val two = Uri.parse("content://files/2")
        // Several picked files come back as ClipData items rather than as the intent's data.
        val several = Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } }
        val cases = listOf(
            Triple(Activity.RESULT_OK, Intent().setData(one), arrayOf(one)),
            Triple(Activity.RESULT_OK, several, arrayOf(one, two)),
            Triple(Activity.RESULT_CANCELED, null, null)
        )
        for ((resultCode, data, expected) in cases) {
            // received starts as an empty array, not null. This lets the cancelled case prove that
            // the callback really was called with null.
            var received: Array<Uri>? = arrayOf()
            // FileChooserParams is abstract, so the test builds one. Its createIntent result is
            // what the activity is expected to start for a result.
            val params = object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN_MULTIPLE
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            }
            // A true return means the activity has taken over the callback and must answer it.
            assertTrue(shadowOf(webView).webChromeClient.onShowFileChooser(webView, ValueCallback { received = it }, params))
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_GET_CONTENT, chooser.action)
            // Delivers the picker's result to the activity as onActivityResult would, then idles
            // for any work it posts.
            shadowOf(activity).receiveResult(chooser, resultCode, data)
            idle()
            // A single pick, two picks, and a cancel are expected to reach the page as one URI,
            // both URIs in order, and null.
            if (expected == null) assertNull(received) else assertArrayEquals(expected, received)
        }
    }

    @Test
    fun contactPickerHandsNameAndCleanNumberToThePage() {
        open(DASHBOARD)
        // Registers ContactsProvider under the contacts authority, so resolver queries on
        // Phone.CONTENT_URI reach it.
        Robolectric.buildContentProvider(ContactsProvider::class.java).create(ContactsContract.AUTHORITY)
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidContactBridge") as WebViewActivity.ContactBridge
        val picked = Uri.withAppendedPath(Phone.CONTENT_URI, "1")

        // Both formats are expected to become the same local number. The punctuation is dropped
        // and the leading 234 is replaced by 0, so both turn into 08031234567. A name padded with
        // spaces is expected to come back trimmed.
        for ((number, cleaned) in listOf("+234 (803) 123-4567" to "08031234567", "234-803-123-4567" to "08031234567")) {
            ContactsProvider.contact = arrayOf(" Ada Obi ", number)
            // The picked name and number are returned in script that carries the request id and
            // the requested properties.
            bridge.pickContact("req_1", "[\"name\",\"tel\"]", false)
            val pick = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, pick.action)
            assertEquals(Phone.CONTENT_URI, pick.data)
            shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
            idle()
            val js = shadowOf(webView).lastEvaluatedJavascript
            assertTrue(js.contains("name: [\"Ada Obi\"], tel: [\"$cleaned\"]"))
            assertTrue(js.contains("var reqId = \"req_1\";"))
        }

        // A cancelled legacy contact request must reject the page's promise with a cancellation
        // error.
        bridge.requestContact()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        idle()
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains(".reject(new Error('User cancelled contact selection'))"))
    }

    /**
     * Robolectric builds no request objects for these callbacks, so this minimal one marks the
     * failed load as the main frame.
     */
    private fun mainFrame(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The phone's contacts, as the contact picker's answer is read from them: one contact, set by the test. */
    class ContactsProvider : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores the URI, the projection and the selection, and returns one row whose values
         * follow the column order name, then number.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(Phone.DISPLAY_NAME, Phone.NUMBER)).apply { addRow(contact) }
        override fun getType(uri: Uri) = null
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared by every query and set by the test before each pick. addRow needs one value
             * per column, so the empty default would make query throw.
             */
            var contact = arrayOf<Any>()
        }
    }

    companion object {
        /**
         * The page the tests open unless they check the default address.
         */
        const val DASHBOARD = "https://app-portal.example/dashboard"
    }
}
