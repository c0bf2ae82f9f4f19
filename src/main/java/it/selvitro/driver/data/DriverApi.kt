/*
 * Wraps the driver backend's HTTP endpoints behind suspend functions and maps failures to
 * user-facing Italian copy. Every public call goes through the private generic request helper,
 * which picks a bearer token, builds the URL and JSON body, runs the blocking OkHttp call on the
 * IO dispatcher, and either decodes the reply into the caller's type or throws a
 * DriverApiException. A 401 also logs the session out, but only when the session's own token was
 * used. The nested serializable classes are the request bodies and response shapes, and
 * userMessage turns any thrown error into display text.
 */
package it.selvitro.driver.data

import it.selvitro.core.model.ChatMessagesResponse
import it.selvitro.core.model.ChatSendBody
import it.selvitro.core.model.ChatSendResponse
import it.selvitro.core.model.ChatThreadsResponse
import it.selvitro.core.model.OkResponse
import it.selvitro.core.model.ServicesResponse
import it.selvitro.core.model.bkJson
import it.selvitro.driver.update.UpdateCheck
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Holds the session so each call can read its current token and, on a 401, end it.
 */
class DriverApi(
    private val session: DriverSession,
    private val baseUrl: String = "https://driverapp.example",
) {
    /**
     * One client per DriverApi, reused by every request.
     */
    private val client = OkHttpClient()
    private val jsonMediaType = "application/json".toMediaType()

    /**
     * Inline and reified so each endpoint names its response type and the helper decodes straight
     * into it.
     */
    private suspend inline fun <reified T> request(
        path: String,
        method: String = "GET",
        query: Map<String, String> = emptyMap(),
        body: String? = null,
        bearer: String? = null, // override token instead of the session one
    ): T {
        // Token order: the explicit bearer first, then the session token; with neither,
        // Unauthorized is thrown before any network I/O.
        val token = bearer ?: session.token ?: throw DriverApiException.Unauthorized()
        // OkHttp's execute blocks the thread, so the whole exchange runs on Dispatchers.IO.
        return withContext(Dispatchers.IO) {
            // Paths are given without a leading slash and joined with one; only query values are
            // encoded by addQueryParameter, while ids placed into the path are used as given.
            val url = (baseUrl + "/" + path).toHttpUrl().newBuilder().apply {
                query.forEach { (k, v) -> addQueryParameter(k, v) }
            }.build()

            val reqBuilder = Request.Builder()
                .url(url)
                .header("Authorization", "Bearer $token")
                .header("User-Agent", "DriverApp/1.0 Android")
            // Every POST here passes a body (noShow sends "{}"), because OkHttp rejects POST with
            // a null body; unregisterPushToken's DELETE also carries one.
            if (body != null) {
                reqBuilder.method(method, body.toRequestBody(jsonMediaType))
            } else {
                reqBuilder.method(method, null)
            }

            // use closes the response on every path, including the throws below.
            client.newCall(reqBuilder.build()).execute().use { response ->
                if (response.code == 401) {
                    // token scaduto / revocato: logout pulito (solo per sessioni dell'app).
                    if (bearer == null) session.logout()
                    // Unauthorized is thrown for every 401, and the session is logged out only
                    // when the session token was used, so a DELETE with an explicit bearer never
                    // ends the current session.
                    throw DriverApiException.Unauthorized()
                }
                // A missing body reads as an empty string, which then fails error decoding and
                // gives a null code.
                val text = response.body?.string().orEmpty()
                if (!response.isSuccessful) {
                    // A body that is not JSON, or that lacks the error key, yields a null code
                    // instead of an exception.
                    val code = runCatching { bkJson.decodeFromString<ErrorBody>(text).error }.getOrNull()
                    val msg = humanizeServerError(code) ?: "Errore del server (${response.code})."
                    // Example: 404 with {"error":"not_found"} gives message "Non trovato.", code
                    // "not_found", httpStatus null; 500 with no readable body gives "Errore del
                    // server (500).", code null, httpStatus 500; 422 with "invalid_minutes" gives
                    // the humanized message and both code and httpStatus null. responseCode always
                    // holds the status.
                    throw DriverApiException.Server(
                        msg,
                        code?.takeIf { it == "not_found" },
                        if (code == null) response.code else null,
                        responseCode = response.code,
                    )
                }
                // An empty or mismatched success body throws SerializationException here, which
                // userMessage shows as offline.
                bkJson.decodeFromString<T>(text)
            }
        }
    }

    suspend fun services(date: String): ServicesResponse =
        request("api/driver-me/services", query = mapOf("date" to date))

    suspend fun setStatus(serviceId: String, status: String): OkResponse =
        request(
            "api/driver-me/services/$serviceId/status",
            method = "POST",
            body = bkJson.encodeToString(SetStatusBody(status)),
        )

    /**
     * minutes is not range-checked here; an out-of-range value comes back as invalid_minutes.
     */
    suspend fun declareLate(serviceId: String, minutes: Int): LateResponse =
        request(
            "api/driver-me/services/$serviceId/late",
            method = "POST",
            body = bkJson.encodeToString(LateBody(minutes)),
        )

    /**
     * Answers the service confirmation alarm. The body is tagged
     * `fromAlarm: true`.
     */
    suspend fun answerAlarm(serviceId: String, status: String): OkResponse =
        request(
            "api/driver-me/services/$serviceId/status",
            method = "POST",
            body = bkJson.encodeToString(AlarmAnswerBody(status = status, fromAlarm = true)),
        )

    suspend fun closeRide(
        serviceId: String,
        outcome: String,
        method: String?,
        note: String?,
    ): CloseResponse =
        request(
            "api/driver-me/services/$serviceId/close",
            method = "POST",
            body = bkJson.encodeToString(CloseRideBody(outcome, method, note)),
        )

    /**
     * Declares a "no show" (passenger did not show up).
     */
    suspend fun noShow(serviceId: String): OkResponse =
        request(
            "api/driver-me/services/$serviceId/no-show",
            method = "POST",
            body = "{}",
        )

    // ---- Chat dell'autista con il backoffice ----

    suspend fun chatThreads(): ChatThreadsResponse =
        request("api/driver-me/chat")

    suspend fun chatMessages(threadId: String): ChatMessagesResponse =
        request("api/driver-me/chat/$threadId")

    /**
     * Same path as chatThreads; the POST method makes it a send.
     */
    suspend fun chatSend(body: ChatSendBody): ChatSendResponse =
        request(
            "api/driver-me/chat",
            method = "POST",
            body = bkJson.encodeToString(body),
        )

    /** Posizione GPS live dell'autista. */
    suspend fun postPosition(lat: Double, lng: Double, heading: Double?): OkResponse =
        request(
            "api/driver-me/position",
            method = "POST",
            body = bkJson.encodeToString(PositionBody(lat, lng, heading)),
        )

    /**
     * Push notifications: registra il token del device con le sue capabilities.
     */
    suspend fun registerPushToken(token: String, capabilities: List<String>): OkResponse =
        request(
            "api/driver-me/push-token",
            method = "POST",
            body = bkJson.encodeToString(PushTokenBody(token, "android", capabilities)),
        )

    /**
     * Toglie il token del device. Il bearer si passa esplicitamente al posto
     * di quello della sessione.
     */
    suspend fun unregisterPushToken(token: String, bearer: String): OkResponse =
        request(
            "api/driver-me/push-token",
            method = "DELETE",
            body = bkJson.encodeToString(PushTokenBody(token, "android", emptyList())),
            bearer = bearer,
        )

    // ---- Facilitatori di viaggio ----

    suspend fun flightStatus(flight: String, date: String): FlightStatusResponse =
        request("api/flights/status", query = mapOf("flight" to flight, "date" to date))

    /**
     * Same endpoint as flightStatus, told apart by type=train; the train number travels in the
     * flight key.
     */
    suspend fun trainStatus(train: String, date: String, carrier: String): TrainStatusResponse =
        request(
            "api/flights/status",
            query = mapOf("type" to "train", "flight" to train, "date" to date, "carrier" to carrier),
        )

    suspend fun flightPosition(flight: String, date: String): FlightPositionResponse =
        request("api/flights/position", query = mapOf("flight" to flight, "date" to date))

    /**
     * The train number again travels in the flight key, with the carrier alongside.
     */
    suspend fun trainPosition(train: String, date: String, carrier: String): TrainPositionResponse =
        request("api/trains/position", query = mapOf("flight" to train, "date" to date, "carrier" to carrier))

    suspend fun getReviews(): ReviewsResponse =
        request("api/driver-me/reviews")

    /** Versione dell'app pubblicata dal backend (UpdateCheck). */
    suspend fun appVersion(): UpdateCheck.AppVersion =
        request("api/driver-me/app-version")

    @Serializable
    private data class AlarmAnswerBody(val status: String, val fromAlarm: Boolean)

    @Serializable
    private data class CloseRideBody(val outcome: String, val method: String?, val note: String?)

    /**
     * Optional fields default to null so replies that omit them still decode.
     */
    @Serializable
    data class DriverReview(
        val id: String,
        val guestName: String,
        val rating: Double,
        val comment: String? = null,
        val createdAt: String,
        val route: String? = null,
        val moderationStatus: String,
        val isPublic: Boolean,
        val reply: String? = null,
        val replyAt: String? = null,
    )

    /**
     * error defaults to null so an error reply without that key still decodes.
     */
    @Serializable
    private data class ErrorBody(val error: String? = null)

    @Serializable
    data class FlightPosition(
        val lat: Double,
        val lng: Double,
        val headingDeg: Double? = null,
        val altitudeFt: Double? = null,
        val source: String,
        val updatedAt: String,
        val originIata: String? = null,
        val destinationIata: String? = null,
        val progressPct: Double? = null,
    )

    /**
     * position defaults to null, so a reply without a position decodes to an empty response.
     */
    @Serializable
    data class FlightPositionResponse(val position: FlightPosition? = null)

    // Serializable request and response models used by the driver API.
    @Serializable
    data class FlightStatusResponse(
        val status: String? = null,
        val delayMinutes: Int? = null,
        val estimatedArrival: String? = null,
        val scheduledArrival: String? = null,
        val originIata: String? = null,
        val terminal: String? = null,
        val gate: String? = null,
        val checkedAt: String? = null
    )

    @Serializable
    private data class LateBody(val minutes: Int)

    @Serializable
    private data class PushTokenBody(
        val token: String,
        val platform: String,
        val capabilities: List<String>,
    )

    @Serializable
    private data class PositionBody(
        val lat: Double,
        val lng: Double,
        val heading: Double?,
    )

    @Serializable
    data class LateResponse(
        val ok: Boolean,
        val lateMinutes: Int,
    )

    @Serializable
    data class ReviewsResponse(val reviews: List<DriverReview>)

    /**
     * status is nullable here although setStatus always passes a value.
     */
    @Serializable
    private data class SetStatusBody(val status: String?)

    @Serializable
    data class TrainPosition(
        val lat: Double,
        val lng: Double,
        val stationName: String,
        val source: String,
        val updatedAt: String,
        val delayMinutes: Int? = null,
    )

    @Serializable
    data class TrainPositionResponse(
        val position: TrainPosition? = null
    )

    @Serializable
    data class TrainStatusResponse(
        val status: String? = null,
        val delayMinutes: Int? = null,
        val estimatedArrival: String? = null,
        val scheduledArrival: String? = null,
        val origin: String? = null,
        val destination: String? = null,
        val checkedAt: String? = null
    )
}

