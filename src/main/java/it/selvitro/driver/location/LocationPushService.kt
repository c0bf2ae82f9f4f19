package it.selvitro.driver.location

import android.Manifest
import android.app.Notification
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.R
import it.selvitro.driver.push.DriverNotifications
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Foreground service that pushes the device location to the backend
 * while it is running.
 *
 * One fix every ~20 s via FusedLocationProviderClient's LocationCallback
 * (PRIORITY_HIGH_ACCURACY). A client-side throttle also guards against the
 * system delivering more frequent batches.
 *
 * Permissions: [start] does nothing without ACCESS_FINE_LOCATION, and the
 * service stops itself if the permission is missing. It never opens a
 * permission dialog.
 *
 * The service posts a low-priority ongoing notification.
 */
class LocationPushService : Service() {

    companion object {
        private const val NOTIFICATION_ID = 4201

        /**
         * Send a location fix to the backend at most once per this interval.
         * The FusedLocationProvider may batch multiple fixes into one delivery.
         */
        private const val THROTTLE_MS = 20_000L
        private const val INTERVAL_MS = 20_000L

        /**
         * Start the foreground service if ACCESS_FINE_LOCATION is granted.
         */
        fun start(context: Context) {
            // Checked here so a location-type foreground service is never started without the
            // permission.
            val hasPermission = ContextCompat.checkSelfPermission(
                context, Manifest.permission.ACCESS_FINE_LOCATION
            ) == PackageManager.PERMISSION_GRANTED
            if (!hasPermission) return
            ContextCompat.startForegroundService(
                context, Intent(context, LocationPushService::class.java)
            )
        }

        /**
         * Stop the foreground service.
         */
        fun stop(context: Context) {
            context.stopService(Intent(context, LocationPushService::class.java))
        }
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var lastSentMs = 0L
    private lateinit var fused: FusedLocationProviderClient

    private val callback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            val loc = result.lastLocation ?: return
            val now = System.currentTimeMillis()
            // The first fix always passes because lastSentMs starts at 0. Example: after a send at
            // time t, fixes at t+12 s are dropped and a fix at t+21 s is sent.
            if (now - lastSentMs < THROTTLE_MS) return   // throttle
            lastSentMs = now
            // Heading is sent only when the fix carries a bearing; otherwise it is null.
            val heading = if (loc.hasBearing() && loc.bearing >= 0f) {
                loc.bearing.toDouble()
            } else null
            scope.launch {
                // Failures are swallowed. The fix is dropped and not retried, and lastSentMs has
                // already advanced, so the next send waits a full interval.
                runCatching {
                    AppGraph.api.postPosition(loc.latitude, loc.longitude, heading)
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Make sure the app graph is initialised even if the service starts first.
        AppGraph.init(applicationContext)
        fused = LocationServices.getFusedLocationProviderClient(this)
        DriverNotifications.ensureLocationChannel(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground runs before the permission check because a service launched with
        // startForegroundService must call it promptly, even when it is about to stop itself.
        ServiceCompat.startForeground(
            this,
            NOTIFICATION_ID,
            buildNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION,
        )
        if (!hasFineLocationPermission()) {
            stopSelf()
            // START_NOT_STICKY: the system does not recreate the service after killing it, so
            // start must be called again.
            return START_NOT_STICKY
        }
        startUpdates()
        return START_NOT_STICKY
    }

    private fun startUpdates() {
        val request = LocationRequest.Builder(
            Priority.PRIORITY_HIGH_ACCURACY, INTERVAL_MS
        ).build()
        // removeLocationUpdates first so we don't accumulate duplicate callbacks
        // if onStartCommand is called more than once.
        fused.removeLocationUpdates(callback)
        // Callbacks run on the main looper, so lastSentMs is only read and written on that thread.
        fused.requestLocationUpdates(request, callback, Looper.getMainLooper())
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Deliveries stop before the scope is cancelled, so no new post is launched once in-flight
        // posts are cancelled.
        fused.removeLocationUpdates(callback)
        scope.cancel()
        super.onDestroy()
    }

    private fun buildNotification(): Notification =
        NotificationCompat.Builder(this, DriverNotifications.LOCATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle(getString(R.string.driver_location_notif_title))
            .setContentText(getString(R.string.driver_location_notif_text))
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setContentIntent(activityIntent())
            .build()

    private fun activityIntent(): PendingIntent {
        val launch = Intent(this, MainActivity::class.java).apply {
            // Brings an existing MainActivity to the front instead of stacking a new instance.
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        return PendingIntent.getActivity(
            this,
            0,
            launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    private fun hasFineLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            this, Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
}
