/*
 * Tests the JavaScript interface that WebViewActivity registers as AndroidBiometricBridge, calling
 * it directly as page script would, with Robolectric's shadow biometric manager and prompt
 * standing in for the sensor. Each test builds a fresh activity on the dashboard URL and takes the
 * bridge object from the shadow WebView's registered interfaces. Results come either from the
 * bridge's return values or from the last JavaScript the bridge evaluated in the page.
 */
package com.ixnobex.app

import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.os.Looper
import android.webkit.WebView
import java.security.Security
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import stubs.AndroidKeyStoreProvider

@RunWith(RobolectricTestRunner::class)
class BiometricBridgeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val activity = Robolectric.buildActivity(
        WebViewActivity::class.java,
        Intent(app, WebViewActivity::class.java).putExtra("URL", "https://app-portal.example/dashboard")
    ).setup().get()
    private val webView = activity.findViewById<WebView>(R.id.webView)
    private val bridge = shadowOf(webView).getJavascriptInterface("AndroidBiometricBridge") as WebViewActivity.BiometricPurchaseBridge

    init {
        // Puts a provider named AndroidKeyStore on the JVM provider list before the test bodies
        // use the bridge, so keystore lookups by that name resolve in Robolectric.
        Security.addProvider(AndroidKeyStoreProvider())
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun keepsTheTransactionPin() {
        // An all-space PIN is refused and leaves nothing saved. A padded PIN is accepted.
        assertFalse(bridge.savePin("   "))
        assertFalse(bridge.hasSavedPin())
        assertTrue(bridge.savePin(" 1234 "))
        assertTrue(bridge.hasSavedPin())
        bridge.clearSavedPin()
        assertFalse(bridge.hasSavedPin())
    }

    @Test
    fun biometricSupportFollowsTheSensor() {
        // The shadow BiometricManager answers canAuthenticate from this flag, so
        // isBiometricSupported is expected to follow it both ways.
        val sensor = Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java))
        sensor.setCanAuthenticate(true)
        assertTrue(bridge.isBiometricSupported())
        sensor.setCanAuthenticate(false)
        assertFalse(bridge.isBiometricSupported())
    }

    @Test
    fun authenticatePurchaseHandsThePinToTheStartOriginOnly() {
        bridge.savePin("1234")
        // Runs one purchase check. It starts the prompt, idles so the prompt session opens, lets
        // the caller settle the session, then idles again so the result callback's JavaScript is
        // evaluated. It returns that script.
        val authenticate = { succeed: () -> Unit ->
            bridge.authenticatePurchase("Confirm Purchase", null, "onBiometricAuthResult")
            idle()
            succeed()
            idle()
            shadowOf(webView).lastEvaluatedJavascript
        }
        val success = { ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully() }

        // While the page is still on the origin it started with, success hands back true and the
        // saved PIN.
        assertEquals("window.onBiometricAuthResult(true, \"1234\");", authenticate(success))
        // After the WebView moves to another host, even a successful fingerprint yields false with
        // no PIN, so the PIN only reaches the start origin.
        webView.loadUrl("https://elsewhere.example/pay")
        assertEquals("window.onBiometricAuthResult(false, null, null);", authenticate(success))
        // A lockout error gives false, no PIN, and the prompt's error text as the third argument.
        assertEquals(
            "window.onBiometricAuthResult(false, null, \"Too many attempts\");",
            authenticate { ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.BIOMETRIC_ERROR_LOCKOUT, "Too many attempts") }
        )
    }
}
