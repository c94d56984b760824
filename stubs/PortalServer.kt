// Stand-in for the web portal at https://app-portal.example, which can't be had here: a small HTTPS
// server for the two calls that LoginActivity makes, /mobileapi/login and /mobileapi/verify-smsotp.
// It holds the accounts, the device tokens it has issued to each phone and the one-time codes it
// has sent (readable through sentCodes, as the phone's SMS inbox would be), and it answers as
// LoginActivity reads: JSON {"response": {...}} and a session cookie on success.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class PortalServer(keyStorePath: String, password: String, port: Int = 443) {
    private val accounts = ConcurrentHashMap<String, String>()
    private val deviceTokens = ConcurrentHashMap<String, MutableSet<String>>()
    val sentCodes = ConcurrentHashMap<String, String>()
    private val random = SecureRandom()
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 0)

    init {
        val keyStore = KeyStore.getInstance("PKCS12")
        FileInputStream(keyStorePath).use { keyStore.load(it, password.toCharArray()) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        keyManagers.init(keyStore, password.toCharArray())
        val tls = SSLContext.getInstance("TLS")
        tls.init(keyManagers.keyManagers, null, null)
        server.httpsConfigurator = HttpsConfigurator(tls)
        server.createContext("/mobileapi/login") { answer(it, login(form(it))) }
        server.createContext("/mobileapi/verify-smsotp") { answer(it, verifyOtp(form(it))) }
    }

    fun addAccount(phone: String, password: String) {
        accounts[phone] = password
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    private fun login(form: Map<String, String>): Pair<Int, JSONObject> {
        val phone = form["phone"] ?: ""
        if (accounts[phone] == null || accounts[phone] != form["password"]) {
            return 400 to JSONObject().put("status", "error").put("msg", "Incorrect phone number or password.")
        }
        if (form["device"] in deviceTokens[phone].orEmpty()) {
            return 200 to JSONObject().put("status", "success")
        }
        sentCodes[phone] = String.format("%06d", random.nextInt(1_000_000))
        return 200 to JSONObject().put("status", "pending").put("requestotp", "yes")
            .put("msg", "A verification code was sent to your phone.")
    }

    private fun verifyOtp(form: Map<String, String>): Pair<Int, JSONObject> {
        val phone = form["phone"] ?: ""
        val code = sentCodes[phone]
        if (code == null || code != form["code"]) {
            return 400 to JSONObject().put("status", "error").put("msg", "Invalid or expired OTP.")
        }
        sentCodes.remove(phone)
        return 200 to JSONObject().put("status", "success").put("devicetoken", issueDeviceToken(phone))
    }

    fun issueDeviceToken(phone: String): String =
        newToken().also { deviceTokens.getOrPut(phone) { ConcurrentHashMap.newKeySet() }.add(it) }

    private fun form(exchange: HttpExchange): Map<String, String> =
        exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { "=" in it }
            .associate { field ->
                val (key, value) = field.split("=", limit = 2).map { URLDecoder.decode(it, "UTF-8") }
                key to value
            }

    private fun answer(exchange: HttpExchange, result: Pair<Int, JSONObject>) {
        val (code, response) = result
        if (response.optString("status") == "success") {
            exchange.responseHeaders.add("Set-Cookie", "portal_session=${newToken()}; Path=/; Secure; HttpOnly")
        }
        val body = JSONObject().put("response", response).toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }

    private fun newToken() = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
}
