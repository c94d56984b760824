/*
 * Runs a phone-and-password sign-in screen that posts credentials to a login endpoint and can
 * switch the same layout into a one-time-code step. On success it copies the server's cookies into
 * the WebView cookie store, then opens the dashboard in WebViewActivity and closes itself. Both
 * network calls run on the IO dispatcher inside lifecycleScope and switch back to the main thread
 * to update the progress bar, button and toasts. The plain preferences file holds the phone number
 * and the device token returned by code verification. The password is kept in an encrypted
 * preferences file so a fingerprint prompt can later resubmit it through the same login path. The
 * isOtpMode flag decides whether the login button sends a password or a code, and the
 * forgot-password link also serves as the way back out of code mode.
 */
package com.ixnobex.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.view.View
import android.webkit.CookieManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.bumptech.glide.Glide
import com.onesignal.OneSignal
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {
    
    lateinit var sharedPref: SharedPreferences
    /**
     * Created lazily, so the keystore-backed master key and the encrypted file are only opened
     * when a fingerprint success or a server reply first reads or writes the password.
     */
    private val securePrefs: SharedPreferences by lazy {
        EncryptedSharedPreferences.create(
            this,
            "ixnobex_secure_prefs",
            MasterKey.Builder(this).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build(),
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
        )
    }
    /**
     * Each activity instance builds one client and shares it between the login call and the
     * code-verification call.
     */
    val client = OkHttpClient()
    
    lateinit var etPhone: EditText
    lateinit var etPassword: EditText
    lateinit var etOtp: EditText
    lateinit var progressBar: ProgressBar
    lateinit var btnLogin: Button
    private lateinit var executor: Executor
    private lateinit var biometricPrompt: BiometricPrompt
    private lateinit var promptInfo: BiometricPrompt.PromptInfo
    
    /**
     * False means the button sends phone and password, and true means it sends the code. Only a
     * login reply with requestotp set to yes turns it on, and only the back link turns it off.
     */
    var isOtpMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        
        // Holds the phone number and device token in plain form. The password is moved out of this
        // file on every successful reply.
        sharedPref = getSharedPreferences("IxnoBexPrefs", Context.MODE_PRIVATE)
        etPhone = findViewById(R.id.etPhone)
        etPassword = findViewById(R.id.etPassword)
        etOtp = findViewById(R.id.etOtp)
        progressBar = findViewById(R.id.progressBar)
        btnLogin = findViewById(R.id.btnLogin)
        val btnFingerprint: ImageButton = findViewById(R.id.btnFingerprint)
        
        // Load logo from the server
        val ivLogo: ImageView = findViewById(R.id.ivLogo)
        Glide.with(this)
            .load("https://app-portal.example/img/logodark.png")
            .placeholder(R.drawable.logo)
            .into(ivLogo)
        
        // Load saved phone number
        val savedPhone = sharedPref.getString("phone", null)
        // Prefills the phone field from the last login that got a success or code-request reply.
        if (savedPhone != null) {
            etPhone.setText(savedPhone)
        }
        
        // Biometric Services Setup
        executor = ContextCompat.getMainExecutor(this)
        // The callback runs on the main executor, so it can read views and show toasts directly.
        // Errors such as cancellation are not overridden and show nothing.
        biometricPrompt = BiometricPrompt(this, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                super.onAuthenticationSucceeded(result)
                val savedPhone = sharedPref.getString("phone", null)
                val savedPassword = securePrefs.getString("password", null)
                
                // A phone number typed in the field takes precedence. For example, a blank field
                // with a saved number of 5551234 logs in as 5551234.
                val phone = etPhone.text.toString().ifEmpty { savedPhone ?: "" }
                // Both a stored password and some phone number are needed. A fingerprint match
                // before any password login only shows the hint toast.
                if (savedPassword != null && phone.isNotEmpty()) {
                    // Sends the stored device token, or an empty string when none is saved, the
                    // same way a manual login does.
                    loginUser(phone, savedPassword, sharedPref.getString("device_token", "") ?: "")
                } else {
                    Toast.makeText(applicationContext, "Please login with password first to link fingerprint.", Toast.LENGTH_LONG).show()
                }
            }
            // Called for each unrecognised finger while the prompt stays open, so this toast can
            // repeat.
            override fun onAuthenticationFailed() {
                super.onAuthenticationFailed()
                Toast.makeText(applicationContext, "Fingerprint not recognized", Toast.LENGTH_SHORT).show()
            }
        })
        
        // BiometricPrompt requires a negative button text when device credentials are not allowed,
        // otherwise build throws.
        promptInfo = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Fingerprint Login")
            .setSubtitle("Log in to your account securely")
            .setNegativeButtonText("Cancel")
            .build()
            
        btnFingerprint.setOnClickListener {
            biometricPrompt.authenticate(promptInfo)
        }
        
        btnLogin.setOnClickListener {
            val phone = etPhone.text.toString()
            val password = etPassword.text.toString()
            
            // In code mode the phone is still read from etPhone while it is hidden. It holds the
            // number typed before the switch, which verification needs.
            if (isOtpMode) {
                val otp = etOtp.text.toString()
                if (otp.isNotEmpty() && phone.isNotEmpty()) {
                    verifyOtp(phone, otp)
                } else {
                    Toast.makeText(this, "Please enter the OTP", Toast.LENGTH_SHORT).show()
                }
            } else if (phone.isNotEmpty() && password.isNotEmpty()) {
                // This is the token saved by a past code verification, or empty if there was none.
                val storedToken = sharedPref.getString("device_token", "") ?: ""
                loginUser(phone, password, storedToken)
            } else {
                Toast.makeText(this, "Please enter phone and password", Toast.LENGTH_SHORT).show()
            }
        }

        val tvForgotPassword: TextView = findViewById(R.id.tvForgotPassword)
        tvForgotPassword.setOnClickListener {
            // Undoes each layout change made when loginUser enters code mode, including showing
            // the fingerprint button again.
            if (isOtpMode) {
                // Back to login
                isOtpMode = false
                findViewById<TextView>(R.id.tvPhoneLabel).visibility = View.VISIBLE
                etPhone.visibility = View.VISIBLE
                findViewById<TextView>(R.id.tvPasswordLabel).text = getString(R.string.password_label)
                etOtp.visibility = View.GONE
                etPassword.visibility = View.VISIBLE
                btnLogin.text = getString(R.string.login_text)
                tvForgotPassword.text = getString(R.string.forgot_password_text)
                findViewById<ImageButton>(R.id.btnFingerprint).visibility = View.VISIBLE
            } else {
                // Display reset page inside WebView
                val intent = Intent(this, WebViewActivity::class.java)
                // Outside code mode, the link opens the password reset page instead.
                intent.putExtra("URL", "https://app-portal.example/auth/forgot")
                startActivity(intent)
            }
        }
    }
    
    private fun loginUser(phone: String, pass: String, deviceToken: String) {
        // The button stays disabled until a reply or failure re-enables it on the main thread,
        // which blocks double submissions.
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val formBody = FormBody.Builder()
                    .add("phone", phone)
                    .add("password", pass)
                    .add("device", deviceToken)
                    .build()
                    
                val request = Request.Builder()
                    .url("https://app-portal.example/mobileapi/login")
                    .post(formBody)
                    .build()
                    
                // Blocks on the call, which is acceptable only because this coroutine runs on the
                // IO dispatcher.
                val response = client.newCall(request).execute()
                // The body can be read only once, so it is consumed here on the IO thread and only
                // the string is passed to the main-thread block.
                val bodyString = response.body?.string()
                
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    
                    // Bodies from HTTP 400 are parsed too, so the server's own msg can be shown.
                    // Any other failing code, or a missing body, shows the numeric code instead.
                    if (bodyString != null && (response.isSuccessful || response.code == 400)) {
                        try {
                            val json = JSONObject(bodyString)
                            val loginResponse = json.optJSONObject("response")
                            
                            if (loginResponse != null) {
                                val status = loginResponse.optString("status")
                                val requestOtp = loginResponse.optString("requestotp")
                                
                                // A success status wins even if requestotp is also set.
                                if (status == "success") {
                                    // Success! Save credentials
                                    sharedPref.edit()
                                        .putString("phone", phone)
                                        .remove("password")
                                        .apply()
                                    // Together with the removal above, this keeps the password
                                    // only in the encrypted file, ready for fingerprint login.
                                    // apply writes it asynchronously.
                                    securePrefs.edit().putString("password", pass).apply()
                                        
                                    // Synchronize native cookies into WebView
                                    val list = response.headers("Set-Cookie")
                                    // Every Set-Cookie header is copied under the site origin.
                                    // Flush persists them so WebViewActivity starts with the
                                    // session.
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    for (cookie in list) {
                                        cookieManager.setCookie("https://app-portal.example", cookie)
                                    }
                                    cookieManager.flush()
                                    
                                    Toast.makeText(this@LoginActivity, "Login Successful!", Toast.LENGTH_SHORT).show()
                                    
                                    // Open dashboard in WebView
                                    openWebViewDashboard()
                                } else if (requestOtp == "yes") {
                                    // Trigger two-factor authentication mode
                                    sharedPref.edit()
                                        .putString("phone", phone)
                                        .remove("password")
                                        .apply()
                                    securePrefs.edit().putString("password", pass).apply()
                                        
                                    // Reuses the login layout for the code step: it hides the
                                    // phone and password inputs, shows etOtp, and relabels the
                                    // button and link. The phone text is kept for verifyOtp.
                                    isOtpMode = true
                                    findViewById<TextView>(R.id.tvPhoneLabel).visibility = View.GONE
                                    etPhone.visibility = View.GONE
                                    findViewById<TextView>(R.id.tvPasswordLabel).text = "Device OTP"
                                    etOtp.visibility = View.VISIBLE
                                    etPassword.visibility = View.GONE
                                    findViewById<ImageButton>(R.id.btnFingerprint).visibility = View.GONE
                                    btnLogin.text = "Verify OTP"
                                    findViewById<TextView>(R.id.tvForgotPassword).text = "Back to Login"
                                    
                                    Toast.makeText(this@LoginActivity, "Verification OTP sent to your email/phone", Toast.LENGTH_LONG).show()
                                } else {
                                    // Falls back to a generic text when the reply has no msg
                                    // field.
                                    val msg = loginResponse.optString("msg", "Login Failed. Check details.")
                                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@LoginActivity, "Server returned invalid format.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            // Reached when the body is not valid JSON.
                            Toast.makeText(this@LoginActivity, "Response parsing error.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, "Server Error: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Covers failures from execute or from reading the body. The UI is restored here
                // because the main-thread block above never ran.
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Follows the same request, parse and cookie-copy pattern as loginUser, but posts the phone
     * and code and saves the returned device token.
     */
    private fun verifyOtp(phone: String, otp: String) {
        progressBar.visibility = View.VISIBLE
        btnLogin.isEnabled = false
        
        lifecycleScope.launch(Dispatchers.IO) {
            try {
                val formBody = FormBody.Builder()
                    .add("phone", phone)
                    .add("code", otp)
                    .build()
                    
                val request = Request.Builder()
                    .url("https://app-portal.example/mobileapi/verify-smsotp")
                    .post(formBody)
                    .build()
                    
                val response = client.newCall(request).execute()
                val bodyString = response.body?.string()
                
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    
                    if (bodyString != null && (response.isSuccessful || response.code == 400)) {
                        try {
                            val json = JSONObject(bodyString)
                            val otpResponse = json.optJSONObject("response")
                            
                            if (otpResponse != null) {
                                val status = otpResponse.optString("status")
                                if (status == "success") {
                                    // Save new device token
                                    val devToken = otpResponse.optString("devicetoken", "")
                                    sharedPref.edit().putString("device_token", devToken).apply()
                                    
                                    // Synchronize cookies
                                    val list = response.headers("Set-Cookie")
                                    // Copies session cookies from this reply the same way as a
                                    // password success.
                                    val cookieManager = CookieManager.getInstance()
                                    cookieManager.setAcceptCookie(true)
                                    for (cookie in list) {
                                        cookieManager.setCookie("https://app-portal.example", cookie)
                                    }
                                    cookieManager.flush()
                                    
                                    Toast.makeText(this@LoginActivity, "OTP Verified! Login Successful.", Toast.LENGTH_SHORT).show()
                                    
                                    // Open Web Dashboard
                                    openWebViewDashboard()
                                } else {
                                    // Unlike the login path, a failed code leaves the screen in
                                    // code mode so the user can retry.
                                    val msg = otpResponse.optString("msg", "Incorrect OTP. Check and try again.")
                                    Toast.makeText(this@LoginActivity, msg, Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(this@LoginActivity, "Server returned invalid format.", Toast.LENGTH_SHORT).show()
                            }
                        } catch (e: Exception) {
                            Toast.makeText(this@LoginActivity, "OTP verification parsing error.", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        Toast.makeText(this@LoginActivity, "Server Error during OTP verification: ${response.code}", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    progressBar.visibility = View.GONE
                    btnLogin.isEnabled = true
                    Toast.makeText(this@LoginActivity, "Network Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            }
        }
    }
    
    /**
     * Both success paths reach here after the phone has been saved, since the code step is entered
     * only after the login reply stores it.
     */
    internal fun openWebViewDashboard() {
        // Link OneSignal Phone Tag
        val phone = sharedPref.getString("phone", "") ?: ""
        if (phone.isNotEmpty()) {
            try {
                // Links the push user to the phone as its external ID and tags it. Any exception
                // is ignored so push setup cannot block opening the dashboard.
                OneSignal.login(phone)
                OneSignal.getUser().addTag("phone", phone)
            } catch (_: Exception) {}
        }
        
        val intent = Intent(this, WebViewActivity::class.java)
        intent.putExtra("URL", "https://app-portal.example/dashboard")
        startActivity(intent)
        // Removes the login screen from the back stack, so pressing back from the dashboard does
        // not return here.
        finish()
    }
}
