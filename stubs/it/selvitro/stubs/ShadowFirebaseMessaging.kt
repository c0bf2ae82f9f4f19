/*
 * Stand-in for the push host (Firebase Cloud Messaging) under Robolectric, which has no
 * FirebaseApp or Play services. A Robolectric shadow of FirebaseMessaging: getInstance() needs
 * no FirebaseApp, getToken() hands out a generated device token, deleteToken() drops it (the next
 * getToken() makes a new one). Listed in robolectric.properties (shadows=...).
 */
package it.selvitro.stubs

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import java.util.UUID
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow

@Implements(value = FirebaseMessaging::class, isInAndroidSdk = false)
class ShadowFirebaseMessaging {

    @Implementation
    fun getToken(): Task<String> = Tasks.forResult(synchronized(Companion) { token ?: newToken().also { token = it } })

    @Implementation
    fun deleteToken(): Task<Void> {
        synchronized(Companion) { token = null }
        return Tasks.forResult(null)
    }

    companion object {
        /** The device's current token; null until first asked for and after deleteToken(). */
        @Volatile
        var token: String? = null
            private set

        private var instance: FirebaseMessaging? = null

        @JvmStatic
        @Implementation
        fun getInstance(): FirebaseMessaging = synchronized(this) {
            // Instrumented classes get a no-argument constructor, which skips Firebase's own set-up.
            instance ?: Shadow.newInstanceOf(FirebaseMessaging::class.java).also { instance = it }
        }

        private fun newToken() = "fcm-" + UUID.randomUUID().toString().replace("-", "")
    }
}
