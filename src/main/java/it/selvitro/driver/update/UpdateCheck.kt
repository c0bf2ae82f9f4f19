package it.selvitro.driver.update

import it.selvitro.driver.BuildConfig
import it.selvitro.driver.data.DriverApi
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable

/** Controllo aggiornamenti: la versione dell'app che il backend pubblica. */
object UpdateCheck {
    /** Versione più nuova disponibile e l'APK da scaricare. */
    data class AppVersionInfo(val versionName: String, val apkUrl: String)

    /** Risposta di GET api/driver-me/app-version. */
    @Serializable
    data class AppVersion(val versionCode: Int, val versionName: String, val apkUrl: String)

    /** La versione del backend quando è più nuova di questa build; null altrimenti o su errore. */
    suspend fun check(api: DriverApi): AppVersionInfo? = try {
        api.appVersion()
            .takeIf { it.versionCode > BuildConfig.VERSION_CODE }
            ?.let { AppVersionInfo(it.versionName, it.apkUrl) }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Exception) {
        null
    }
}
