package it.selvitro.driver

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.app.NotificationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import it.selvitro.driver.data.AuthState
import it.selvitro.driver.location.LocationPushService
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.logic.shouldLockPortrait
import it.selvitro.driver.push.DriverNotifications
import it.selvitro.driver.shell.DriverOpenRequests
import kotlinx.coroutines.launch

/**
 * Single activity: hosts the Compose UI and, while STARTED, keeps the foreground
 * [LocationPushService] in step with the session: started on LoggedIn, stopped on LoggedOut.
 */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Transparent system bars that follow the system light/dark setting.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.auto(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT),
        )
        // Build the app graph before the channels and the open intent are handled.
        AppGraph.init(applicationContext)
        // Channel for ride alerts.
        DriverNotifications.ensureRideChannel(applicationContext)
        // Channel for the location service status.
        DriverNotifications.ensureLocationChannel(applicationContext)
        // Channel for pickup alarms.
        DriverNotifications.ensureAlarmChannel(applicationContext)
        // Only on a fresh start: a recreated activity has already handled its intent.
        if (savedInstanceState == null) handleOpenIntent(intent)
        // While STARTED, start or stop the location service with the session state;
        // leaving STARTED stops it.
        lifecycleScope.launch {
            // The block is cancelled when the activity stops and launched again on each start, so
            // collection begins afresh every time.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                try {
                    // Suspends until cancelled. The when covers both AuthState values, so a new
                    // value needs its own branch here.
                    AppGraph.session.state.collect { state ->
                        when (state) {
                            AuthState.LoggedIn -> LocationPushService.start(this@MainActivity)
                            AuthState.LoggedOut -> LocationPushService.stop(this@MainActivity)
                        }
                    }
                } finally {
                    // Runs on that cancellation, so stop is called whenever the activity leaves
                    // STARTED; a later start while LoggedIn starts the service again.
                    LocationPushService.stop(this@MainActivity)
                }
            }
        }
        // Portrait on phones; larger screens keep the rotation free.
        requestedOrientation = if (shouldLockPortrait(resources.configuration.smallestScreenWidthDp))
            // smallestScreenWidthDp does not change with rotation, so the same choice is made in
            // either orientation.
            ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else
            ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        setContent { SelviTroTheme { DriverRoot() } }
    }

    // A ride open request arriving while already running routes via onNewIntent.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replace the stored intent so later reads of intent see this request, not the launch one.
        setIntent(intent)
        handleOpenIntent(intent)
    }

    // Clear every notification when the app comes to the foreground.
    override fun onResume() {
        super.onResume()
        NotificationManagerCompat.from(this).cancelAll()
    }

    private fun handleOpenIntent(intent: Intent?) {
        // A null intent, or one without extras, is ignored.
        val extras = intent?.extras ?: return
        // When pendingFrom returns null, the request is dropped and nothing is offered.
        val ride = DriverAlarm.pendingFrom(
            extras.getString(DriverAlarm.EXTRA_SERVICE_ID),
            extras.getString(DriverAlarm.EXTRA_PICKUP_AT),
            extras.getString(DriverAlarm.EXTRA_DATE),
            DriverAlarm.sheetFrom(extras.getString(DriverAlarm.EXTRA_SHEET)),
        ) ?: return
        DriverOpenRequests.offer(ride)
    }
}
