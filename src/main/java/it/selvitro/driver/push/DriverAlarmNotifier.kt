/*
 * Turns an alarm push payload into a notification and sends the driver's answer back to the
 * server. The presentation from DriverAlarm.presentationFor picks the channel, priority and
 * category, and whether a full-screen intent is attached. The body tap, the Open and Answer
 * buttons and the full-screen view each get a PendingIntent with its own request code and data
 * URI, so their extras stay apart. Every post and cancel uses the service id as tag and
 * DriverAlarm.notificationId(serviceId) as id, so show, showNotSent and showRefused replace one
 * another's card for the same ride. A Sent answer removes that card and asks the app to reload.
 */
package it.selvitro.driver.push

import android.Manifest
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat

import it.selvitro.driver.AppGraph
import it.selvitro.driver.MainActivity
import it.selvitro.driver.R
import it.selvitro.driver.logic.CheckpointLogic.Phase
import it.selvitro.driver.logic.DriverAlarm
import it.selvitro.driver.logic.DriverAlarm.Presentation
import it.selvitro.driver.shell.RideSheet

import java.util.concurrent.CancellationException

/**
 * Holds no state of its own; every call rebuilds channels, intents and the card from the
 * AlarmExtras or payload it is given.
 */
object DriverAlarmNotifier {

    /** Immutable; an existing PendingIntent is updated with the new extras. */
    private const val FLAGS = PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT

    /**
     * The system full-screen-intent switch. From API 34 it is asked of the
     * notification manager; before that it is always allowed.
     */
    fun canUseFullScreen(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A null manager makes the comparison false, so full screen is then treated as not
            // allowed.
            context.getSystemService(NotificationManager::class.java)
                ?.canUseFullScreenIntent() == true
        } else {
            true
        }

    /** Where the body tap and the Open buttons land. */
    fun mainIntent(context: Context, alarm: AlarmExtras, sheet: RideSheet?): Intent =
        Intent(context, MainActivity::class.java).apply {
            // NEW_TASK lets this start from a receiver or non-activity context; CLEAR_TOP with
            // SINGLE_TOP reuses a running MainActivity and hands it the new intent instead of
            // stacking another.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(DriverAlarm.EXTRA_SERVICE_ID, alarm.serviceId)
            putExtra(DriverAlarm.EXTRA_PICKUP_AT, alarm.pickupAt)
            putExtra(DriverAlarm.EXTRA_DATE, alarm.date)
            putExtra(DriverAlarm.EXTRA_SHEET, sheet?.name)
            data = actionUri(alarm.serviceId, sheet?.name ?: "open")
        }

    /**
     * ONE helper generates the data URIs for every PendingIntent here — the
     * distinguishing data is what stops Android from sharing a PendingIntent
     * (and its extras) across the body, buttons and full screen of one card.
     */
    private fun actionUri(serviceId: String, action: String): Uri =
        Uri.parse("bkdriver://alarm/${Uri.encode(serviceId)}/$action")

    /**
     * The body tap uses the bare notification id as request code. It opens MainActivity with no
     * sheet.
     */
    private fun openIntent(context: Context, alarm: AlarmExtras): PendingIntent =
        PendingIntent.getActivity(
            context,
            DriverAlarm.notificationId(alarm.serviceId),
            mainIntent(context, alarm, sheet = null),
            FLAGS,
        )

