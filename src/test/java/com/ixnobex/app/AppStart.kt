package com.ixnobex.app

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.ixnobex.app.LoginActivityTest.Companion.awaitPortal
import java.security.Security
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.AndroidKeyStoreProvider

/**
 * Starts the app in its host here (README): Robolectric launches the manifest's launcher, LoginActivity,
 * against the portal stand-in, and prints what the screen shows. With -Dphone and -Dpassword, the
 * stand-in holds that account and they are typed in and sent with the Login button.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Security.addProvider(AndroidKeyStoreProvider())
        val portal = LoginActivityTest.startPortal()
        try {
            val app = RuntimeEnvironment.getApplication()
            val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
            val activity = Robolectric.buildActivity(LoginActivity::class.java, launcher).setup().visible().get()
            show(activity.window.decorView)
            val phone = System.getProperty("phone") ?: return
            val password = System.getProperty("password") ?: return
            portal.addAccount(phone, password)
            activity.etPhone.setText(phone)
            activity.etPassword.setText(password)
            activity.btnLogin.performClick()
            activity.awaitPortal()
            println("Toast: ${ShadowToast.getTextOfLatestToast()}")
            portal.sentCodes[phone]?.let { println("SMS to $phone: $it") }
            show(activity.window.decorView)
        } finally {
            portal.stop()
        }
    }

    private fun show(view: View) {
        if (view.visibility != View.VISIBLE) return
        if (view.id ushr 24 == 0x7f) {
            val text = (view as? TextView)?.text ?: ""
            println("${view.javaClass.simpleName} ${view.resources.getResourceEntryName(view.id)} $text")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) show(view.getChildAt(i))
    }
}
