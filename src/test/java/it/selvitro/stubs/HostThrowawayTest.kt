package it.selvitro.stubs

// THROWAWAY (HOST helper): proves the host stand-ins with the app's own classes; deleted after.

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.driver.AppGraph
import it.selvitro.driver.data.AuthState
import it.selvitro.driver.data.DriverSession
import it.selvitro.driver.data.EncryptedSessionStore
import it.selvitro.driver.location.LocationPushService
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.push.DriverMessagingService
import it.selvitro.driver.push.PushRegistrar
import java.time.Duration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HostThrowawayTest {
    private val main = shadowOf(Looper.getMainLooper())

    private fun until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timeout: $what" }
            main.idle(); Thread.sleep(20)
        }
    }

    private fun bg(block: suspend () -> Unit) {
        val job = CoroutineScope(Dispatchers.IO).launch { block() }
        until("bg") { job.isCompleted }
    }

    @Test
    fun all() {
        val backend = BackendServer.start()
        System.setProperty("selvitro.backend", backend.baseUrl)
        AndroidKeyStoreStandIn.install()
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.USE_FULL_SCREEN_INTENT,
        )
        AppGraph.init(app)
        bg { AppGraph.session.login("+39 333 000 1234", "2468") }
        assertEquals(AuthState.LoggedIn, AppGraph.session.state.value)
        // restart: a new store/session restores the login
        val restored = DriverSession(EncryptedSessionStore(app))
        assertEquals(AuthState.LoggedIn, restored.state.value)
        assertEquals(AppGraph.session.token, restored.token)
        println("HOST keystore ok, token=" + restored.token)

        bg { PushRegistrar.registerPushIfLoggedIn(AppGraph.session, AppGraph.api, app) }
        println("HOST push tokens=" + backend.pushTokens + " device=" + ShadowFirebaseMessaging.token)
        assertTrue(backend.pushTokens.containsKey(ShadowFirebaseMessaging.token))

        LocationPushService.start(app)
        val started = shadowOf(app).nextStartedService
        println("HOST started service intent=" + started)
        val service = Robolectric.buildService(LocationPushService::class.java, started).create().startCommand(0, 1)
        val lm = app.getSystemService(LocationManager::class.java)!!
        fun fix(lat: Double) = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = 14.5; time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(lm).simulateLocation(fix(40.60))
        until("first position") { backend.positions.size == 1 }
        Thread.sleep(20_500) // the service's throttle reads the real clock
        main.idleFor(Duration.ofSeconds(25)) // the fix's elapsedRealtimeNanos, for LocationManager's interval
        shadowOf(lm).simulateLocation(fix(40.61))
        until("second position") { backend.positions.size == 2 }
        println("HOST positions=" + backend.positions)

        // alarm push for a departure
        val rideId = backend.rides.first { it.status == "confirmed" }.id
        println("HOST ride before=" + backend.ride(rideId)?.let { it.status + "/" + it.corsaStatus })
        val svc = Robolectric.buildService(DriverMessagingService::class.java).create().get()
        svc.onMessageReceived(
            RemoteMessage.Builder("x@fcm.googleapis.com")
                .addData("kind", "alarm").addData("serviceId", rideId).addData("slot", "10:30")
                .addData("route", "Napoli → Amalfi").addData("pax", "3").addData("guest", "Sarah").build(),
        )
        val nm = app.getSystemService(NotificationManager::class.java)!!
        val n = shadowOf(nm).getNotification(rideId, DriverAlarm.notificationId(rideId))
        assertNotNull(n)
        assertNotNull("full screen intent", n.fullScreenIntent)
        println("HOST alarm actions=" + n.actions.map { it.title })
        n.actions[0].actionIntent.send()
        until("answer sent") { backend.ride(rideId)?.corsaStatus == "on_the_way" }
        until("card removed") { shadowOf(nm).getNotification(rideId, DriverAlarm.notificationId(rideId)) == null }
        println("HOST ride after=" + backend.ride(rideId)?.let { it.status + "/" + it.corsaStatus })

        AppGraph.session.logoutAndUnregisterPush(AppGraph.api)
        until("token dropped") { backend.pushTokens.isEmpty() }
        LocationPushService.stop(app)
        println("HOST stopped service intent=" + shadowOf(app).nextStoppedService)
        service.destroy()
        assertNull(ShadowFirebaseMessaging.token)
        backend.stop()
    }
}
