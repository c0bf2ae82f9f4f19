/*
 * Creates the app's notification channels: rides at high importance, location at low importance
 * without a badge, a silent non-vibrating checkpoint channel, and an alarm channel with alarm
 * audio usage and a repeated vibration. Each ensure method returns quietly when
 * NotificationManager is unavailable and can be called before every post. Android keeps a
 * channel's sound and vibration from its first creation, so repeat calls cannot change those
 * settings. The ids are what notifications built elsewhere use to target these channels.
 */
package it.selvitro.driver.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.RingtoneManager
import it.selvitro.driver.R

/** Notification channels for the driver app. */
object DriverNotifications {
    /**
     * Changing an id creates a new channel on installed devices and leaves the old one, with the
     * user's settings, in place.
     */
    const val RIDE_CHANNEL_ID = "bk_driver"
    const val LOCATION_CHANNEL_ID = "bk_location"
    const val ALARM_CHANNEL_ID = "bk_driver_alarm"

    fun ensureRideChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val ride = NotificationChannel(
            RIDE_CHANNEL_ID,
            ctx.getString(R.string.driver_channel_rides_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply { description = ctx.getString(R.string.driver_channel_rides_description) }
        nm.createNotificationChannel(ride)
    }

    fun ensureLocationChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            LOCATION_CHANNEL_ID,
            ctx.getString(R.string.driver_channel_location_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = ctx.getString(R.string.driver_channel_location_description)
            setShowBadge(false)
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * Quiet channel for checkpoint notifications.
     * - No notification sound
     * - No vibration
     * - Created only once
     */
    const val QUIET_CHECKPOINT_CHANNEL_ID = "bk_driver_checkpoint"

    fun ensureQuietCheckpointChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Unlike the other methods, this returns early once the channel exists, so even name and
        // description are never refreshed after the first creation.
        if (nm.getNotificationChannel(QUIET_CHECKPOINT_CHANNEL_ID) != null) return
        val channel = NotificationChannel(
            QUIET_CHECKPOINT_CHANNEL_ID,
            ctx.getString(R.string.driver_channel_checkpoint_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = ctx.getString(R.string.driver_channel_checkpoint_description)
            setSound(null, null)
            enableVibration(false)
            // Public visibility shows the full notification content on the lock screen.
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }

    /**
     * High-impact channel for FCM-driven pickup alarms.
     * Uses ALARM usage + a fixed vibration pattern.
     */
    fun ensureAlarmChannel(ctx: Context) {
        val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
        // Falls back to the default notification sound when no default alarm URI is available.
        val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val attributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_ALARM)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        val channel = NotificationChannel(
            ALARM_CHANNEL_ID,
            ctx.getString(R.string.driver_channel_alarm_name),
            NotificationManager.IMPORTANCE_HIGH,
        ).apply {
            description = ctx.getString(R.string.driver_channel_alarm_description)
            setSound(ringtoneUri, attributes)
            enableVibration(true)
            // The pattern alternates wait and vibrate: no delay, then three 800 ms pulses
            // separated by 400 ms pauses, 3.2 s in total.
            vibrationPattern = longArrayOf(0, 800, 400, 800, 400, 800)
            lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
        }
        nm.createNotificationChannel(channel)
    }
}
