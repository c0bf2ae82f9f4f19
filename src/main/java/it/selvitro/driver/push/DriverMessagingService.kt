/*
 * Turns Firebase pushes into driver-facing effects and keeps the backend's push token current.
 * onNewToken sends a rotated token, with device capabilities, to the API only while the session is
 * logged in, on a process-wide IO scope. onMessageReceived first signals a reload through
 * DriverPushEvents. It then either hands alarm-kind data to DriverAlarmNotifier or posts a ride
 * notification that reopens MainActivity with the service id and date as extras.
 */
package it.selvitro.driver.push

import android.Manifest
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.R
import it.selvitro.driver.data.AuthState
import it.selvitro.driver.logic.DriverAlarm
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Driver Firebase Messaging Service.
 *
 * Registers new push tokens and turns backend pushes into driver alarms,
 * ride notifications and reloads.
 */
class DriverMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        // Register the new token only while a driver is logged in.
        AppGraph.init(applicationContext)
        // A token arriving while logged out is dropped here, and nothing in this method retries it
        // later.
        if (AppGraph.session.state.value != AuthState.LoggedIn) return
        appScope.launch {
            // runCatching swallows API failures, so a failed registration does not end the
            // coroutine with an exception.
            runCatching {
                AppGraph.api.registerPushToken(
                    token, PushRegistrar.currentCapabilities(applicationContext)
                )
            }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The reload fires before any filtering, so alarm pushes and notifications later skipped
        // for missing permission still trigger a refresh; tryEmit never suspends.
        DriverPushEvents.reloads.tryEmit(Unit)

        val ctx: Context = this
        DriverNotifications.ensureRideChannel(ctx)

        val data = message.data
        if (data["kind"] == DriverAlarm.KIND_ALARM) {
            DriverAlarmNotifier.show(ctx, data)
            return
        }

        // The notification payload wins over data fields; for example, a data-only push without
        // "title" or "body" shows "SelviTro Driver" with an empty text.
        val title = message.notification?.title
            ?: data["title"]
            ?: "SelviTro Driver"
        val body = message.notification?.body
            ?: data["body"]
            ?: ""
        val serviceId = data["serviceId"]

        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            serviceId?.let { putExtra(DriverAlarm.EXTRA_SERVICE_ID, it) }
            data["date"]?.let { putExtra(DriverAlarm.EXTRA_DATE, it) }
        }
        // The request code is the service id's hash, so different services keep separate
        // PendingIntents. A repeat push for the same service replaces the earlier extras through
        // FLAG_UPDATE_CURRENT, and pushes without a service id all share code 0.
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            serviceId?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val notification = NotificationCompat.Builder(ctx, DriverNotifications.RIDE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setDefaults(NotificationCompat.DEFAULT_SOUND)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build()

        // On Android 13 and later without POST_NOTIFICATIONS, the notification is skipped with no
        // error.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        NotificationManagerCompat.from(ctx).notify(nextNotificationId(), notification)
    }

    companion object {
        private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
        /**
         * incrementAndGet makes the first id 2001, and each post gets a fresh id so notifications
         * stack instead of replacing one another; the counter restarts with the process.
         */
        private val notificationCounter = AtomicInteger(2000)
        private fun nextNotificationId(): Int = notificationCounter.incrementAndGet()
    }
}
