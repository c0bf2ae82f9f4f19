package it.selvitro.driver.logic

import it.selvitro.driver.data.DriverApiException
import it.selvitro.driver.shell.RideSheet
import java.time.Duration
import java.time.Instant

/**
 * Pure decisions behind the driver alarm and checkpoint notifications:
 * which phase a push belongs to, which buttons and presentation it gets,
 * how an answer's outcome is classified and what to reopen on tap.
 */
object DriverAlarm {

    // region The gate
    // Features this build announces to the backend.
    val CAPABILITIES = listOf("alarm_v1", "checkpoints_v1")
    // endregion

    // region Push categories
    // `DRIVER_ALARM`: the pre-departure alarm.
    const val CATEGORY = "DRIVER_ALARM"

    // `DRIVER_ALARM_ONSITE`: the alarm for a ride already "on location".
    const val CATEGORY_ONSITE = "DRIVER_ALARM_ONSITE"

    // `DRIVER_ONSITE`: the on-location checkpoint.
    const val CATEGORY_CHECKPOINT_ONSITE = "DRIVER_ONSITE"
    // endregion

    // region Extra + kinds
    const val EXTRA_SERVICE_ID = "serviceId"
    const val EXTRA_PICKUP_AT = "pickupAt"
    const val EXTRA_DATE = "date"
    const val EXTRA_SHEET = "sheet"
    const val KIND_ALARM = "alarm"
    // endregion

    // region Channel
    const val CHANNEL_ID = "bk_driver_alarm"
    // endregion

    // region Buttons
    // A notification action: either an immediate status answer or opening a ride sheet.
    sealed interface Button {
        // Tapping sends this status.
        data class Answer(val status: String) : Button

        // Tapping opens the given ride sheet.
        data class Open(val sheet: RideSheet) : Button
    }
    // endregion

    // region Presentation
    // Channel for the quieter checkpoint notifications.
    const val QUIET_CHANNEL_ID = "bk_driver_checkpoint"

    enum class Presentation { FullScreen, QuietWithButtons, Plain }
    // endregion

    // "1" or "true" marks a silent push.
    fun isSilent(raw: String?): Boolean = raw == "1" || raw == "true"

    // Without the notification permission or the alarm channel, no capability is announced.
    fun capabilitiesFor(
        notificationsEnabled: Boolean,
        alarmChannelEnabled: Boolean,
    ): List<String> =
        if (notificationsEnabled && alarmChannelEnabled) CAPABILITIES else emptyList()

    // The phase from the push category; without a category, from the phase field
    // (missing means Departure). Null for an unknown category or phase.
    fun phaseOf(category: String?, phase: String?): CheckpointLogic.Phase? = when (category) {
        CATEGORY_CHECKPOINT_ONSITE -> CheckpointLogic.Phase.OnLocation
        CATEGORY_ONSITE -> CheckpointLogic.Phase.OnLocation
        CATEGORY -> CheckpointLogic.Phase.Departure
        // Without a category the phase field decides: missing or Departure gives Departure,
        // OnLocation stays, and any other known phase gives null.
        null -> when (CheckpointLogic.Phase.of(phase)) {
            null, CheckpointLogic.Phase.Departure -> CheckpointLogic.Phase.Departure
            CheckpointLogic.Phase.OnLocation -> CheckpointLogic.Phase.OnLocation
            else -> null
        }
        else -> null
    }

    // The buttons for the given phase; none for the later phases.
    fun buttonsFor(phase: CheckpointLogic.Phase?): List<Button> = when (phase) {
        // Both phases get the same pair: the phase's own status answer first, then opening the
        // Late sheet.
        CheckpointLogic.Phase.Departure -> listOf(
            Button.Answer(CheckpointLogic.status(CheckpointLogic.Phase.Departure)),
            Button.Open(RideSheet.Late),
        )
        CheckpointLogic.Phase.OnLocation -> listOf(
            Button.Answer(CheckpointLogic.status(CheckpointLogic.Phase.OnLocation)),
            Button.Open(RideSheet.Late),
        )
        else -> emptyList()
    }

    /**
     * Only a non-silent Departure push goes full screen; a silent one and every OnLocation push
     * stay quiet with buttons, and anything else is plain.
     */
    fun presentationFor(phase: CheckpointLogic.Phase?, silent: Boolean): Presentation = when (phase) {
        CheckpointLogic.Phase.Departure -> if (silent) Presentation.QuietWithButtons else Presentation.FullScreen
        CheckpointLogic.Phase.OnLocation -> Presentation.QuietWithButtons
        else -> Presentation.Plain
    }

