// Stand-in for the OneSignal push SDK (com.onesignal.OneSignal), which needs OneSignal's own server
// and an app key that this project doesn't have. It has only what LoginActivity calls and keeps
// what it is given, as the service would, so that it can be read back.
package com.onesignal

object OneSignal {
    var externalId: String? = null
        private set

    private val user = User()

    @JvmStatic
    fun login(externalId: String) {
        this.externalId = externalId
    }

    @JvmStatic
    fun getUser(): User = user

    class User {
        val tags = mutableMapOf<String, String>()

        fun addTag(key: String, value: String) {
            tags[key] = value
        }
    }
}
