/*
 * Checks DriverApi against a JDK HttpServer on a free loopback port: each request records its
 * Authorization header and gets the status and body currently held in reply. A test sets reply,
 * makes a call, then checks the exception type and fields, the session state, the in-memory store
 * and the recorded headers. serverError wraps declareLate to pull out the Server exception that a
 * given status and body produce. The user message tests call userMessage and humanizeServerError
 * without the network.
 */
package it.selvitro.driver.data

import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.SerializationException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * DriverApi: mappatura degli errori HTTP; userMessage / humanizeServerError.
 * Sotto Robolectric solo per isolamento: in una JVM semplice il recupero degli stack di
 * kotlinx.coroutines (debug con -ea) carica android.os.Build fuori sandbox e lo rompe per
 * i test Robolectric successivi.
 */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    // Risposta che il server di prova darà alla prossima chiamata; richieste ricevute.
    private var reply = 200 to """{"services":[]}"""
    /**
     * Holds null for a request that arrived without the header, so an empty list means no request
     * reached the server.
     */
    private val auths = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port; JUnit makes a new instance per test, so each test
     * gets its own server and recorded headers.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            auths += ex.requestHeaders.getFirst("Authorization")
            // The content length is the byte count of the body, not the character count.
            val bytes = reply.second.toByteArray()
            ex.sendResponseHeaders(reply.first, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        start()
    }

    /**
     * Keeps the session in memory so tests can check whether a logout cleared it.
     */
    private class MemStore(var saved: StoredSession?) : SessionStore {
        override fun read() = saved
        override fun write(session: StoredSession) { saved = session }
        override fun clear() { saved = null }
    }

    /**
     * Starts logged in with token "tok", which successSendsSessionBearer expects as "Bearer tok".
     */
    private val store = MemStore(StoredSession("tok", "Mario", "Op"))
    private val session = DriverSession(store)
    private val api = DriverApi(session, "http://127.0.0.1:${server.address.port}")

    /**
     * stop(0) closes the server at once after each test.
     */
    @After fun stop() = server.stop(0)

    private fun serverError(code: Int, body: String): DriverApiException.Server {
        reply = code to body
        try { runBlocking { api.declareLate("s1", 10) } } catch (e: DriverApiException.Server) { return e }
        // JUnit's fail returns normally as far as the compiler knows, so the throw gives the
        // function a return type of Nothing on this path.
        fail("no Server error"); throw AssertionError()
    }

    @Test fun successSendsSessionBearer() {
        assertTrue(runBlocking { api.services("2025-03-10") }.services.isEmpty())
        assertEquals(listOf("Bearer tok"), auths)
    }

    @Test fun unauthorizedOnSessionCallLogsOut() {
        reply = 401 to "{}"
        // A 401 on a call that uses the session token must throw Unauthorized and then log out,
        // clearing the token and the stored session.
        runCatching { runBlocking { api.setStatus("s1", "on_the_way") } }
            .onSuccess { fail() }.onFailure { assertTrue(it is DriverApiException.Unauthorized) }
        assertEquals(AuthState.LoggedOut, session.state.value)
        assertNull(session.token)
        assertNull(store.saved)
    }

    @Test fun unauthorizedWithExplicitBearerKeepsSession() {
        reply = 401 to "{}"
        // With an explicit bearer, that token is sent instead of the session one, and a 401 leaves
        // the session logged in.
        runCatching { runBlocking { api.unregisterPushToken("push", bearer = "old") } }
            .onSuccess { fail() }.onFailure { assertTrue(it is DriverApiException.Unauthorized) }
        assertEquals(listOf("Bearer old"), auths)
        assertEquals(AuthState.LoggedIn, session.state.value)
    }

    @Test fun noTokenFailsBeforeNetwork() {
        val api = DriverApi(DriverSession(MemStore(null)), "http://127.0.0.1:${server.address.port}")
        // A session with no stored token fails with Unauthorized before any request, so the server
        // records nothing.
        runCatching { runBlocking { api.services("2025-03-10") } }
            .onSuccess { fail() }.onFailure { assertTrue(it is DriverApiException.Unauthorized) }
        assertTrue(auths.isEmpty())
    }

    @Test fun knownErrorCodeBecomesItalianTextWithoutStatus() {
        // A known code becomes Italian text, with code and httpStatus left null while responseCode
        // keeps the real 422.
        val e = serverError(422, """{"error":"invalid_minutes"}""")
        assertEquals("Da 5 a 120 minuti.", e.message)
        assertNull(e.code)
        assertNull(e.httpStatus)
        assertEquals(422, e.responseCode)
    }

    @Test fun notFoundCodeIsForwarded() {
        // not_found is kept as the code and userMessage turns it into its own text.
        val e = serverError(404, """{"error":"not_found"}""")
        assertEquals("not_found", e.code)
        assertNull(e.httpStatus)
        assertEquals("Non trovato.", userMessage(e))
    }

    @Test fun unknownCodeSurfacesAsIs() {
        val e = serverError(409, """{"error":"ride_locked"}""")
        assertEquals("ride_locked", e.message)
        assertEquals("ride_locked", userMessage(e))
    }

    @Test fun bodyWithoutCodeFallsBackToStatus() {
        // A non-JSON body has no code, so the message falls back to the status and httpStatus
        // holds 500; the "Errore %d" format turns it into "Errore 500".
        val e = serverError(500, "<html>oops</html>")
        assertEquals("Errore del server (500).", e.message)
        assertNull(e.code)
        assertEquals(500, e.httpStatus)
        assertEquals("Errore 500", userMessage(e, UserMessageStrings(serverError = "Errore %d")))
    }

    @Test fun humanizeKnownCodes() {
        assertEquals("Sei già sul posto: il ritardo non serve più.", humanizeServerError("already_on_location"))
        assertEquals("Questa corsa non è più attiva.", humanizeServerError("ride_closed"))
        assertNull(humanizeServerError(null))
    }

    @Test fun userMessagePerFailureKind() {
        // Each failure kind maps to its own field of UserMessageStrings; IOException and
        // SerializationException both count as offline, and any other exception gets the generic
        // text.
        val s = UserMessageStrings()
        assertEquals(s.unauthorized, userMessage(DriverApiException.Unauthorized(), s))
        assertEquals("boom", userMessage(DriverApiException.Server("boom"), s))
        assertEquals("PIN?", userMessage(DriverSessionException.InvalidCredentials(), s.copy(invalidCredentials = "PIN?")))
        assertEquals(s.offline, userMessage(IOException("reset"), s))
        assertEquals(s.offline, userMessage(SerializationException("bad"), s))
        assertEquals(s.generic, userMessage(IllegalStateException("x"), s))
    }
}
