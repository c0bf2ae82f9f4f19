/*
 * Carries one outing's alarm data between a push payload's string map and an Intent's extras. Both
 * from functions return null when serviceId is missing or blank, and otherwise turn missing text
 * fields into empty strings. writeTo stores every field under the same keys that from(Intent)
 * reads. The phase travels as its wire string.
 */
package it.selvitro.driver.push

import android.content.Intent
import it.selvitro.driver.logic.CheckpointLogic
import it.selvitro.driver.logic.DriverAlarm

/**
 * Dati della prossima uscita per l'allarme, letti dal `data` del push o da un Intent e
 * riscritti negli extra di un Intent.
 */
data class AlarmExtras(
    val serviceId: String,
    val pickupAt: String?,
    val date: String?,
    val slot: String,
    val route: String,
    val pax: String,
    val guest: String,
    val phase: CheckpointLogic.Phase?,
    val balanceDue: String,
    val ref: String,
    val collect: Boolean = balanceDue.isNotBlank(),
    val silent: Boolean = false,
) {
    /** I bottoni della fascia per la fase corrente. */
    val buttons: List<DriverAlarm.Button> get() = DriverAlarm.buttonsFor(phase)

    /**
     * Changes the given intent and returns it, so the call can be chained; the keys must stay in
     * step with from(Intent).
     */
    fun writeTo(intent: Intent): Intent {
        intent.putExtra("serviceId", serviceId)
        intent.putExtra("pickupAt", pickupAt)
        intent.putExtra("date", date)
        intent.putExtra("slot", slot)
        intent.putExtra("route", route)
        intent.putExtra("pax", pax)
        intent.putExtra("guest", guest)
        // Puts the phase's wire string, or null when there is no phase; from(Intent) turns it back
        // into a Phase with Phase.of.
        intent.putExtra("phase", phase?.wire)
        intent.putExtra("balanceDue", balanceDue)
        intent.putExtra("ref", ref)
        // collect is stored explicitly, so the reader uses this value instead of recomputing it
        // from balanceDue.
        intent.putExtra("collect", collect)
        intent.putExtra("silent", silent)
        return intent
    }

    companion object {
        /**
         * Reads a push's data map: collect and silent come from DriverAlarm helpers applied to the
         * raw strings, not from the constructor defaults.
         */
        fun from(data: Map<String, String>): AlarmExtras? {
            // ifBlank maps an empty or all-whitespace id to null, so a payload with serviceId "  "
            // gives no AlarmExtras.
            val sid = data["serviceId"]?.ifBlank { null } ?: return null
            // La fase si ricava da `category` e `phase`.
            return AlarmExtras(
                serviceId = sid,
                pickupAt = data["pickupAt"],
                date = data["date"],
                slot = data["slot"].orEmpty(),
                route = data["route"].orEmpty(),
                pax = data["pax"].orEmpty(),
                guest = data["guest"].orEmpty(),
                phase = DriverAlarm.phaseOf(data["category"], data["phase"]),
                balanceDue = data["balanceDue"].orEmpty(),
                ref = data["ref"].orEmpty(),
                collect = DriverAlarm.hasBalance(data["balanceDue"]),
                silent = DriverAlarm.isSilent(data["silent"]),
            )
        }

        fun from(intent: Intent): AlarmExtras? {
            val sid = intent.getStringExtra("serviceId")?.ifBlank { null } ?: return null
            // Read once so the same value fills balanceDue and the default for collect: balanceDue
            // "12" with no collect extra gives collect true.
            val balance = intent.getStringExtra("balanceDue").orEmpty()
            return AlarmExtras(
                serviceId = sid,
                pickupAt = intent.getStringExtra("pickupAt"),
                date = intent.getStringExtra("date"),
                slot = intent.getStringExtra("slot").orEmpty(),
                route = intent.getStringExtra("route").orEmpty(),
                pax = intent.getStringExtra("pax").orEmpty(),
                guest = intent.getStringExtra("guest").orEmpty(),
                phase = CheckpointLogic.Phase.of(intent.getStringExtra("phase")),
                balanceDue = balance,
                ref = intent.getStringExtra("ref").orEmpty(),
                collect = intent.getBooleanExtra("collect", balance.isNotBlank()),
                silent = intent.getBooleanExtra("silent", false),
            )
        }
    }
}
