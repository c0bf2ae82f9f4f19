/*
 * Stand-in for the device keystore ("AndroidKeyStore") under Robolectric, which has none.
 * A software security provider: an in-memory KeyStore of SecretKey entries plus the AES
 * KeyGenerator that MasterKey (security-crypto) and Tink's AndroidKeystoreKmsClient ask for.
 * The keys are plain AES SecretKeySpecs, so the default provider's "AES/GCM/NoPadding" works.
 * Keys live for the JVM: a restart inside one run finds its master key again.
 * Install before the app starts: AndroidKeyStoreStandIn.install().
 */
package it.selvitro.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStandIn {
    const val NAME = "AndroidKeyStore"

    /** Adds the provider once per JVM; later calls keep the first one and its keys. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) == null) Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "in-memory stand-in for AndroidKeyStore") {
        val secretKeys = ConcurrentHashMap<String, SecretKey>()

        init {
            putService(object : Service(this@StandInProvider, "KeyStore", NAME, StoreSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = StoreSpi(secretKeys)
            })
            putService(object : Service(this@StandInProvider, "KeyGenerator", "AES", AesSpi::class.java.name, null, null) {
                override fun newInstance(constructorParameter: Any?): Any = AesSpi(secretKeys)
            })
        }
    }

    /** KeyStore of secret keys only; load(null) is all the callers do before reading it. */
    private class StoreSpi(private val keys: MutableMap<String, SecretKey>) : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = unsupported()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = unsupported()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = unsupported()
    }

    /**
     * AES key generator initialised with a KeyGenParameterSpec: alias and size are read by name,
     * so a spec from any Robolectric sandbox works with the provider installed by the first one.
     */
    private class AesSpi(private val keys: MutableMap<String, SecretKey>) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: 256
        }

        override fun engineGenerateKey(): SecretKey {
            val key = SecretKeySpec(ByteArray(bits / 8).also(SecureRandom()::nextBytes), "AES")
            keys[requireNotNull(alias) { "init(KeyGenParameterSpec) first" }] = key
            return key
        }

        override fun engineInit(random: SecureRandom?) = unsupported()
        override fun engineInit(keysize: Int, random: SecureRandom?) = unsupported()
    }

    private fun unsupported(): Nothing = throw UnsupportedOperationException("not used by the app")
}
