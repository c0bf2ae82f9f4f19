/*
 * Requests a traffic-aware driving route from the Routes API computeRoutes endpoint and turns the
 * first route in the reply into a DrivingRoute. The request is serialized with bkJson and sent
 * with a field mask and Android identification headers. The reply is decoded into the private JSON
 * classes, the steps of all legs are flattened into RouteInstructions, and the polyline is
 * decoded. mapsApiKey and appSigningCertSha1 read the key and the certificate hash that callers
 * pass in.
 */
package it.selvitro.core.maps

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.google.android.gms.maps.model.LatLng
import it.selvitro.core.model.bkJson
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.SerializationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** Un percorso calcolato: linea, durata, distanza e istruzioni passo passo. */
data class DrivingRoute(
    val polyline: List<LatLng>,
    val durationSeconds: Long,
    val distanceMeters: Int,
    val firstInstruction: String?,
    val steps: List<RouteInstruction>,
)

/** Un passo del percorso: l'istruzione e il punto in cui il passo finisce. */
data class RouteInstruction(val instruction: String, val end: LatLng)

private const val DEFAULT_DIRECTIONS_URL = "https://routes.googleapis.com"
/**
 * Only these fields come back in the reply; the response classes below give defaults for the
 * fields that may still be missing.
 */
private const val ROUTES_FIELD_MASK =
    "routes.duration,routes.distanceMeters,routes.polyline.encodedPolyline," +
        "routes.legs.steps.navigationInstruction,routes.legs.steps.endLocation"

private val directionsClient = OkHttpClient()

/**
 * Percorso in auto da [start] a [end] con il servizio directions (Routes API `computeRoutes`);
 * base URL dalla proprietà di sistema `selvitro.directions`, altrimenti il servizio reale.
 * Chiave, package e certificato vanno negli header che il servizio usa per le app Android.
 * null su qualsiasi errore di rete, HTTP o di formato.
 */
suspend fun computeRoute(
    start: LatLng,
    end: LatLng,
    apiKey: String?,
    packageName: String,
    certSha1: String?,
): DrivingRoute? = withContext(Dispatchers.IO) {
    val body = bkJson.encodeToString(
        RoutesRequest(
            origin = RouteWaypoint(WaypointLocation(JsonLatLng(start.latitude, start.longitude))),
            destination = RouteWaypoint(WaypointLocation(JsonLatLng(end.latitude, end.longitude))),
            travelMode = "DRIVE",
            routingPreference = "TRAFFIC_AWARE",
            languageCode = "it",
        ),
    )
    // A system property can redirect the call to another base URL; the path is appended to
    // whichever base is used.
    val baseUrl = System.getProperty("selvitro.directions") ?: DEFAULT_DIRECTIONS_URL
    val request = Request.Builder()
        .url("$baseUrl/directions/v2:computeRoutes")
        .header("X-Goog-FieldMask", ROUTES_FIELD_MASK)
        .header("X-Android-Package", packageName)
        .apply {
            // The key and certificate headers are added only when known; a null value omits the
            // header rather than sending an empty one.
            apiKey?.let { header("X-Goog-Api-Key", it) }
            certSha1?.let { header("X-Android-Cert", it) }
        }
        .post(body.toRequestBody("application/json".toMediaType()))
        .build()
    try {
        // use closes the response on every path, including the early null returns for a non-2xx
        // status or an empty routes list.
        directionsClient.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return@withContext null
            // A missing body becomes an empty string, which fails to parse and lands in the
            // SerializationException branch.
            val route = bkJson.decodeFromString<RoutesResponse>(response.body?.string().orEmpty())
                .routes.firstOrNull() ?: return@withContext null
            // The steps of all legs are joined in order; a step without instruction text gets an
            // empty string.
            val steps = route.legs.flatMap { it.steps }.map { step ->
                RouteInstruction(
                    instruction = step.navigationInstruction?.instructions.orEmpty(),
                    end = LatLng(step.endLocation.latLng.latitude, step.endLocation.latLng.longitude),
                )
            }
            // firstInstruction is null only when there are no steps, and an empty encoded polyline
            // yields no points.
            DrivingRoute(
                polyline = decodePolyline(route.polyline?.encodedPolyline.orEmpty()),
                // The service writes durations as seconds with an "s" suffix, e.g. "905s".
                durationSeconds = route.duration.removeSuffix("s").toDoubleOrNull()?.toLong() ?: 0L,
                distanceMeters = route.distanceMeters,
                firstInstruction = steps.firstOrNull()?.instruction,
                steps = steps,
            )
        }
    } catch (_: IOException) {
        // Connection and read failures return null, just like an HTTP error.
        null
    } catch (_: SerializationException) {
        null
    }
}

