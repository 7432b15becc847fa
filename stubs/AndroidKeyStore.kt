/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps AES keys in memory for the life of the JVM (a device keeps them in
 * secure hardware). Installed before the app starts by StubSetup, as the platform installs the real one.
 */
package bg.georgi.sshterminal.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "in-memory stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
    }

    /** Makes a random key and stores it under the spec's alias, as the keystore does. */
    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = 256
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) { random?.let { this.random = it } }
        override fun engineInit(keysize: Int, random: SecureRandom?) { bits = keysize; engineInit(random) }
        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // KeyGenParameterSpec is loaded by the app's sandbox, so it is read by name.
            alias = params.javaClass.getMethod("getKeystoreAlias").invoke(params) as String
            bits = (params.javaClass.getMethod("getKeySize").invoke(params) as Int).takeIf { it > 0 } ?: bits
            engineInit(random)
        }

        override fun engineGenerateKey(): SecretKey {
            // A plain SecretKeySpec gives its key bytes through getEncoded. A real Android
            // Keystore key gives null there, because its material stays inside the keystore.
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
            alias?.let { keys[it] = key }
            return key
        }
    }

    companion object {
        private val keys = Collections.synchronizedMap(HashMap<String, Key>())
    }
}
