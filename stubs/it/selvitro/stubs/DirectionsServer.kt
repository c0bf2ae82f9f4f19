// Local replacement of the directions service (Routes API `directions/v2:computeRoutes`) for tests
// and the start: a JDK HTTP server on 127.0.0.1 that computes a real route between the two points it
// is given (a straight line with intermediate points, haversine distance, duration at urban speed,
// encoded polyline, Italian steps). Point `selvitro.directions` at [DirectionsServer.baseUrl].
package it.selvitro.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.double
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class DirectionsServer private constructor(private val server: HttpServer) {
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    companion object {
        const val PATH = "/directions/v2:computeRoutes"

        /** Assumed average speed in town, 30 km/h. */
        const val URBAN_SPEED_MPS = 30_000.0 / 3600.0

        fun start(): DirectionsServer {
            val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            // Request headers are never read, so a call passes with no API key or X-Goog-FieldMask
            // header, while the Routes API rejects a call that lacks a key or a response field
            // mask.
            server.createContext(PATH) { exchange -> exchange.use { handle(it) } }
            server.start()
            return DirectionsServer(server)
        }

        private fun handle(exchange: HttpExchange) {
            if (exchange.requestMethod != "POST") return exchange.reply(405, error(405, "Method not allowed"))
            val body = exchange.requestBody.readBytes().decodeToString()
            // Only origin and destination given as location.latLng are read, and fields such as
            // travelMode and languageCode are ignored. A waypoint given as an address or placeId
            // gets 400 here, though the Routes API accepts both.
            val (origin, destination) = runCatching {
                val request = Json.parseToJsonElement(body).jsonObject
                point(request, "origin") to point(request, "destination")
            }.getOrElse { return exchange.reply(400, error(400, "Invalid origin or destination.")) }
            exchange.reply(200, route(origin, destination).toString())
        }

        private fun point(request: JsonObject, name: String): Point {
            val latLng = request.getValue(name).jsonObject.getValue("location").jsonObject.getValue("latLng").jsonObject
            return Point(latLng.getValue("latitude").jsonPrimitive.double, latLng.getValue("longitude").jsonPrimitive.double)
        }

        /** Straight line cut in four; steps: start (1/4), continue (2/4), arrive (1/4). */
        private fun route(a: Point, b: Point): JsonObject {
            // The path is a straight line rather than a road route, and the duration below comes
            // from the fixed urban speed, not from travel mode or traffic as in the Routes API.
            val points = (0..4).map { i -> Point(a.lat + (b.lat - a.lat) * i / 4, a.lng + (b.lng - a.lng) * i / 4) }
            val steps = listOf(0 to 1, 1 to 3, 3 to 4).mapIndexed { index, (from, to) ->
                val meters = (from until to).sumOf { haversine(points[it], points[it + 1]) }
                val text = when (index) {
                    0 -> "Procedi verso ${compass(a, b)} per ${distanceText(meters)}"
                    1 -> "Continua dritto per ${distanceText(meters)}"
                    else -> "Tra ${distanceText(meters)} la destinazione è davanti a te"
                }
                Step(meters, text, points[to])
            }
            val meters = steps.sumOf { it.meters }
            return buildJsonObject {
                putJsonArray("routes") {
                    addJsonObject {
                        put("distanceMeters", meters.roundToInt())
                        put("duration", "${(meters / URBAN_SPEED_MPS).roundToLong()}s")
                        putJsonObject("polyline") { put("encodedPolyline", encodePolyline(points)) }
                        putJsonArray("legs") {
                            addJsonObject {
                                putJsonArray("steps") {
                                    steps.forEach { step ->
                                        addJsonObject {
                                            // Steps carry only these three fields, with
                                            // instructions always in Italian; Routes API steps
                                            // also hold startLocation, staticDuration, a polyline
                                            // and a maneuver.
                                            put("distanceMeters", step.meters.roundToInt())
                                            putJsonObject("endLocation") {
                                                putJsonObject("latLng") {
                                                    put("latitude", step.end.lat)
                                                    put("longitude", step.end.lng)
                                                }
                                            }
                                            putJsonObject("navigationInstruction") {
                                                put("instructions", step.text)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        private fun haversine(a: Point, b: Point): Double {
            val dLat = Math.toRadians(b.lat - a.lat)
            val dLng = Math.toRadians(b.lng - a.lng)
            val h = sin(dLat / 2) * sin(dLat / 2) +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLng / 2) * sin(dLng / 2)
            return 2 * 6_371_000.0 * atan2(sqrt(h), sqrt(1 - h))
        }

        /** Initial bearing from [a] to [b] as an Italian compass point. */
        private fun compass(a: Point, b: Point): String {
            val la = Math.toRadians(a.lat)
            val lb = Math.toRadians(b.lat)
            val dLng = Math.toRadians(b.lng - a.lng)
            val bearing = Math.toDegrees(atan2(sin(dLng) * cos(lb), cos(la) * sin(lb) - sin(la) * cos(lb) * cos(dLng)))
            val names = listOf("nord", "nord-est", "est", "sud-est", "sud", "sud-ovest", "ovest", "nord-ovest")
            return names[(((bearing + 360 + 22.5) % 360) / 45).toInt()]
        }

        private fun distanceText(meters: Double): String =
            if (meters < 1000) "${(meters / 10).roundToInt() * 10} m"
            else String.format(Locale.ITALY, "%.1f km", meters / 1000)

        /** Encoded polyline format, precision 1e-5. */
        private fun encodePolyline(points: List<Point>): String = buildString {
            var lastLat = 0L
            var lastLng = 0L
            for (p in points) {
                val lat = (p.lat * 1e5).roundToLong()
                val lng = (p.lng * 1e5).roundToLong()
                for (delta in longArrayOf(lat - lastLat, lng - lastLng)) {
                    var v = if (delta < 0) (delta shl 1).inv() else delta shl 1
                    while (v >= 0x20) {
                        append(((0x20 or (v and 0x1f).toInt()) + 63).toChar())
                        v = v shr 5
                    }
                    append((v.toInt() + 63).toChar())
                }
                lastLat = lat
                lastLng = lng
            }
        }

        private fun error(code: Int, message: String): String =
            buildJsonObject { putJsonObject("error") { put("code", code); put("message", message) } }.toString()

        private fun HttpExchange.reply(code: Int, json: String) {
            val bytes = json.encodeToByteArray()
            responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            sendResponseHeaders(code, bytes.size.toLong())
            responseBody.use { it.write(bytes) }
        }
    }

    private data class Point(val lat: Double, val lng: Double)

    private class Step(val meters: Double, val text: String, val end: Point)
}
