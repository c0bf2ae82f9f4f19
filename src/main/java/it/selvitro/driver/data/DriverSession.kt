/*
 * Holds the driver's login session and publishes LoggedIn or LoggedOut through a StateFlow,
 * restoring any saved session from the store at construction. login posts phone and PIN as JSON on
 * the IO dispatcher, then copies the returned token and driver names into the fields, the state
 * and the store. logout clears the same three places. logoutAndUnregisterPush also starts a timed
 * background push unregistration, using the token it captured before clearing.
 */
package it.selvitro.driver.data

import it.selvitro.core.model.bkJson
import it.selvitro.driver.push.PushRegistrar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.Serializable
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class DriverSession(
    private val store: SessionStore,
    private val baseUrl: String = "https://driver-backend.example",
) {

    private val client = OkHttpClient()

    private val jsonMediaType = "application/json".toMediaType()

    private val _state = MutableStateFlow<AuthState>(AuthState.LoggedOut)
    val state: StateFlow<AuthState> = _state.asStateFlow()

    var driverName = ""
        private set

    var operatorName = ""
        private set

    var token: String? = null
        private set

    /**
     * Runs once at construction, so a session saved by an earlier login starts LoggedIn without
     * any network call. If read returns null, the empty defaults and LoggedOut remain.
     */
    init {
        val saved = store.read()
        if (saved != null) {
            token = saved.token
            driverName = saved.driverName
            operatorName = saved.operatorName
            _state.value = AuthState.LoggedIn
        }
    }

    suspend fun login(phone: String, pin: String): Unit = withContext(Dispatchers.IO) {
        val body = bkJson.encodeToString(
            LoginRequestBody.serializer(),
            LoginRequestBody(phone, pin),
        ).toRequestBody(jsonMediaType)

        val request = Request.Builder()
            .url("$baseUrl/api/driver-me/login")
            .header("Content-Type", "application/json")
            .header("User-Agent", "DriverApp/1.0 Android")
            .post(body)
            .build()

        // use closes the response on every path, including the thrown exception. Any non-2xx
        // status, not only a rejected PIN, is reported as InvalidCredentials, while I/O failures
        // from execute propagate unchanged.
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw DriverSessionException.InvalidCredentials()
            }
            // A missing body becomes an empty string, which fails decoding and throws before any
            // field, the state or the store is touched.
            val responseBody = bkJson.decodeFromString(
                LoginResponse.serializer(),
                response.body?.string() ?: "",
            )
            // The fields are set before the state becomes LoggedIn, so code reacting to that state
            // reads the new token and names. Persisting to the store comes last.
            token = responseBody.token
            driverName = responseBody.driver.name
            operatorName = responseBody.driver.operatorName
            _state.value = AuthState.LoggedIn
            store.write(
                StoredSession(
                    token = responseBody.token,
                    driverName = responseBody.driver.name,
                    operatorName = responseBody.driver.operatorName,
                )
            )
        }
    }

    fun logout() {
        token = null
        driverName = ""
        operatorName = ""
        _state.value = AuthState.LoggedOut
        store.clear()
    }

    // The token is captured before logout clears it; push unregistration then runs
    // in the background and is abandoned if it takes longer than the timeout.
    fun logoutAndUnregisterPush(
        api: DriverApi,
        scope: CoroutineScope = driverAppScope,
        unregister: suspend (DriverApi, String) -> Unit = PushRegistrar::unregisterPushOnLogout,
    ) {
        // Must be read before logout(), which sets token to null; with no token there is nothing
        // to unregister.
        val sessionToken = token
        logout()
        if (sessionToken != null) {
            scope.launch {
                // On timeout withTimeoutOrNull returns null and the result is discarded, so logout
                // never waits on the network.
                withTimeoutOrNull(UNREGISTER_TIMEOUT_MS) { unregister(api, sessionToken) }
            }
        }
    }

    companion object {
        const val UNREGISTER_TIMEOUT_MS = 5_000L
    }

    @Serializable
    private data class LoginRequestBody(val phone: String, val pin: String)

    @Serializable
    private data class LoginResponse(
        val token: String,
        val driver: Driver,
    ) {
        @Serializable
        data class Driver(
            val id: String,
            val name: String,
            val operatorName: String,
        )
    }
}

/**
 * An application-wide scope on the IO dispatcher; because of SupervisorJob, one failing child
 * coroutine does not cancel the others.
 */
val driverAppScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
