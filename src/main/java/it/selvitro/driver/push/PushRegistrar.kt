package it.selvitro.driver.push

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import it.selvitro.driver.data.AuthState
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.logic.DriverAlarm
import kotlinx.coroutines.tasks.await

object PushRegistrar {
    /** Last successfully registered capabilities (null until first success, reset on logout). */
    @Volatile
    private var lastCapabilities: List<String>? = null

    fun currentCapabilities(context: Context): List<String> {
        val nm = NotificationManagerCompat.from(context)
        val channel = nm.getNotificationChannelCompat(DriverNotifications.ALARM_CHANNEL_ID)
        // A missing channel counts as enabled; only an explicitly silenced channel disables it.
        val channelImportance = channel?.importance
            ?: android.app.NotificationManager.IMPORTANCE_DEFAULT
        return DriverAlarm.capabilitiesFor(
            nm.areNotificationsEnabled(),
            channelImportance != android.app.NotificationManager.IMPORTANCE_NONE,
        )
    }

    /** Registers the FCM token with the current capabilities when logged in; failures are ignored. */
    suspend fun registerPushIfLoggedIn(
        session: DriverSession,
        api: DriverApi,
        context: Context,
    ) {
        // Logged out: returns before any Firebase call, so the capability cache is left untouched.
        if (session.state.value != AuthState.LoggedIn) return

        // Computed before awaiting the token, so the cached value is exactly the set sent to the
        // server.
        val capabilities = currentCapabilities(context)

        runCatching {
            val token = FirebaseMessaging.getInstance().token.await()
            api.registerPushToken(token, capabilities)
            // Cached only after the server call returned normally; a failed register keeps the old
            // value so the next refresh retries.
            lastCapabilities = capabilities
        }
    }

    /**
     * Re-registers when the capability set changed since the last successful register
     * (channel re-created, importance changed).
     */
    suspend fun refreshIfCapabilitiesChanged(
        session: DriverSession,
        api: DriverApi,
        context: Context,
    ) {
        val current = currentCapabilities(context)
        val last = lastCapabilities
        // A null cache means nothing registered since start or logout, so the refresh always
        // attempts registration then.
        if (last == null || last != current) {
            registerPushIfLoggedIn(session, api, context)
        }
    }

    /**
     * Best-effort: revoke this device's token server-side, then delete the Firebase token locally.
     * Both steps are independent and individually failure-isolated — a failure at any step does not
     * block the rest or surface to the caller.
     */
    suspend fun unregisterPushOnLogout(api: DriverApi, bearer: String) {
        // (a) try to read current token, then DELETE it from the backend
        runCatching {
            // Read before deleteToken below, so the server revokes the token this device held
            // until now.
            val token = FirebaseMessaging.getInstance().token.await()
            api.unregisterPushToken(token, bearer)
        }
        // (b) independent of (a): delete the Firebase token locally.
        runCatching { FirebaseMessaging.getInstance().deleteToken().await() }
        // reset the capability cache
        lastCapabilities = null
    }

    /** Pure diff decision: register when nothing was registered yet or the set changed. */
    fun needsRegistration(last: List<String>?, current: List<String>): Boolean =
        last == null || last != current
}