    /**
     * Request code is the base id + 3. AlarmActivity gets the alarm through writeTo, and the
     * "full" segment keeps this intent apart from the body's.
     */
    private fun fullScreenIntent(context: Context, alarm: AlarmExtras): PendingIntent =
        PendingIntent.getActivity(
            context,
            DriverAlarm.notificationId(alarm.serviceId) + 3,
            Intent(context, AlarmActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .let(alarm::writeTo)
                .setData(actionUri(alarm.serviceId, "full")),
            FLAGS,
        )

    private fun buttonIntent(
        context: Context,
        alarm: AlarmExtras,
        button: DriverAlarm.Button,
    ): PendingIntent {
        // Request codes are the base for the body, +1 for Open, +2 for Answer and +3 for full
        // screen. Two Answer buttons on one card share base + 2 and stay separate only through
        // their "answer/<status>" URIs; Open buttons likewise differ only by sheet name.
        val base = DriverAlarm.notificationId(alarm.serviceId)
        return when (button) {
            is DriverAlarm.Button.Answer -> PendingIntent.getBroadcast(
                context,
                base + 2,
                Intent(context, AlarmActionReceiver::class.java)
                    .setAction(AlarmActionReceiver.ACTION_ANSWER)
                    .let(alarm::writeTo)
                    .putExtra(AlarmActionReceiver.EXTRA_STATUS, button.status)
                    .setData(actionUri(alarm.serviceId, "answer/${button.status}")),
                FLAGS,
            )
            is DriverAlarm.Button.Open -> PendingIntent.getActivity(
                context,
                base + 1,
                mainIntent(context, alarm, button.sheet),
                FLAGS,
            )
        }
    }

    fun buttonTitle(context: Context, button: DriverAlarm.Button): String =
        context.getString(buttonTitleRes(button))

    /**
     * Any status other than "on_location" gets the on-the-way title. The RideSheet branch has no
     * else, so a new sheet value needs its own branch here.
     */
    fun buttonTitleRes(button: DriverAlarm.Button): Int = when (button) {
        is DriverAlarm.Button.Answer -> when (button.status) {
            "on_location" -> R.string.driver_confirm_onsite
            else -> R.string.driver_step_on_the_way
        }
        is DriverAlarm.Button.Open -> when (button.sheet) {
            RideSheet.NoShow -> R.string.driver_alarm_noshow
            RideSheet.Late -> R.string.driver_late_title
            RideSheet.Collect -> R.string.driver_step_pax_dropoff
        }
    }

    private fun withButtons(
        builder: NotificationCompat.Builder,
        context: Context,
        alarm: AlarmExtras,
    ) = builder.apply {
        // Actions appear in the order of alarm.buttons; icon 0 means no action icon.
        alarm.buttons.forEach { button ->
            addAction(0, buttonTitle(context, button), buttonIntent(context, alarm, button))
        }
    }

    /**
     * For phases other than Departure and OnLocation, a blank slot makes the route itself the
     * title.
     */
    fun title(context: Context, alarm: AlarmExtras): String =
        when (alarm.phase) {
            Phase.Departure -> context.getString(R.string.driver_alarm_title, alarm.slot)
            Phase.OnLocation -> context.getString(R.string.driver_checkpoint_onsite_title, alarm.slot)
            else -> if (alarm.slot.isBlank()) {
                alarm.route
            } else {
                context.getString(R.string.driver_ride_notification_title, alarm.slot)
            }
        }

    /**
     * For other phases the route is repeated in the body only when the slot filled the title. With
     * slot "", route "X" and pax "2", the body is just the pax line; with slot "08:00" it is "X ·
     * " followed by that line. Blank parts are dropped, so the body can be empty.
     */
    fun body(context: Context, alarm: AlarmExtras): String =
        when (alarm.phase) {
            Phase.Departure -> context.getString(R.string.driver_alarm_body, alarm.route, alarm.pax)
            Phase.OnLocation -> context.getString(R.string.driver_checkpoint_onsite_body, alarm.route, alarm.pax)
            else -> listOf(
                alarm.route.takeIf { alarm.slot.isNotBlank() }.orEmpty(),
                alarm.pax.takeIf(String::isNotBlank)
                    ?.let { context.getString(R.string.driver_alarm_pax, it) }.orEmpty(),
            ).filter(String::isNotBlank).joinToString(" · ")
        }

    /**
     * The channel is created before its id is returned, so the builder never points at a channel
     * that does not exist yet. Every presentation other than FullScreen goes to the quiet
     * checkpoint channel.
     */
    private fun channelFor(context: Context, presentation: Presentation): String =
        if (presentation == Presentation.FullScreen) {
            DriverNotifications.ensureAlarmChannel(context)
            DriverNotifications.ALARM_CHANNEL_ID
        } else {
            DriverNotifications.ensureQuietCheckpointChannel(context)
            DriverNotifications.QUIET_CHECKPOINT_CHANNEL_ID
        }

    fun show(context: Context, data: Map<String, String>) {
        // A payload that AlarmExtras.from cannot read is dropped without any notification.
        val alarm = AlarmExtras.from(data) ?: return
        val presentation = DriverAlarm.presentationFor(alarm.phase, alarm.silent)
        // A non-alarming card alerts only on its first post; later updates with the same tag and
        // id replace it silently.
        val alarming = presentation == Presentation.FullScreen
        val builder = NotificationCompat.Builder(context, channelFor(context, presentation))
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle(title(context, alarm))
            .setContentText(body(context, alarm))
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    // The guest line is left out of Plain notifications.
                    listOf(body(context, alarm), alarm.guest.takeIf { presentation != Presentation.Plain }.orEmpty())
                        .filter(String::isNotBlank).joinToString("\n"),
                ),
            )
            .setPriority(if (alarming) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (alarming) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(!alarming)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, alarm))
        // Buttons must be added before notify builds the notification.
        withButtons(builder, context, alarm)
        // Only when the system allows a full-screen intent.
        if (alarming && canUseFullScreen(context)) {
            // Without the system's permission, the card is still posted on the alarm channel, only
            // without the full-screen launch.
            builder.setFullScreenIntent(fullScreenIntent(context, alarm), true)
        }
        // The same tag and id replace any earlier card for this ride.
        notify(context, alarm.serviceId, DriverAlarm.notificationId(alarm.serviceId), builder)
    }

    /** "Not sent" notice that keeps the alarm's buttons. */
    fun showNotSent(context: Context, alarm: AlarmExtras) {
        // Uses the same channel choice as show, so the notice replaces the original card in place.
        // It drops the big text and the full-screen intent but keeps the buttons for a retry.
        val presentation = DriverAlarm.presentationFor(alarm.phase, alarm.silent)
        val alarming = presentation == Presentation.FullScreen
        val builder = NotificationCompat.Builder(context, channelFor(context, presentation))
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle(context.getString(R.string.driver_alarm_not_sent))
            .setContentText(title(context, alarm))
            .setPriority(if (alarming) NotificationCompat.PRIORITY_MAX else NotificationCompat.PRIORITY_DEFAULT)
            .setCategory(if (alarming) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, alarm))
        withButtons(builder, context, alarm)
        notify(context, alarm.serviceId, DriverAlarm.notificationId(alarm.serviceId), builder)
    }

    private fun notify(context: Context, serviceId: String, id: Int, builder: NotificationCompat.Builder) {
        // From API 33, posting needs the runtime notification permission; without it every post is
        // skipped silently. Earlier versions skip this check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // Tagged by service id.
        NotificationManagerCompat.from(context).notify(serviceId, id, builder.build())
    }

    /**
     * The tag and id match those used by notify, so this removes whichever card is showing for the
     * service.
     */
    fun cancel(context: Context, serviceId: String) {
        NotificationManagerCompat.from(context)
            .cancel(serviceId, DriverAlarm.notificationId(serviceId))
    }

    /** A refusal from the server: show its message and open the app on tap. */
    fun showRefused(context: Context, alarm: AlarmExtras, message: String) {
        // Posted at a fixed high priority with no buttons, so the refused answer cannot be retried
        // from the card. A blank server message falls back to the generic "not sent" title.
        val builder = NotificationCompat.Builder(
            context,
            channelFor(context, DriverAlarm.presentationFor(alarm.phase, alarm.silent)),
        )
            .setSmallIcon(R.drawable.ic_stat_ride)
            .setContentTitle(message.ifBlank { context.getString(R.string.driver_alarm_not_sent) })
            .setContentText(title(context, alarm))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setAutoCancel(true)
            .setContentIntent(openIntent(context, alarm))
        notify(context, alarm.serviceId, DriverAlarm.notificationId(alarm.serviceId), builder)
    }

    /** Sends the driver's answer to an alarm and reports the outcome. */
    suspend fun answer(
        context: Context,
        alarm: AlarmExtras,
        status: String,
    ): DriverAlarm.AnswerOutcome {
        // This may run in a fresh process — make the graph exist.
        AppGraph.init(context.applicationContext)
        // Any failure of the call is kept as a value for answerOutcome, while coroutine
        // cancellation is rethrown so it is not reported as a failed answer.
        val thrown: Exception? = try {
            AppGraph.api.answerAlarm(alarm.serviceId, status)
            null
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            e
        }
        // Mapping the caught exception, or null on success, to Sent, Refused or Failed is left to
        // DriverAlarm.
        val outcome = DriverAlarm.answerOutcome(thrown)
        when (outcome) {
            DriverAlarm.AnswerOutcome.Sent -> {
                // Accepted: drop the notification and reload.
                cancel(context, alarm.serviceId)
                // tryEmit does not suspend, so the reload request is handed off without waiting
                // for any collector.
                DriverPushEvents.reloads.tryEmit(Unit)
            }
            is DriverAlarm.AnswerOutcome.Refused -> {
                // Refused: reload so the app shows the server's state.
                DriverPushEvents.reloads.tryEmit(Unit)
            }
            // The notification stays so the driver can try again.
            DriverAlarm.AnswerOutcome.Failed -> Unit
        }
        // The outcome is returned so the caller can choose what to show next.
        return outcome
    }
}
