package it.selvitro.driver.logic

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Debug probe that builds synthetic alarm payloads for checkpoint phases.
 * Probe services are recognised by the [ID_PREFIX] on their service id.
 */
object DebugAlarmProbe {

    const val ID_PREFIX = "debug-probe-"

    /** Synthetic trip shown in probe notifications. */
    private const val FROM = "Napoli Capodichino"
    private const val TO = "Hotel Santa Caterina, Amalfi"
    private const val GUEST = "Mara Lindqvist"
    private const val PAX = 3

    /** Phases for which a probe alarm can be built. */
    val PHASES: List<CheckpointLogic.Phase> =
        listOf(CheckpointLogic.Phase.Departure, CheckpointLogic.Phase.OnLocation)

    /** Is this a synthetic probe service? */
    fun isProbe(serviceId: String): Boolean = serviceId.startsWith(ID_PREFIX)

    /**
     * Alarm data map for [phase]: departure is scheduled 30 minutes from [now],
     * on-location at [now]. Throws for phases outside [PHASES].
     */
    fun alarmData(phase: CheckpointLogic.Phase, now: Instant): Map<String, String> {
        // require throws IllegalArgumentException for phases outside PHASES.
        require(phase in PHASES) { "Nessuna notifica per la fase ${phase.wire}" }
        val isDepart = phase == CheckpointLogic.Phase.Departure
        // Departure pickup falls 30 minutes ahead, while dueAt is always now.
        val pickupAt = if (isDepart) now.plusSeconds(30 * 60L) else now
        val category = if (isDepart) DriverAlarm.CATEGORY else DriverAlarm.CATEGORY_CHECKPOINT_ONSITE
        // linkedMapOf keeps the keys in insertion order.
        return linkedMapOf(
            "kind" to DriverAlarm.KIND_ALARM,
            "category" to category,
            "phase" to phase.wire,
            "serviceId" to "$ID_PREFIX${phase.wire}",
            "pickupAt" to pickupAt.toString(),
            "dueAt" to now.toString(),
            "date" to dayFormat.format(pickupAt),
            "slot" to slotFormat.format(pickupAt),
            "route" to "$FROM → $TO",
            "pax" to PAX.toString(),
            "guest" to GUEST,
            "balanceDue" to "",
            "ref" to "BK-4821"
        )
    }

    /**
     * date and slot are Rome-local, whereas pickupAt and dueAt use Instant.toString, which is UTC
     * with a trailing Z.
     */
    private val rome: ZoneId = ZoneId.of("Europe/Rome")
    private val slotFormat = DateTimeFormatter.ofPattern("HH:mm").withZone(rome)
    private val dayFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd").withZone(rome)
}
