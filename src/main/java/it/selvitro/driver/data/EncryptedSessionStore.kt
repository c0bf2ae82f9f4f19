package it.selvitro.driver.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey

/**
 * Encrypted on-disk session storage backed by [EncryptedSharedPreferences].
 *
 * Entries stored under PREFS_NAME:
 *  - "token": bearer token string
 *  - "driverName": display name of the driver
 *  - "operatorName": tenant display name
 */
class EncryptedSessionStore(context: Context) : SessionStore {

    private val prefs: SharedPreferences

    init {
        // AES-256-GCM master key kept in the Android Keystore.
        val masterKey = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()

        prefs = EncryptedSharedPreferences.create(
            context,
            PREFS_NAME,
            masterKey,
            // Preference keys are encrypted with AES-SIV.
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            // Values are encrypted with AES-GCM.
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    override fun read(): StoredSession? {
        // A missing token means no session; missing names read back as empty strings.
        val token = prefs.getString(KEY_TOKEN, null) ?: return null
        val driverName = prefs.getString(KEY_DRIVER_NAME, null) ?: ""
        val operatorName = prefs.getString(KEY_OPERATOR_NAME, null) ?: ""
        return StoredSession(token = token, driverName = driverName, operatorName = operatorName)
    }

    override fun write(session: StoredSession) {
        // One editor writes the three keys together; apply persists them asynchronously.
        prefs.edit()
            .putString(KEY_TOKEN, session.token)
            .putString(KEY_DRIVER_NAME, session.driverName)
            .putString(KEY_OPERATOR_NAME, session.operatorName)
            .apply()
    }

    override fun clear() {
        // Removes every key in this file, not only the three session keys.
        prefs.edit().clear().apply()
    }

    private companion object {
        /**
         * Renaming the file or any key leaves existing sessions unreadable, so read returns null.
         */
        const val PREFS_NAME = "it.selvitro.driver.auth"
        const val KEY_TOKEN = "token"
        const val KEY_DRIVER_NAME = "driverName"
        const val KEY_OPERATOR_NAME = "operatorName"
    }
}