/** Decodifica l'encoded polyline format (precisione 1e-5). */
private fun decodePolyline(encoded: String): List<LatLng> {
    val points = mutableListOf<LatLng>()
    // lat and lng hold running totals in units of 1e-5 degrees, because each point is stored as a
    // delta from the previous one.
    var index = 0
    var lat = 0
    var lng = 0
    fun nextDelta(): Int {
        var result = 0
        var shift = 0
        var b: Int
        do {
            // Each character minus 63 gives a 6-bit chunk; its low 5 bits are payload, placed
            // least significant first, and bit 0x20 means another chunk follows.
            b = encoded[index++].code - 63
            result = result or ((b and 0x1f) shl shift)
            shift += 5
        } while (b >= 0x20)
        // This reverses the zigzag sign encoding: an odd result is negative, so 3 becomes (3 shr
        // 1).inv() = -2, while 4 becomes 2.
        return if (result and 1 != 0) (result shr 1).inv() else result shr 1
    }
    while (index < encoded.length) {
        // Latitude and longitude deltas alternate; for example, a running total of 4150000 gives
        // 41.5 degrees.
        lat += nextDelta()
        lng += nextDelta()
        points += LatLng(lat / 1e5, lng / 1e5)
    }
    return points
}

/** La chiave Maps del manifest (meta-data `com.google.android.geo.API_KEY`). */
fun mapsApiKey(context: Context): String? =
    context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
        .metaData?.getString("com.google.android.geo.API_KEY")

/** SHA-1 (hex maiuscolo, senza separatori) del certificato di firma dell'app; null se non firmata. */
fun appSigningCertSha1(context: Context): String? {
    val pm = context.packageManager
    // API 28 and up read the signers from signingInfo; older versions use the deprecated
    // signatures field.
    val signatures = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo?.apkContentsSigners
    } else {
        @Suppress("DEPRECATION")
        pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES).signatures
    }
    // Only the first signer is hashed; if there is no signature info, the result is null.
    val cert = signatures?.firstOrNull() ?: return null
    // Each digest byte becomes two uppercase hex digits, so 0x0A becomes 0A.
    return MessageDigest.getInstance("SHA-1").digest(cert.toByteArray()).joinToString("") { "%02X".format(it) }
}

@Serializable
private data class JsonLatLng(val latitude: Double, val longitude: Double)

@Serializable
private data class WaypointLocation(val latLng: JsonLatLng)

@Serializable
private data class RouteWaypoint(val location: WaypointLocation)

/**
 * This mirrors the request body, where origin and destination each nest as location.latLng.
 */
@Serializable
private data class RoutesRequest(
    val origin: RouteWaypoint,
    val destination: RouteWaypoint,
    val travelMode: String,
    val routingPreference: String,
    val languageCode: String,
)

@Serializable
private data class RoutesResponse(val routes: List<RouteJson> = emptyList())

/**
 * The defaults let a route with missing fields still decode, with zero distance, a "0s" duration,
 * no polyline and no legs.
 */
@Serializable
private data class RouteJson(
    val distanceMeters: Int = 0,
    val duration: String = "0s",
    val polyline: EncodedPolyline? = null,
    val legs: List<LegJson> = emptyList(),
)

@Serializable
private data class EncodedPolyline(val encodedPolyline: String = "")

@Serializable
private data class LegJson(val steps: List<StepJson> = emptyList())

/**
 * endLocation has no default, so a step without it makes the whole decode fail and computeRoute
 * returns null.
 */
@Serializable
private data class StepJson(
    val navigationInstruction: NavigationInstruction? = null,
    val endLocation: WaypointLocation,
)

@Serializable
private data class NavigationInstruction(val instructions: String? = null)