    /**
     * A blank value counts as no balance, same as null.
     */
    fun hasBalance(balanceDue: String?): Boolean = !balanceDue.isNullOrBlank()

    // region Answering
    // Accepts the status only if it is one of the phase's answer buttons.
    fun answerStatus(status: String?, phase: CheckpointLogic.Phase?): String? =
        status?.takeIf { s -> buttonsFor(phase).any { it is Button.Answer && it.status == s } }

    /**
     * Exact, case-sensitive match on the enum name; an unknown name gives null.
     */
    fun sheetFrom(value: String?): RideSheet? =
        value?.let { name -> RideSheet.entries.firstOrNull { it.name == name } }
    // endregion

    // region Minutes to the service
    // Whole minutes until pickup, rounded up and never negative; null when the
    // pickup time is missing or unparsable.
    fun minutesTo(pickupAt: String?, now: Instant): Int? {
        val at = parsePickup(pickupAt) ?: return null
        // Example: a pickup 90 seconds ahead is 1.5 minutes, rounded up to 2; a pickup already
        // past gives 0, never a negative count.
        return kotlin.math.max(0, kotlin.math.ceil(Duration.between(now, at).toMillis() / 60_000.0).toInt())
    }

    /**
     * Any parse failure gives null instead of throwing.
     */
    fun parsePickup(value: String?): Instant? = value?.let { runCatching { Instant.parse(it) }.getOrNull() }
    // endregion

    // region Answer outcome
    // Result of sending an answer: sent, refused by the server (with its message)
    // or failed for any other reason.
    sealed interface AnswerOutcome {
        data object Sent : AnswerOutcome
        data class Refused(val message: String) : AnswerOutcome
        data object Failed : AnswerOutcome
    }

    // Server responses treated as a definitive refusal: 403, 409 and 422.
    fun isRefusal(httpStatus: Int?): Boolean = httpStatus == 403 || httpStatus == 409 || httpStatus == 422

    fun answerOutcome(error: Throwable?): AnswerOutcome = when {
        error == null -> AnswerOutcome.Sent
        // Only a server error with a refusal code is Refused, and a missing message becomes empty;
        // other codes such as 500 and every other exception are Failed.
        error is DriverApiException.Server && isRefusal(error.responseCode) ->
            AnswerOutcome.Refused(error.message.orEmpty())
        else -> AnswerOutcome.Failed
    }
    // endregion

    // region What to reopen and where
    // The ride to reopen on tap: the day comes from the pickup time if parsable,
    // otherwise from the given date if it has the yyyy-MM-dd form, otherwise none.
    data class PendingRide(val serviceId: String, val day: String?, val sheet: RideSheet?)

    /**
     * Checks the shape only, not that the month or day exists; matches needs the whole string to
     * fit.
     */
    private val DAY = Regex("\\d{4}-\\d{2}-\\d{2}")

    fun pendingFrom(serviceId: String?, pickupAt: String?, date: String?, sheet: RideSheet?): PendingRide? {
        /**
         * A missing or blank service id gives no ride to reopen.
         */
        if (serviceId.isNullOrBlank()) return null
        /**
         * A parsable pickup time wins over the date; an unparsable one falls back to the date.
         */
        val day = pickupAt?.let(::parsePickup)?.let { DayPlan.dayKey(0, it) }
            ?: date?.takeIf { it.matches(DAY) }
        return PendingRide(serviceId, day, sheet)
    }
    // endregion

    // region Notification id
    // Stable per service id: the low 16 bits of its hash inside the fixed 0x4A1A0000 range,
    // so a new notification for the same service replaces the previous one.
    fun notificationId(serviceId: String): Int = (serviceId.hashCode() and 0x0000FFFF) or 0x4A1A0000
    // endregion

    // region Prompt gating (SDK 34+)
    // From Android 14 the full-screen intent needs a special permission; true when
    // it is missing and the user should be prompted.
    fun needsFullScreenPrompt(sdkInt: Int, canUseFullScreenIntent: Boolean): Boolean =
        sdkInt >= 34 && !canUseFullScreenIntent
    // endregion
}
