/*
 * Runs LoginActivity end to end against a PortalServer that answers over HTTPS on this machine.
 * Each test gets its own server holding one account, launches the activity from the package's
 * launcher intent, types into its fields and clicks, then pumps the main looper until the server's
 * answer is shown. Outcomes are read from the latest toast, the IxnoBexPrefs preferences, the
 * cookie store, the OneSignal object and the next started activity. One-time codes are read back
 * from the server's sentCodes. A device counts as known when a token from issueDeviceToken is
 * saved in prefs before launch.
 */
package com.ixnobex.app

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageView
import android.widget.TextView
import com.onesignal.OneSignal
import java.security.Security
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreProvider
import stubs.PortalServer

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("IxnoBexPrefs", Context.MODE_PRIVATE)
    private val portal = startPortal().apply { addAccount(PHONE, PASSWORD) }

    init {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    @After
    fun stopPortal() = portal.stop()

    private fun launch(): LoginActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Confirms that the manifest's launcher entry is LoginActivity, so the tests enter the app
        // the way the home screen would.
        assertEquals(LoginActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(LoginActivity::class.java, intent).setup().get()
    }

    private fun LoginActivity.submit(phone: String, password: String) {
        etPhone.setText(phone)
        etPassword.setText(password)
        // Submits whatever is in the fields and waits for the server's answer.
        clickLogin()
    }

    private fun LoginActivity.clickLogin() {
        btnLogin.performClick()
        // awaitPortal returns on its first pass when the progress bar is already gone, for example
        // when a check on the screen rejects the input before any request is made.
        awaitPortal()
    }

    private fun LoginActivity.assertDashboardOpened() {
        // On success the activity is expected to start WebViewActivity with the dashboard URL as
        // the URL extra and to finish itself.
        val next = shadowOf(this).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://app-portal.example/dashboard", next.getStringExtra("URL"))
        assertTrue(isFinishing)
    }

    @Test
    fun launcherOpensLoginWithLogoAndSavedPhone() {
        // commit writes synchronously, so the phone is stored before the activity's setup reads
        // it.
        prefs.edit().putString("phone", PHONE).commit()
        val activity = launch()

        val logo = activity.findViewById<ImageView>(R.id.ivLogo).drawable
        assertEquals(R.drawable.logo, shadowOf(logo).createdFromResId)
        assertEquals(PHONE, activity.etPhone.text.toString())
        // With the phone field emptied, the validation toast appears without any request, so no
        // wait is needed.
        activity.etPhone.setText("")
        activity.btnLogin.performClick()
        assertEquals("Please enter phone and password", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun passwordLoginFromKnownDeviceOpensDashboard() {
        val phone = "08090000001"
        // The server answers plain success instead of pending only when the posted device value is
        // among the tokens it has issued for that phone. Saving one here therefore skips the OTP
        // step.
        portal.addAccount(phone, PASSWORD)
        prefs.edit().putString("device_token", portal.issueDeviceToken(phone)).commit()
        val activity = launch()

        activity.submit(phone, PASSWORD)

        assertEquals("Login Successful!", ShadowToast.getTextOfLatestToast())
        assertEquals(phone, prefs.getString("phone", null))
        // The password is expected not to be kept in prefs. The cookie comes from the Set-Cookie
        // header the server adds to success answers.
        assertNull(prefs.getString("password", null))
        assertTrue(CookieManager.getInstance().getCookie("https://app-portal.example").startsWith("portal_session="))
        assertEquals(phone, OneSignal.externalId)
        assertEquals(phone, OneSignal.getUser().tags["phone"])
        activity.assertDashboardOpened()
    }

    @Test
    fun newDeviceVerifiesOtpBeforeDashboard() {
        val activity = launch()
        activity.submit(PHONE, PASSWORD)
        // With no saved token, the server asks for a code and the screen switches to OTP mode with
        // only the code field shown.
        assertEquals(View.VISIBLE, activity.etOtp.visibility)
        assertEquals(View.GONE, activity.etPhone.visibility)
        assertEquals(View.GONE, activity.etPassword.visibility)
        assertEquals("Verify OTP", activity.btnLogin.text.toString())

        // Sending an empty code is refused on the screen. A wrong code reaches the server and
        // fails there.
        activity.clickLogin()
        assertEquals("Please enter the OTP", ShadowToast.getTextOfLatestToast())
        activity.etOtp.setText("wrong")
        activity.clickLogin()
        assertEquals("Invalid or expired OTP.", ShadowToast.getTextOfLatestToast())

        val backToLogin = activity.findViewById<TextView>(R.id.tvForgotPassword)
        // In OTP mode the forgot-password link leads back to the login form and restores both
        // labels.
        backToLogin.performClick()
        assertEquals(View.GONE, activity.etOtp.visibility)
        assertEquals(View.VISIBLE, activity.etPhone.visibility)
        assertEquals(View.VISIBLE, activity.etPassword.visibility)
        assertEquals(app.getString(R.string.login_text), activity.btnLogin.text.toString())
        assertEquals(app.getString(R.string.forgot_password_text), backToLogin.text.toString())

        // Logging in again makes the server overwrite the code for this phone, so the latest
        // sentCodes entry is the one to type.
        activity.submit(PHONE, PASSWORD)
        activity.etOtp.setText(portal.sentCodes[PHONE])
        activity.clickLogin()
        assertEquals("OTP Verified! Login Successful.", ShadowToast.getTextOfLatestToast())
        // A successful verification answer carries a devicetoken, which is expected to be saved.
        assertNotEquals("", prefs.getString("device_token", ""))
        activity.assertDashboardOpened()
    }

    @Test
    fun failedLoginsShowWhyAndEnableButton() {
        val activity = launch()
        activity.submit(PHONE, "wrong")
        assertEquals("Incorrect phone number or password.", ShadowToast.getTextOfLatestToast())

        // With the server stopped, the request fails to connect. The error toast must appear and
        // the button must be usable again.
        portal.stop()
        activity.submit(PHONE, PASSWORD)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Network Error: "))
        assertTrue(activity.btnLogin.isEnabled)
    }

    @Test
    fun fingerprintLogsInWithSavedCredentials() {
        val activity = launch()
        val fingerprint = activity.findViewById<View>(R.id.btnFingerprint)
        fingerprint.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        shadowOf(Looper.getMainLooper()).idle()
        // The fingerprint succeeds, but nothing has been saved by a password login yet, so the
        // screen asks for one first.
        assertEquals("Please login with password first to link fingerprint.", ShadowToast.getTextOfLatestToast())

        prefs.edit().putString("device_token", portal.issueDeviceToken(PHONE)).commit()
        // This login skips the OTP because of the saved token, and it stores what a later
        // fingerprint login reads.
        launch().submit(PHONE, PASSWORD)
        // Clears the toast record so the next assertion can only see a toast from the fingerprint
        // login.
        ShadowToast.reset()
        val again = launch()
        again.findViewById<View>(R.id.btnFingerprint).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        // A fingerprint login goes to the server too, so the wait is needed before reading the
        // result.
        again.awaitPortal()
        assertEquals("Login Successful!", ShadowToast.getTextOfLatestToast())
        again.assertDashboardOpened()
    }

    @Test
    fun forgotPasswordOpensResetPage() {
        val activity = launch()
        // Outside OTP mode the same link opens the reset page in WebViewActivity.
        activity.findViewById<TextView>(R.id.tvForgotPassword).performClick()
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, next.component!!.className)
        assertEquals("https://app-portal.example/auth/forgot", next.getStringExtra("URL"))
    }

    companion object {
        const val PHONE = "08031234567"
        const val PASSWORD = "s3cret"

        /**
         * The server's key store file and password are read from the standard javax.net.ssl trust
         * store properties. start() is called before the server is returned, so callers get a
         * server that is already listening.
         */
        fun startPortal() = PortalServer(
            System.getProperty("javax.net.ssl.trustStore"),
            System.getProperty("javax.net.ssl.trustStorePassword")
        ).apply { start() }

        /** Runs the main thread until the portal's answer has been shown. */
        fun LoginActivity.awaitPortal() {
            // Tries at most 400 rounds with a 25 ms sleep each, about ten seconds. The server
            // answers on its own dispatcher thread, so the sleep lets the reply arrive between
            // idles. If the bar never hides, the loop ends quietly and the caller's assertions
            // report the failure.
            for (i in 0 until 400) {
                shadowOf(Looper.getMainLooper()).idle()
                // A hidden progress bar means the answer has been handled.
                if (progressBar.visibility == View.GONE) return
                Thread.sleep(25)
            }
        }
    }
}
