/*
 * Stand-in for Google Play services' fused location provider under Robolectric (no Play
 * services there). A Robolectric shadow of LocationServices whose client serves lastLocation,
 * getCurrentLocation, requestLocationUpdates and removeLocationUpdates from Android's
 * LocationManager, GPS provider; Robolectric's ShadowLocationManager simulates the fixes
 * (simulateLocation; a fix closer than the request's interval, by Location.time, is dropped,
 * as on a device). Listed in robolectric.properties (shadows=...), so every run has it.
 */
package it.selvitro.stubs

import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Looper
import com.google.android.gms.common.api.Api
import com.google.android.gms.common.api.internal.ApiKey
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.DeviceOrientationListener
import com.google.android.gms.location.DeviceOrientationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LastLocationRequest
import com.google.android.gms.location.LocationAvailability
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = LocationServices::class, isInAndroidSdk = false)
class ShadowLocationServices {
    companion object {
        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
            LocationManagerFusedClient(context.applicationContext)

        @JvmStatic
        @Implementation
        fun getFusedLocationProviderClient(activity: Activity): FusedLocationProviderClient =
            LocationManagerFusedClient(activity.applicationContext)
    }
}

/** The fused client the app sees; only the calls the app makes are served. */
@Suppress("OVERRIDE_DEPRECATION")
private class LocationManagerFusedClient(private val context: Context) : FusedLocationProviderClient {
    private val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Reads only the GPS provider's last known fix, where the fused client can draw on other
     * sources.
     */
    override fun getLastLocation(): Task<Location> =
        Tasks.forResult(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER))

    /**
     * The priority argument is ignored and the GPS provider is always asked, whereas the fused
     * client picks its sources by priority.
     */
    override fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> {
        val result = TaskCompletionSource<Location>()
        val signal = CancellationSignal()
        token?.onCanceledRequested { signal.cancel() }
        // A recent fix comes back at once, else the next one; null after Robolectric's timeout.
        manager.getCurrentLocation(LocationManager.GPS_PROVIDER, signal, context.mainExecutor) {
            result.trySetResult(it)
        }
        return result.task
    }

    override fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        // Each result wraps a single fix, and onLocationAvailability is never called, unlike the
        // fused client. Of the request only the interval and minimum distance are used, so
        // priority and limits such as maxUpdates have no effect.
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        synchronized(listeners) { listeners.put(callback, listener) }?.let { manager.removeUpdates(it) }
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER,
            request.intervalMillis,
            request.minUpdateDistanceMeters,
            listener,
            looper ?: Looper.getMainLooper(),
        )
        return Tasks.forResult(null)
    }

    override fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        synchronized(listeners) { listeners.remove(callback) }?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }

    /**
     * Every call from here down throws UnsupportedOperationException, where the fused client
     * serves it.
     */
    override fun getApiKey(): ApiKey<Api.ApiOptions.NoOptions> = unused()
    override fun getLastLocation(request: LastLocationRequest): Task<Location> = unused()
    override fun getCurrentLocation(request: CurrentLocationRequest, token: CancellationToken?): Task<Location> = unused()
    override fun getLocationAvailability(): Task<LocationAvailability> = unused()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, listener: com.google.android.gms.location.LocationListener): Task<Void> = unused()
    override fun requestLocationUpdates(request: LocationRequest, listener: com.google.android.gms.location.LocationListener, looper: Looper?): Task<Void> = unused()
    override fun requestLocationUpdates(request: LocationRequest, executor: Executor, callback: LocationCallback): Task<Void> = unused()
    override fun requestLocationUpdates(request: LocationRequest, intent: PendingIntent): Task<Void> = unused()
    override fun removeLocationUpdates(listener: com.google.android.gms.location.LocationListener): Task<Void> = unused()
    override fun removeLocationUpdates(intent: PendingIntent): Task<Void> = unused()
    override fun flushLocations(): Task<Void> = unused()
    override fun setMockMode(mode: Boolean): Task<Void> = unused()
    override fun setMockLocation(location: Location): Task<Void> = unused()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, executor: Executor, listener: DeviceOrientationListener): Task<Void> = unused()
    override fun requestDeviceOrientationUpdates(request: DeviceOrientationRequest, listener: DeviceOrientationListener, looper: Looper?): Task<Void> = unused()
    override fun removeDeviceOrientationUpdates(listener: DeviceOrientationListener): Task<Void> = unused()

    private fun unused(): Nothing = throw UnsupportedOperationException("not used by the app")

    companion object {
        /** Shared by every client, as on a device: a callback is removed through any client. */
        private val listeners = HashMap<LocationCallback, LocationListener>()
    }
}