// ──────────────────────────────────────────────────────────────────────────────
// Errors + error-message mapping
// ──────────────────────────────────────────────────────────────────────────────

/** Server error reason → Italian copy. Unknown codes surface as-is. */
fun humanizeServerError(code: String?): String? = when (code) {
    "already_on_location" -> "Sei già sul posto: il ritardo non serve più."
    "ride_closed" -> "Questa corsa non è più attiva."
    "not_found" -> "Non trovato."
    "invalid_minutes" -> "Da 5 a 120 minuti."
    else -> code
}

/**
 * Map any throwable to user-facing copy: session expired, not found, server status,
 * invalid credentials, the exception's message, offline for network/parsing failures,
 * generic otherwise.
 */
fun userMessage(error: Throwable, strings: UserMessageStrings = UserMessageStrings()): String = when (error) {
    is DriverApiException.Unauthorized -> strings.unauthorized
    is DriverApiException.Server ->
        if (error.code == "not_found") strings.notFound
        else if (error.httpStatus != null)
            // Locale.ROOT keeps the status digits the same on every device locale; the status is
            // the single format argument, so 503 fills strings.serverError with 503.
            String.format(Locale.ROOT, strings.serverError, error.httpStatus)
        else error.message ?: strings.generic
    is DriverSessionException.InvalidCredentials -> strings.invalidCredentials
    is DriverApiException -> error.message ?: strings.generic
    is DriverSessionException -> error.message ?: strings.generic
    // Network and parsing failures read as offline.
    is IOException -> strings.offline
    is SerializationException -> strings.offline
    else -> strings.generic
}
