/*
 * Hosts a single web page in a WebView and adds native contact picking, file uploads and
 * fingerprint-confirmed PIN entry to it. The starting URL comes from the launching Intent and
 * becomes the origin that gates release of the stored PIN. On every page start and finish, two
 * script snippets are injected. These scripts call back into the ContactBridge and
 * BiometricPurchaseBridge objects registered on the WebView. The native side answers by running
 * JavaScript that resolves pending promises or fills form fields. Contact requests are matched to
 * their page promises through a request id that is held in the pending id field between the pick
 * call and the picker's result.
 */
package com.ixnobex.app

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.ContactsContract
import android.view.View
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject

class WebViewActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var offlineLayout: View
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var startUrl: String? = null

    /**
     * Returns true only when the URL has a host and its scheme, host (case-insensitive) and port
     * all match startUrl. It returns false while startUrl is unset or the URL is null. A URL that
     * differs from the start only in host letter case passes. A URL on http when the start is
     * https fails. Uri.port is -1 when no port is written, so an explicit default port does not
     * match an omitted one.
     */
    private fun isStartOrigin(url: String?): Boolean {
        val start = startUrl ?: return false
        if (url == null) return false
        val startUri = Uri.parse(start)
        val uri = Uri.parse(url)
        return uri.host != null && uri.scheme == startUri.scheme &&
            uri.host.equals(startUri.host, ignoreCase = true) && uri.port == startUri.port
    }

    // File chooser launcher for WebView file inputs
    private val filePickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val data = result.data
        // Stays null unless the picker returned RESULT_OK with at least one URI, and null tells
        // the WebView that nothing was chosen.
        var results: Array<Uri>? = null
        if (result.resultCode == Activity.RESULT_OK) {
            if (data != null) {
                val clipData = data.clipData
                if (clipData != null) {
                    // With multiple selection the URIs arrive in clipData, so every item is
                    // collected in order instead of only the single data URI.
                    results = (0 until clipData.itemCount).map { i -> clipData.getItemAt(i).uri }.toTypedArray()
                } else if (data.data != null) {
                    results = arrayOf(data.data!!)
                }
            }
        }
        // The stored callback is answered on every result, including cancellation, and then
        // cleared so the next file input starts with a fresh callback.
        filePathCallback?.onReceiveValue(results)
        filePathCallback = null
    }

    // Native contact picker launcher
    private var pendingContactPickerRequestId: String? = null
    /**
     * Turns the picked contact into a name and a digits-only phone number, then settles the page
     * promise whose id was stored before launch.
     */
    private val contactPickerLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val requestId = pendingContactPickerRequestId
        // The id is read and cleared first, so a later pick that carries no id cannot reuse this
        // request's id.
        pendingContactPickerRequestId = null
        if (result.resultCode == Activity.RESULT_OK) {
            val uri = result.data?.data
            if (uri != null) {
                var name: String? = null
                var phone: String? = null
                // Works when the picker returned a phone data row, as it does for the
                // Phone.CONTENT_URI intent, because that row carries both the display name and the
                // number.
                try {
                    // Query 1: Try fetching from simple Phone table
                    contentResolver.query(
                        uri,
                        arrayOf(
                            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                            ContactsContract.CommonDataKinds.Phone.NUMBER
                        ),
                        null,
                        null,
                        null
                    )?.use { cursor ->
                        if (cursor.moveToFirst()) {
                            // getColumnIndex returns -1 for a missing column, and each field is
                            // read only when its column exists, so either value can stay null.
                            val nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                            val phoneIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                            if (nameIndex != -1) name = cursor.getString(nameIndex)
                            if (phoneIndex != -1) phone = cursor.getString(phoneIndex)
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Query 2: Fallback to fetching basic display name + contact ID, then query phone table by contact ID
                if (phone == null) {
                    try {
                        // A null projection asks for every column of the picked row, because which
                        // columns it carries depends on which picker intent was used.
                        contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                            if (cursor.moveToFirst()) {
                                val idIndex = cursor.getColumnIndex(ContactsContract.Contacts._ID)
                                val nameIndex = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)
                                if (nameIndex != -1) name = cursor.getString(nameIndex)
                                if (idIndex != -1) {
                                    val contactId = cursor.getString(idIndex)
                                    // Only the first phone row returned for the contact is used,
                                    // so a contact with several numbers yields just one of them.
                                    contentResolver.query(
                                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                                        arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
                                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                                        arrayOf(contactId),
                                        null
                                    )?.use { phoneCursor ->
                                        if (phoneCursor.moveToFirst()) {
                                            val pIdx = phoneCursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                                            if (pIdx != -1) phone = phoneCursor.getString(pIdx)
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // Sanitize the phone number to strip all formatting (dashes, spaces, brackets), handling +234 and 234
                val cleanedPhone = cleanPhoneNumber(phone ?: "")

                // Returning here skips the cancel path below, which is reached only on a non-OK
                // result or a missing URI.
                handleContactResult(requestId, name?.trim() ?: "", cleanedPhone)
                return@registerForActivityResult
            }
        }
        // Cancelled or error
        handleContactCancelled(requestId)
    }

    /**
     * Keeps only digits and plus signs, then swaps a leading 234 prefix for 0. For example, "+234
     * 803-123-4567" becomes "+2348031234567" and then "08031234567". The bare form "2348031234567"
     * (13 characters) also becomes "08031234567". A shorter string such as "234567" is left as it
     * is because it is under 13 characters.
     */
    private fun cleanPhoneNumber(rawPhone: String): String {
        var cleaned = rawPhone.replace(Regex("[^0-9+]"), "")
        if (cleaned.startsWith("+234")) {
            cleaned = "0" + cleaned.substring(4)
        } else if (cleaned.startsWith("234") && cleaned.length >= 13) {
            cleaned = "0" + cleaned.substring(3)
        }
        return cleaned
    }

    /**
     * Tries the phone-number picker first and falls back to the generic contacts list when that
     * launch throws, for example when no app handles the intent.
     */
    private fun openNativeContactPicker() {
        try {
            val pickContactIntent = Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI)
            contactPickerLauncher.launch(pickContactIntent)
        } catch (e: Exception) {
            // Primary failed, try generic contacts fallback
            try {
                val fallbackIntent = Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI)
                contactPickerLauncher.launch(fallbackIntent)
            } catch (e2: Exception) {
                // Final fallback completely failed
                handleContactCancelled(pendingContactPickerRequestId)
                pendingContactPickerRequestId = null
            }
        }
    }

    /**
     * JSONObject.quote turns each value into a quoted, escaped JavaScript string literal, so names
     * containing quotes or backslashes cannot break the generated script.
     */
    private fun handleContactResult(requestId: String?, name: String, phone: String) {
        val nameEnc = JSONObject.quote(name)
        val phoneEnc = JSONObject.quote(phone)
        // A null request id is quoted as an empty string, which is falsy in the script. In that
        // case every pending callback is resolved with this contact and the table is emptied.
        val reqIdEnc = JSONObject.quote(requestId)

        // Shapes the result like the Contact Picker API, with arrays for name and tel, then fires
        // a contactpicked event. It then writes the number into the focused input or textarea, or
        // else into the first visible field matching the selector list; offsetParent being null is
        // the visibility test. Input and change events are dispatched so page scripts see the new
        // value.
        val jsCode = """
            (function() {
                var contact = { name: [$nameEnc], tel: [$phoneEnc] };
                var list = [contact];

                // 1. Resolve Contact Picker API promise if present
                if (window._contactPickerCallbacks) {
                    var reqId = $reqIdEnc;
                    if (reqId && reqId !== 'null' && window._contactPickerCallbacks[reqId]) {
                        window._contactPickerCallbacks[reqId].resolve(list);
                        delete window._contactPickerCallbacks[reqId];
                    } else {
                        for (var k in window._contactPickerCallbacks) {
                            if (window._contactPickerCallbacks.hasOwnProperty(k)) {
                                window._contactPickerCallbacks[k].resolve(list);
                            }
                        }
                        window._contactPickerCallbacks = {};
                    }
                }

                // 2. Dispatch custom DOM event for custom web listener hooks
                try {
                    var event = new CustomEvent('contactpicked', { detail: { name: $nameEnc, phone: $phoneEnc } });
                    window.dispatchEvent(event);
                    document.dispatchEvent(event);
                } catch(e) {}

                // 3. Auto-populate current active element or standard phone / recipient inputs
                try {
                    var active = document.activeElement;
                    var filled = false;
                    if (active && (active.tagName === 'INPUT' || active.tagName === 'TEXTAREA')) {
                        active.value = $phoneEnc;
                        active.dispatchEvent(new Event('input', { bubbles: true }));
                        active.dispatchEvent(new Event('change', { bubbles: true }));
                        filled = true;
                    }
                    if (!filled) {
                        var selectors = [
                            'input[name="phone"]', 'input[name="phoneno"]', 'input[name="mobile_number"]',
                            'input[name="recipient"]', 'input[name="beneficiary"]', 'input[name="phone_number"]',
                            'input[name="mobile"]', 'input[type="tel"]', '#phone', '#phoneno', '#mobile', '#recipient', '#beneficiary'
                        ];
                        for (var i = 0; i < selectors.length; i++) {
                            var el = document.querySelector(selectors[i]);
                            if (el && el.offsetParent !== null) {
                                el.value = $phoneEnc;
                                el.dispatchEvent(new Event('input', { bubbles: true }));
                                el.dispatchEvent(new Event('change', { bubbles: true }));
                                break;
                            }
                        }
                    }
                } catch(e) {}
            })();
        """.trimIndent()

        // evaluateJavascript has to run on the UI thread, and this method can also be reached from
        // the contact bridge's call path.
        runOnUiThread {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    /**
     * Mirrors handleContactResult but rejects instead of resolving: the matching promise if its id
     * is known, otherwise every pending one.
     */
    private fun handleContactCancelled(requestId: String?) {
        val reqIdEnc = JSONObject.quote(requestId)
        val jsCode = """
            (function() {
                if (window._contactPickerCallbacks) {
                    var reqId = $reqIdEnc;
                    if (reqId && reqId !== 'null' && window._contactPickerCallbacks[reqId]) {
                        window._contactPickerCallbacks[reqId].reject(new Error('User cancelled contact selection'));
                        delete window._contactPickerCallbacks[reqId];
                    } else {
                        for (var k in window._contactPickerCallbacks) {
                            if (window._contactPickerCallbacks.hasOwnProperty(k)) {
                                window._contactPickerCallbacks[k].reject(new Error('User cancelled contact selection'));
                            }
                        }
                        window._contactPickerCallbacks = {};
                    }
                }
            })();
        """.trimIndent()

        runOnUiThread {
            webView.evaluateJavascript(jsCode, null)
        }
    }

    /**
     * Exposed to page script as AndroidBiometricBridge. Its methods are called from WebView's
     * JavaScript thread, not the UI thread. Every method opens the same encrypted preferences file
     * with the same key name, so the file name, the "saved_trans_pin" key and the encryption
     * schemes must stay identical across all of them.
     */
    inner class BiometricPurchaseBridge {
        @JavascriptInterface
        fun isBiometricSupported(): Boolean {
            val biometricManager = BiometricManager.from(this@WebViewActivity)
            // Reports true only when a strong or weak biometric is both available and enrolled.
            // Any other status, such as no hardware or nothing enrolled, gives false.
            return biometricManager.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG or BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS
        }

        @JavascriptInterface
        fun hasSavedPin(): Boolean {
            val masterKey = MasterKey.Builder(this@WebViewActivity)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val securePrefs = EncryptedSharedPreferences.create(
                this@WebViewActivity,
                "ixnobex_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            val savedPin = securePrefs.getString("saved_trans_pin", null)
            // An empty stored value counts as no saved PIN.
            return !savedPin.isNullOrEmpty()
        }

        @JavascriptInterface
        fun savePin(pin: String): Boolean {
            // Blank input is rejected with false. Otherwise the trimmed value is stored, so
            // surrounding spaces never reach the stored PIN.
            if (pin.trim().isEmpty()) return false
            val masterKey = MasterKey.Builder(this@WebViewActivity)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val securePrefs = EncryptedSharedPreferences.create(
                this@WebViewActivity,
                "ixnobex_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            // apply() writes asynchronously, but the in-memory value is visible at once, so an
            // immediate hasSavedPin call from the page already sees it.
            securePrefs.edit().putString("saved_trans_pin", pin.trim()).apply()
            return true
        }

        @JavascriptInterface
        fun clearSavedPin() {
            val masterKey = MasterKey.Builder(this@WebViewActivity)
                .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                .build()
            val securePrefs = EncryptedSharedPreferences.create(
                this@WebViewActivity,
                "ixnobex_secure_prefs",
                masterKey,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            )
            securePrefs.edit().remove("saved_trans_pin").apply()
        }

        @JavascriptInterface
        fun authenticatePurchase(title: String?, subtitle: String?, callbackFunction: String?) {
            val activity = this@WebViewActivity
            // BiometricPrompt must be created and shown on the main thread, while this bridge
            // method arrives on the JavaScript thread.
            runOnUiThread {
                val masterKey = MasterKey.Builder(activity)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build()
                val securePrefs = EncryptedSharedPreferences.create(
                    activity,
                    "ixnobex_secure_prefs",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
                )
                // The PIN is read before the prompt is shown. If none is saved, an empty string is
                // used, and the page's result handler ignores it because the empty string is
                // falsy.
                val savedPin = securePrefs.getString("saved_trans_pin", "") ?: ""

                val executor = ContextCompat.getMainExecutor(activity)
                val biometricPrompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
                    override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                        super.onAuthenticationSucceeded(result)
                        // Before the PIN is released, the page that is open after authentication
                        // must still have the start origin. If the user has navigated away, the
                        // page gets a plain failure instead.
                        if (!activity.isStartOrigin(activity.webView.url)) {
                            activity.webView.evaluateJavascript("window.onBiometricAuthResult(false, null, null);", null)
                            return
                        }
                        val pinEnc = JSONObject.quote(savedPin)
                        // Only two arguments are passed on success, so the page's error parameter
                        // is undefined.
                        val jsCall = "window.onBiometricAuthResult(true, $pinEnc);"
                        activity.webView.evaluateJavascript(jsCall, null)
                    }

                    // Also called when the prompt is dismissed or the "Use PIN" button is pressed,
                    // so the page hears about every way the prompt can close without success.
                    override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                        super.onAuthenticationError(errorCode, errString)
                        val errEnc = JSONObject.quote(errString.toString())
                        val jsCall = "window.onBiometricAuthResult(false, null, $errEnc);"
                        activity.webView.evaluateJavascript(jsCall, null)
                    }

                    // A single unrecognised touch leaves the prompt open for another try, so
                    // nothing is sent to the page here.
                    override fun onAuthenticationFailed() {
                        super.onAuthenticationFailed()
                    }
                })

                // Empty or null titles from the page fall back to fixed text, because the prompt
                // builder needs a non-empty title.
                val promptTitle = if (title.isNullOrEmpty()) "Authenticate Purchase" else title
                val promptSubtitle = if (subtitle.isNullOrEmpty()) "Touch fingerprint sensor to confirm payment" else subtitle

                // A negative button text is required when device credentials are not allowed;
                // without it, build() throws.
                val promptInfo = BiometricPrompt.PromptInfo.Builder()
                    .setTitle(promptTitle)
                    .setSubtitle(promptSubtitle)
                    .setNegativeButtonText("Use PIN")
                    .build()

                biometricPrompt.authenticate(promptInfo)
            }
        }
    }

    /**
     * The window flag makes the snippet run once per document, even though it is injected on both
     * page start and page finish. onBiometricAuthResult fills the first visible PIN-like field,
     * falling back to the first match. It then clicks a submit-like button in the nearest modal,
     * form or card after 150 ms. enhancePinInputs adds one fingerprint button per PIN field,
     * marked with data-biometric-enhanced. It reruns every 1.5 s so fields added later are also
     * covered. The button asks once for a PIN of at least 4 characters if none is saved, then
     * starts authenticatePurchase.
     */
    private fun injectBiometricPolyfill() {
        val jsCode = """
            (function() {
                if (window._ixnobexBiometricInjected) return;
                window._ixnobexBiometricInjected = true;

                window.onBiometricAuthResult = function(success, pin, error) {
                    if (success && pin) {
                        var pinInputs = document.querySelectorAll('input[type="password"][name*="pin" i], input[type="password"][id*="pin" i], input[name="pin"], input[name="transpin"], input[id="transPin"]');
                        var targetInput = null;
                        for (var i = 0; i < pinInputs.length; i++) {
                            if (pinInputs[i].offsetParent !== null) {
                                targetInput = pinInputs[i];
                                break;
                            }
                        }
                        if (!targetInput && pinInputs.length > 0) {
                            targetInput = pinInputs[0];
                        }

                        if (targetInput) {
                            targetInput.value = pin;
                            targetInput.dispatchEvent(new Event('input', { bubbles: true }));
                            targetInput.dispatchEvent(new Event('change', { bubbles: true }));
                            
                            var modal = targetInput.closest('.modal, .swal2-popup, form, .card, .popup') || document;
                            var submitBtn = modal.querySelector('button[type="submit"], #btnConfirmPurchase, #confirmBtn, .btn-confirm, button.btn-primary');
                            if (submitBtn) {
                                setTimeout(function() { submitBtn.click(); }, 150);
                            }
                        }
                    }
                };

                function enhancePinInputs() {
                    if (!window.AndroidBiometricBridge || !window.AndroidBiometricBridge.isBiometricSupported()) return;

                    var pinInputs = document.querySelectorAll('input[type="password"][name*="pin" i], input[type="password"][id*="pin" i], input[name="pin"], input[name="transpin"], input[id="transPin"]');
                    pinInputs.forEach(function(inp) {
                        if (inp.getAttribute('data-biometric-enhanced')) return;
                        inp.setAttribute('data-biometric-enhanced', 'true');

                        var wrapper = inp.parentElement;
                        if (wrapper) {
                            var btn = document.createElement('button');
                            btn.type = 'button';
                            btn.className = 'btn btn-sm btn-outline-warning d-inline-flex align-items-center gap-1 mt-1';
                            btn.style.cssText = 'border-radius: 8px; font-size: 12px; padding: 4px 10px; cursor: pointer; border: 1px solid #f59e0b; background: rgba(245,158,11,0.1); color: #f59e0b;';
                            btn.innerHTML = 'ðŸ”’ <b>Pay with Fingerprint</b>';
                            btn.onclick = function(e) {
                                e.preventDefault();
                                if (!window.AndroidBiometricBridge.hasSavedPin()) {
                                    var manualPin = prompt("Enter your 4-digit Transaction PIN once to link with Fingerprint:");
                                    if (manualPin && manualPin.trim().length >= 4) {
                                        window.AndroidBiometricBridge.savePin(manualPin.trim());
                                        alert("Fingerprint linked successfully! Now touch your sensor.");
                                    } else {
                                        return;
                                    }
                                }
                                window.AndroidBiometricBridge.authenticatePurchase("Confirm Purchase", "Touch fingerprint sensor to complete payment", "onBiometricAuthResult");
                            };
                            wrapper.appendChild(btn);
                        }
                    });
                }

                setInterval(enhancePinInputs, 1500);
                document.addEventListener('DOMContentLoaded', enhancePinInputs);
            })();
        """.trimIndent()
        // No result callback is used; the snippet only installs handlers in the page.
        webView.evaluateJavascript(jsCode, null)
    }

    /**
     * Installs navigator.contacts only when the browser lacks it. Its select() stores the
     * promise's resolve and reject under a random req_ id and asks the native bridge to pick. The
     * handleContact scripts later settle the promise under that id. window.pickContact calls
     * requestContact, which carries no id. The capture-phase click listener fires on elements
     * whose class, id, onclick or aria-label text contains "contact", "phonebook" or "pick" but
     * not "us", so a "contact-us" link is skipped. data-native-handled blocks repeat launches for
     * one second. The listener does not cancel the click, so the page's own handler still runs.
     */
    private fun injectContactPickerPolyfill() {
        val jsCode = """
            (function() {
                if (window._contactBridgeInitialized) return;
                window._contactBridgeInitialized = true;

                window._contactPickerCallbacks = window._contactPickerCallbacks || {};

                // Polyfill W3C Contact Picker API
                if (!navigator.contacts) {
                    navigator.contacts = {
                        getProperties: function() {
                            return Promise.resolve(['name', 'tel', 'email']);
                        },
                        select: function(properties, options) {
                            return new Promise(function(resolve, reject) {
                                var reqId = 'req_' + Date.now() + '_' + Math.random().toString(36).substr(2, 9);
                                window._contactPickerCallbacks[reqId] = { resolve: resolve, reject: reject };
                                if (window.AndroidContactBridge && window.AndroidContactBridge.pickContact) {
                                    window.AndroidContactBridge.pickContact(reqId, JSON.stringify(properties || []), !!(options && options.multiple));
                                } else if (window.Android && window.Android.pickContact) {
                                    window.Android.pickContact(reqId, JSON.stringify(properties || []), !!(options && options.multiple));
                                } else {
                                    reject(new Error('Contact picker not available'));
                                }
                            });
                        }
                    };
                    window.ContactsManager = function() {};
                }

                // Global helper hooks
                window.pickContact = function() {
                    if (window.AndroidContactBridge && window.AndroidContactBridge.requestContact) {
                        window.AndroidContactBridge.requestContact();
                    } else if (navigator.contacts && navigator.contacts.select) {
                        return navigator.contacts.select(['name', 'tel']);
                    }
                };
                window.selectContact = window.pickContact;

                // Click interceptor for contact picker icons/buttons
                document.addEventListener('click', function(e) {
                    var target = e.target;
                    if (!target) return;
                    var btn = target.closest('button, a, span, i, div, [role="button"]');
                    if (btn) {
                        var cls = ((btn.className || '') + ' ' + (btn.id || '') + ' ' + (btn.getAttribute('onclick') || '') + ' ' + (btn.getAttribute('aria-label') || '')).toLowerCase();
                        if ((cls.indexOf('contact') !== -1 || cls.indexOf('phonebook') !== -1 || cls.indexOf('pick') !== -1) && cls.indexOf('us') === -1) {
                            if (window.AndroidContactBridge && window.AndroidContactBridge.requestContact && !btn.hasAttribute('data-native-handled')) {
                                btn.setAttribute('data-native-handled', 'true');
                                setTimeout(function() { btn.removeAttribute('data-native-handled'); }, 1000);
                                window.AndroidContactBridge.requestContact();
                            }
                        }
                    }
                }, true);
            })();
        """.trimIndent()
        // The flag checked at the top of the snippet keeps this from being installed twice on one
        // document.
        webView.evaluateJavascript(jsCode, null)
    }

    /**
     * Registered under three page names so scripts that look for any of them reach the same
     * object.
     */
    inner class ContactBridge {
        @JavascriptInterface
        fun pickContact(requestId: String?, propertiesJson: String?, multiple: Boolean) {
            // Stores the page's request id before launching, so the launcher callback can settle
            // exactly that promise. Only one contact is ever returned, whatever the properties or
            // multiple flag ask for.
            runOnUiThread {
                pendingContactPickerRequestId = requestId
                openNativeContactPicker()
            }
        }

        @JavascriptInterface
        fun requestContact() {
            runOnUiThread {
                // No id is stored, so the eventual result or cancellation settles every promise
                // that is still pending.
                pendingContactPickerRequestId = null // fallback global request
                openNativeContactPicker()
            }
        }

        @JavascriptInterface
        fun isSupported(): Boolean {
            // Always reports support; whether a picker app actually exists is found only when the
            // launch is attempted.
            return true
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        webView = findViewById(R.id.webView)
        progressBar = findViewById(R.id.progressBar)
        swipeRefresh = findViewById(R.id.swipeRefresh)
        offlineLayout = findViewById(R.id.offlineLayout)
        val btnRetry = findViewById<Button>(R.id.btnRetry)

        // This value is also kept as startUrl, and isStartOrigin compares against it before any
        // saved PIN is sent to a page.
        val initialUrl = intent.getStringExtra("URL") ?: "https://examplevendor.example"
        startUrl = initialUrl

        // Handle swipe-to-refresh
        swipeRefresh.setOnRefreshListener {
            webView.reload()
        }

        // Handle retry button in offline view
        btnRetry.setOnClickListener {
            // The WebView was hidden by onReceivedError, so both views are switched back before
            // reloading.
            offlineLayout.visibility = View.GONE
            webView.visibility = View.VISIBLE
            webView.reload()
        }

        // Setup WebViewClient to handle links and errors
        webView.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Injected on page start as well as page finish so the hooks exist early. The
                // guard flags in each script stop double installation.
                injectContactPickerPolyfill()
                injectBiometricPolyfill()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null) return false

                // Intercept logout/login URLs to clear the session and return to the native login screen
                if (url.contains("/auth/logout") || url.contains("/auth/login")) {
                    val cookieManager = CookieManager.getInstance()
                    cookieManager.removeAllCookies(null)
                    cookieManager.flush()

                    val intent = Intent(this@WebViewActivity, LoginActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                    finish()
                    return true
                }

                // Handle deep links (tel:, whatsapp:, mailto:, etc.) natively
                if (url.startsWith("tel:") || url.startsWith("whatsapp:") || url.startsWith("mailto:") || url.contains("api.whatsapp.com")) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                        return true
                    } catch (e: Exception) {
                        return false
                    }
                }

                // Stay inside WebView
                view?.loadUrl(url)
                // Every other URL, including those on other hosts, is loaded in this same WebView
                // rather than in a browser.
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                injectContactPickerPolyfill()
                injectBiometricPolyfill()
                // Stops the pull-to-refresh spinner even when progress never reached 100.
                swipeRefresh.isRefreshing = false
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                // If loading main frame fails (e.g. no Wi-Fi), show the custom offline layout
                if (request != null && request.isForMainFrame) {
                    webView.visibility = View.GONE
                    offlineLayout.visibility = View.VISIBLE
                }
            }
        }

        // Progress and select files hook
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress == 100) {
                    progressBar.visibility = View.GONE
                    // The spinner is cleared at 100 percent too, because a refresh may finish
                    // before onPageFinished runs.
                    swipeRefresh.isRefreshing = false
                } else {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                }
            }

            @SuppressLint("NewApi")
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                // The callback is stored before launch so the launcher's result can answer it. It
                // is cleared again if the launch throws.
                this@WebViewActivity.filePathCallback = filePathCallback
                val intent = fileChooserParams?.createIntent()
                try {
                    // A null intent from missing chooser params, or no app to handle the intent,
                    // makes launch throw, and returning false reports that no chooser was opened.
                    filePickerLauncher.launch(intent)
                } catch (e: Exception) {
                    this@WebViewActivity.filePathCallback = null
                    return false
                }
                return true
            }
        }

        // WebView configuration settings
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            cacheMode = WebSettings.LOAD_DEFAULT
            // The suffix added to the default user agent lets the server tell requests from this
            // app apart from a normal browser.
            userAgentString = "$userAgentString ExampleVendorAndroidApp"
        }

        // Register Biometric Purchase Bridge
        webView.addJavascriptInterface(BiometricPurchaseBridge(), "AndroidBiometricBridge")

        // Register Contact Picker Interface Bridges
        val contactBridge = ContactBridge()
        // All interfaces are added before loadUrl, so they are already present on the first page
        // that loads.
        webView.addJavascriptInterface(contactBridge, "AndroidContactBridge")
        webView.addJavascriptInterface(contactBridge, "AndroidContacts")
        webView.addJavascriptInterface(contactBridge, "Android")

        // Handle onBackPressed to execute WebView back-list action
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack()
                } else {
                    // Once there is no history left, the callback disables itself and
                    // re-dispatches the back press so the default handling, closing the activity,
                    // takes place.
                    isEnabled = false
                    onBackPressedDispatcher.onBackPressed()
                }
            }
        })

        // Load the page URL
        webView.loadUrl(initialUrl)
    }
}
