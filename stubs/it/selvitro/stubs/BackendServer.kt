package it.selvitro.stubs

// LOCAL REPLACEMENT of the company backend (driver API + update check), for tests and the start
// command only: a small in-memory HTTP server on 127.0.0.1, seeded from stubs/backend-seed.json
// (rides dated relative to the day it starts). It speaks the JSON of the app's own core.model and
// DriverApi classes, checks the bearer issued by login and really changes its state on each call.
// Flight and train answers are computed from the seeded schedule and the time of the call.

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import it.selvitro.core.model.ChatMessage
import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.core.model.ChatThread
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.RideCheckpoint
import it.selvitro.core.model.RideLive
import it.selvitro.core.model.RideLiveDone
import it.selvitro.core.model.RideLiveStep
import it.selvitro.core.model.ServiceCard
import it.selvitro.core.model.ServicesResponse
import it.selvitro.core.model.bkJson
import it.selvitro.driver.BuildConfig
import it.selvitro.driver.data.CloseResponse
import it.selvitro.driver.data.DriverApi
import it.selvitro.driver.update.UpdateCheck
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.util.UUID
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.min
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class BackendServer private constructor(seed: JsonObject) {

    /** A place on a flight or train path. */
    @Serializable
    data class Place(val name: String, val lat: Double, val lng: Double)

    /** A seeded flight or train, timed from its ride's pickup. */
    @Serializable
    data class Vehicle(
        val number: String,
        val carrier: String? = null,
        val durationMinutes: Long,
        val arriveMinutesBeforePickup: Long = 0,
        val delayMinutes: Int = 0,
        val terminal: String? = null,
        val gate: String? = null,
        val origin: Place? = null,
        val destination: Place? = null,
        val stations: List<Place> = emptyList(),
    ) {
        val path: List<Place> get() = stations.ifEmpty { listOfNotNull(origin, destination) }
    }

    data class Position(val lat: Double, val lng: Double, val heading: Double?, val at: Instant)
    data class Closing(val outcome: String, val method: String?, val note: String?, val amount: Double?, val at: Instant)

    /** What GET app-version answers; equal to the app's BuildConfig.VERSION_CODE means "no update". */
    var versionCode: Int = BuildConfig.VERSION_CODE
    var versionName: String = BuildConfig.VERSION_NAME

    private lateinit var http: HttpServer
    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    private val startAt: Instant = Instant.now()
    private val startDay: LocalDate = startAt.atZone(ROME).toLocalDate()
    private val driver = seed.getValue("driver").jsonObject
    private val rideMap = LinkedHashMap<String, ServiceCard>()
    private val durations = HashMap<String, Long>()
    private val vehicles = HashMap<String, Vehicle>()
    private val sessionSet = LinkedHashSet<String>()
    private val tokenMap = LinkedHashMap<String, List<String>>()
    private val positionList = ArrayList<Position>()
    private val closingMap = LinkedHashMap<String, Closing>()
    private val threadMap = LinkedHashMap<String, ChatThread>()
    private val messageMap = HashMap<String, MutableList<ChatMessage>>()
    private val reviews: List<DriverApi.DriverReview>
    private var seq = 100

    init {
        for (r in seed.getValue("rides").jsonArray) {
            val o = r.jsonObject
            val id = o.str("id")!!
            val start = at(o.getValue("day").jsonPrimitive.int, o.str("time")!!)
            val date = start.atZone(ROME).toLocalDate()
            val v = (o["flight"] ?: o["train"])?.let { bkJson.decodeFromJsonElement<Vehicle>(it) }
            val card = JsonObject(o + mapOf(
                "date" to JsonPrimitive(date.toString()),
                "slotTime" to JsonPrimitive(HHMM.format(start.atZone(ROME))),
                "scheduledStart" to JsonPrimitive(start.toEpochMilli()),
            ))
            var c = bkJson.decodeFromJsonElement<ServiceCard>(card)
            // The seed writes the done checkpoints as HH:mm of the ride's day.
            c = c.copy(checkpointDone = c.checkpointDone?.map { it.copy(at = date.atTime(LocalTime.parse(it.at)).atZone(ROME).toInstant().toString()) })
            if (v != null && "flight" in o) c = c.copy(flightNumber = v.number)
            if (v != null && "train" in o) c = c.copy(trainNumber = v.number, trainCarrier = v.carrier)
            v?.let { vehicles[id] = it }
            durations[id] = o["durationMinutes"]?.jsonPrimitive?.intOrNull?.toLong() ?: 60
            rideMap[id] = c
        }
        for (t in seed["chat"]?.jsonArray.orEmpty()) {
            val o = t.jsonObject
            val id = o.str("id")!!
            threadMap[id] = bkJson.decodeFromJsonElement<ChatThread>(JsonObject(o - "messages"))
            messageMap[id] = o.getValue("messages").jsonArray.map { m ->
                val mo = m.jsonObject
                val sent = startAt.minusSeconds(60L * (mo["minutesAgo"]?.jsonPrimitive?.int ?: 0))
                bkJson.decodeFromJsonElement<ChatMessage>(JsonObject(mo + ("sentAt" to JsonPrimitive(sent.toString()))))
            }.toMutableList()
        }
        reviews = seed["reviews"]?.jsonArray.orEmpty().map { r ->
            val o = r.jsonObject
            fun daysAgo(key: String) = o[key]?.jsonPrimitive?.int?.let { JsonPrimitive(startAt.minus(Duration.ofDays(it.toLong())).toString()) }
            val extra = listOfNotNull(daysAgo("daysAgo")?.let { "createdAt" to it }, daysAgo("repliedDaysAgo")?.let { "replyAt" to it })
            bkJson.decodeFromJsonElement<DriverApi.DriverReview>(JsonObject(o + extra))
        }
    }

    // region Access for tests

    /** Tokens issued by login and still valid. */
    val tokens: Set<String> @Synchronized get() = sessionSet.toSet()
    /** Push tokens with their capabilities. */
    val pushTokens: Map<String, List<String>> @Synchronized get() = tokenMap.toMap()
    val positions: List<Position> @Synchronized get() = positionList.toList()
    /** Every ride as GET services answers it. */
    val rides: List<ServiceCard> @Synchronized get() = rideMap.values.map(::view)
    @Synchronized fun ride(id: String): ServiceCard? = rideMap[id]?.let(::view)
    @Synchronized fun closing(id: String): Closing? = closingMap[id]
    @Synchronized fun messages(threadId: String): List<ChatMessage> = messageMap[threadId].orEmpty().toList()
    /** Changes ride [id] as the office would behind the driver's back (a test sets up its case). */
    @Synchronized fun change(id: String, edit: (ServiceCard) -> ServiceCard) { rideMap[id] = edit(rideMap.getValue(id)) }

    fun stop() = http.stop(0)

    // endregion

    private fun JsonObject.str(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull

    /** Day offset + "HH:mm" on the Rome clock, or "+N" minutes after the start (rounded up to 5). */
    private fun at(day: Int, time: String): Instant =
        if (time.startsWith("+")) {
            val s = startAt.epochSecond + time.drop(1).toLong() * 60
            Instant.ofEpochSecond((s + 299) / 300 * 300).plus(Duration.ofDays(day.toLong()))
        } else {
            startDay.plusDays(day.toLong()).atTime(LocalTime.parse(time)).atZone(ROME).toInstant()
        }

    private fun isClosed(c: ServiceCard) = c.status in CLOSED || c.corsaStatus == "pax_dropoff"

    // region Computed parts of a ride: next checkpoint, live steps, transport status

    private fun view(c: ServiceCard): ServiceCard {
        val idx = STEPS.indexOf(c.corsaStatus)
        val start = Instant.ofEpochMilli(c.scheduledStart!!)
        val next = PHASES.getOrNull(idx + 1)?.takeIf { !isClosed(c) }
        val checkpoint = next?.let { phase ->
            // Stand-in schedule: leave 40' before, on site 5' before, onboard at pickup, drop-off after the ride.
            val due = when (phase) {
                "departure" -> start.minusSeconds(40 * 60)
                "on_location" -> start.minusSeconds(5 * 60)
                "onboard" -> start
                else -> start.plusSeconds(60 * durations.getValue(c.id))
            }
            RideCheckpoint(phase, due.toString(), alertAt = due.plusSeconds(10 * 60).toString())
        }
        val live = RideLive(PHASES.mapIndexed { i, p -> RideLiveStep(p, i <= idx, c.checkpointDone?.firstOrNull { it.phase == p }?.at) })
        val v = vehicles[c.id]
        val t = v?.let { transport(it, c) }
        return c.copy(
            checkpoint = checkpoint,
            live = live,
            flightStatus = if (v != null && c.flightNumber != null) t!!.status else c.flightStatus,
            flightDelayMinutes = if (v != null && c.flightNumber != null) v.delayMinutes else c.flightDelayMinutes,
            trainStatus = if (v != null && c.trainNumber != null) t!!.status else c.trainStatus,
            trainDelayMinutes = if (v != null && c.trainNumber != null) v.delayMinutes else c.trainDelayMinutes,
        )
    }

    private class Transport(val status: String, val progress: Double, val scheduledArrival: Instant, val estimatedArrival: Instant)

    private fun transport(v: Vehicle, c: ServiceCard): Transport {
        val arrival = Instant.ofEpochMilli(c.scheduledStart!!).minusSeconds(60 * v.arriveMinutesBeforePickup)
        val departure = arrival.minusSeconds(60 * v.durationMinutes).plusSeconds(60L * v.delayMinutes)
        val progress = Duration.between(departure, Instant.now()).seconds / (60.0 * v.durationMinutes)
        val status = when {
            progress < 0 -> "scheduled"
            progress < 1 -> "active"
            c.flightNumber != null -> "landed"
            else -> "arrived"
        }
        return Transport(status, progress.coerceIn(0.0, 1.0), arrival, arrival.plusSeconds(60L * v.delayMinutes))
    }

    /** The ride of that day carrying that flight / train number. */
    private fun vehicleRide(number: String?, date: String?, train: Boolean): ServiceCard? = rideMap.values.firstOrNull {
        (if (train) it.trainNumber else it.flightNumber) == number && it.date == date && it.id in vehicles
    }

    // endregion

    // region HTTP

    private class Answer(val code: Int, val body: JsonElement)

    private inline fun <reified T> ok(value: T) = Answer(200, bkJson.encodeToJsonElement(value))
    private fun error(code: Int, error: String) = Answer(code, buildJsonObject { put("error", error) })
    private val notFound get() = error(404, "not_found")

    private fun handle(ex: HttpExchange) {
        val answer = try {
            val query = ex.requestURI.rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
                val (k, v) = (it.split("=", limit = 2) + "")
                URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
            }
            val text = ex.requestBody.readBytes().decodeToString()
            val body = text.takeIf { it.isNotBlank() }?.let { bkJson.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
            synchronized(this) {
                route(ex.requestMethod, ex.requestURI.path, query, body, ex.requestHeaders.getFirst("Authorization"))
            }
        } catch (e: Exception) {
            error(400, "bad_request")
        }
        val bytes = answer.body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(answer.code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, q: Map<String, String>, body: JsonObject, auth: String?): Answer {
        if (method == "POST" && path == "/api/driver-me/login") return login(body)
        if (auth?.removePrefix("Bearer ") !in sessionSet) return error(401, "unauthorized")
        Regex("/api/driver-me/services/([^/]+)/(status|late|close|no-show)").matchEntire(path)?.let { m ->
            val c = rideMap[m.groupValues[1]] ?: return notFound
            return when (m.groupValues[2]) {
                "status" -> setStatus(c, body.str("status"), body["fromAlarm"]?.jsonPrimitive?.contentOrNull == "true")
                "late" -> late(c, body["minutes"]?.jsonPrimitive?.intOrNull)
                "close" -> close(c, body.str("outcome") ?: "", body.str("method"), body.str("note"))
                else -> noShow(c)
            }
        }
        Regex("/api/driver-me/chat/([^/]+)").matchEntire(path)?.let { m ->
            val id = m.groupValues[1]
            val thread = threadMap[id] ?: return notFound
            threadMap[id] = thread.copy(unread = 0)
            return ok(ChatMessagesResponse(messageMap[id].orEmpty(), thread.closed))
        }
        return when ("$method $path") {
            "GET /api/driver-me/services" -> ok(ServicesResponse(rideMap.values.filter { it.date == q["date"] }.sortedBy { it.scheduledStart }.map(::view)))
            "GET /api/driver-me/chat" -> ok(ChatThreadsResponse(threadList()))
            "POST /api/driver-me/chat" -> chatSend(bkJson.decodeFromJsonElement<ChatSendBody>(body))
            "POST /api/driver-me/position" -> {
                positionList += Position(body.num("lat")!!, body.num("lng")!!, body.num("heading"), Instant.now())
                ok(OkResponse(true))
            }
            "POST /api/driver-me/push-token" -> {
                tokenMap[body.str("token")!!] = body["capabilities"]?.jsonArray.orEmpty().map { it.jsonPrimitive.content }
                ok(OkResponse(true))
            }
            "DELETE /api/driver-me/push-token" -> {
                tokenMap.remove(body.str("token"))
                ok(OkResponse(true))
            }
            "GET /api/driver-me/reviews" -> ok(DriverApi.ReviewsResponse(reviews))
            "GET /api/driver-me/app-version" -> ok(UpdateCheck.AppVersion(versionCode, versionName, "$baseUrl/apk/selvitro-driver-$versionName.apk"))
            "GET /api/flights/status" -> transportStatus(q)
            "GET /api/flights/position" -> {
                val c = vehicleRide(q["flight"], q["date"], train = false) ?: return notFound
                ok(DriverApi.FlightPositionResponse(flightPosition(vehicles.getValue(c.id), c)))
            }
            "GET /api/trains/position" -> {
                val c = vehicleRide(q["flight"], q["date"], train = true) ?: return notFound
                ok(DriverApi.TrainPositionResponse(trainPosition(vehicles.getValue(c.id), c)))
            }
            else -> notFound
        }
    }

    private fun JsonObject.num(key: String): Double? = this[key]?.jsonPrimitive?.contentOrNull?.toDoubleOrNull()

    // endregion

    // region Driver calls

    private fun digits(s: String?) = s.orEmpty().filter(Char::isDigit).takeLast(10)

    private fun login(body: JsonObject): Answer {
        if (digits(body.str("phone")) != digits(driver.str("phone")) || body.str("pin") != driver.str("pin")) {
            return error(401, "invalid_credentials")
        }
        val token = UUID.randomUUID().toString()
        sessionSet += token
        return Answer(200, buildJsonObject {
            put("token", token)
            put("driver", buildJsonObject {
                put("id", driver.str("id"))
                put("name", driver.str("name"))
                put("operatorName", driver.str("operatorName"))
            })
        })
    }

    private fun setStatus(c: ServiceCard, status: String?, fromAlarm: Boolean): Answer {
        if (isClosed(c)) return error(409, "ride_closed")
        val to = STEPS.indexOf(status)
        if (to < 0) return error(422, "invalid_status")
        val from = STEPS.indexOf(c.corsaStatus)
        // An alarm answer for a step already passed is refused.
        if (fromAlarm && to < from) return error(409, "already_on_location")
        rideMap[c.id] = c.withStep(to)
        return ok(OkResponse(true))
    }

    /** The ride at step [to]: later checkpoints dropped, the newly reached ones stamped now. */
    private fun ServiceCard.withStep(to: Int): ServiceCard {
        val kept = checkpointDone.orEmpty().filter { PHASES.indexOf(it.phase) <= to }
        val added = PHASES.take(to + 1).filter { p -> kept.none { it.phase == p } }.map { RideLiveDone(it, Instant.now().toString()) }
        return copy(corsaStatus = STEPS[to], checkpointDone = kept + added)
    }

    private fun late(c: ServiceCard, minutes: Int?): Answer {
        if (minutes == null || minutes !in 5..120) return error(422, "invalid_minutes")
        if (isClosed(c)) return error(409, "ride_closed")
        if (STEPS.indexOf(c.corsaStatus) >= 1) return error(409, "already_on_location")
        rideMap[c.id] = c.copy(driverLateMinutes = minutes, driverLateAt = Instant.now().toString())
        return ok(DriverApi.LateResponse(ok = true, lateMinutes = minutes))
    }

    private fun close(c: ServiceCard, outcome: String, method: String?, note: String?): Answer {
        if (c.status in CLOSED && c.status != "completed") return error(409, "ride_closed")
        val collected = outcome == "collected"
        if (c.status == "completed" && c.corsaStatus == "pax_dropoff" && (!collected || c.balanceStatus in PAID)) {
            return ok(CloseResponse(ok = true, unchanged = true, collected = c.balanceStatus in PAID))
        }
        val amount = c.balanceAmount?.takeIf { collected && c.balanceStatus !in PAID }
        closingMap[c.id] = Closing(outcome, method, note, amount, Instant.now())
        rideMap[c.id] = c.withStep(STEPS.lastIndex).copy(
            status = "completed",
            balanceStatus = if (collected) "collected" else c.balanceStatus,
        )
        return ok(CloseResponse(ok = true, unchanged = false, collected = collected))
    }

    private fun noShow(c: ServiceCard): Answer {
        if (isClosed(c)) return error(409, "ride_closed")
        rideMap[c.id] = c.copy(status = "no_show")
        return ok(OkResponse(true))
    }

    // endregion

    // region Chat

    private fun threadList(): List<ChatThread> = threadMap.values.map { t ->
        val last = messageMap[t.id]?.lastOrNull()
        t.copy(lastMessage = last?.text, lastAt = last?.sentAt)
    }.sortedByDescending { it.lastAt }

    private fun chatSend(body: ChatSendBody): Answer {
        val id = body.bookingId
        val thread = threadMap[id] ?: rideMap[id]?.let { r ->
            ChatThread(id, title = r.refCode, guestName = r.guestName, route = "${r.fromLabel} → ${r.toLabel}")
        } ?: return notFound
        if (thread.closed) return error(409, "ride_closed")
        threadMap[id] = thread
        val message = ChatMessage("m${seq++}", body.text, fromDriver = true, author = driver.str("name"), sentAt = Instant.now().toString())
        messageMap.getOrPut(id) { mutableListOf() } += message
        return ok(ChatSendResponse(ok = true))
    }

    // endregion

    // region Flights and trains

    private fun transportStatus(q: Map<String, String>): Answer {
        val train = q["type"] == "train"
        val c = vehicleRide(q["flight"], q["date"], train) ?: return notFound
        val v = vehicles.getValue(c.id)
        val t = transport(v, c)
        return if (train) {
            ok(DriverApi.TrainStatusResponse(
                status = t.status, delayMinutes = v.delayMinutes,
                estimatedArrival = t.estimatedArrival.toString(), scheduledArrival = t.scheduledArrival.toString(),
                origin = v.path.first().name, destination = v.path.last().name, checkedAt = Instant.now().toString(),
            ))
        } else {
            ok(DriverApi.FlightStatusResponse(
                status = t.status, delayMinutes = v.delayMinutes,
                estimatedArrival = t.estimatedArrival.toString(), scheduledArrival = t.scheduledArrival.toString(),
                originIata = v.origin?.name, terminal = v.terminal, gate = v.gate, checkedAt = Instant.now().toString(),
            ))
        }
    }

    /** Where along the path [progress] (0..1) puts the vehicle, and the last place passed. */
    private fun along(path: List<Place>, progress: Double): Triple<Double, Double, Place> {
        val x = progress * (path.size - 1)
        val i = min(floor(x).toInt(), path.size - 2)
        val f = x - i
        val a = path[i]
        val b = path[i + 1]
        return Triple(a.lat + (b.lat - a.lat) * f, a.lng + (b.lng - a.lng) * f, if (f >= 1.0) b else a)
    }

    private fun flightPosition(v: Vehicle, c: ServiceCard): DriverApi.FlightPosition? {
        val t = transport(v, c)
        if (t.status == "scheduled") return null
        val (lat, lng) = along(v.path, t.progress)
        val o = v.path.first()
        val d = v.path.last()
        val heading = Math.toDegrees(atan2((d.lng - o.lng) * cos(Math.toRadians(o.lat)), d.lat - o.lat))
        return DriverApi.FlightPosition(
            lat = lat, lng = lng, headingDeg = (heading + 360) % 360,
            altitudeFt = if (t.status == "active") 36_000.0 else 0.0,
            source = "estimated", updatedAt = Instant.now().toString(),
            originIata = o.name, destinationIata = d.name, progressPct = t.progress * 100,
        )
    }

    private fun trainPosition(v: Vehicle, c: ServiceCard): DriverApi.TrainPosition? {
        val t = transport(v, c)
        if (t.status == "scheduled") return null
        val (lat, lng, station) = along(v.path, t.progress)
        return DriverApi.TrainPosition(lat, lng, station.name, source = "estimated", updatedAt = Instant.now().toString(), delayMinutes = v.delayMinutes)
    }

    // endregion

    companion object {
        private val ROME: ZoneId = ZoneId.of("Europe/Rome")
        private val HHMM = java.time.format.DateTimeFormatter.ofPattern("HH:mm")
        private val STEPS = listOf("on_the_way", "on_location", "pax_onboard", "pax_dropoff")
        private val PHASES = listOf("departure", "on_location", "onboard", "dropoff")
        private val CLOSED = setOf("cancelled", "refunded", "no_show", "completed")
        private val PAID = setOf("collected", "paid")

        /** Starts the server on 127.0.0.1 and a free port, seeded from [seedPath]. */
        fun start(seedPath: String = "stubs/backend-seed.json", port: Int = 0): BackendServer {
            val server = BackendServer(bkJson.parseToJsonElement(File(seedPath).readText()).jsonObject)
            server.http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
                createContext("/") { server.handle(it) }
                start()
            }
            return server
        }
    }
}
