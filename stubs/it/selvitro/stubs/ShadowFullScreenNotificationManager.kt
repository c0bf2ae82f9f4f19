/*
 * Stand-in for the system's full-screen-intent switch under Robolectric, where
 * NotificationManager.canUseFullScreenIntent() is always false (no notification service).
 * Robolectric's own ShadowNotificationManager, plus that one call answered as on a device:
 * allowed while USE_FULL_SCREEN_INTENT is granted (a test grants it with the other permissions).
 * Listed in robolectric.properties (shadows=...).
 */
package it.selvitro.stubs

import android.Manifest
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.os.Build
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNotificationManager

@Implements(NotificationManager::class)
class ShadowFullScreenNotificationManager : ShadowNotificationManager() {

    @Implementation(minSdk = Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
    fun canUseFullScreenIntent(): Boolean =
        RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.USE_FULL_SCREEN_INTENT) ==
            PackageManager.PERMISSION_GRANTED
}
