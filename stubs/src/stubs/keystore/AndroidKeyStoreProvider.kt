/*
 * Stand-in for the device keystore "AndroidKeyStore", which Robolectric does not have. The JVM
 * installs this JCA provider from stubs/keystore.security. It keeps AES keys in memory for the
 * life of the JVM, as a device keeps them across app restarts, and never hands them out for
 * export: KeyStore (load, getKey, containsAlias, deleteEntry, aliases) and an AES KeyGenerator
 * that stores each key under the alias of its KeyGenParameterSpec.
 */
package stubs.keystore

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
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Device keystore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", DeviceKeyStore::class.java.name)
        put("KeyGenerator.AES", DeviceAesKeyGenerator::class.java.name)
    }

    internal companion object {
        val keys = ConcurrentHashMap<String, SecretKey>()
    }
}

class DeviceKeyStore : KeyStoreSpi() {
    private val keys get() = AndroidKeyStoreProvider.keys

    override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    override fun engineStore(stream: OutputStream?, password: CharArray?) =
        throw UnsupportedOperationException("device keys cannot be exported")
    override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
    override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
    override fun engineDeleteEntry(alias: String) {
        keys.remove(alias)
    }
    override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
    override fun engineSize(): Int = keys.size
    override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
    override fun engineIsCertificateEntry(alias: String): Boolean = false
    override fun engineGetCertificate(alias: String): Certificate? = null
    override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
    override fun engineGetCertificateAlias(cert: Certificate): String? = null
    override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
    override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
        keys[alias] = key as? SecretKey ?: throw UnsupportedOperationException("only secret keys")
    }
    override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
        throw UnsupportedOperationException("wrapped keys are not supported")
    override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
        throw UnsupportedOperationException("certificates are not supported")
}

class DeviceAesKeyGenerator : KeyGeneratorSpi() {
    private var alias: String? = null
    private var bits = 256
    private var random = SecureRandom()

    override fun engineInit(random: SecureRandom?) =
        throw IllegalStateException("a KeyGenParameterSpec is required")

    override fun engineInit(keySize: Int, random: SecureRandom?) =
        throw IllegalStateException("a KeyGenParameterSpec is required")

    /** Reads the Android KeyGenParameterSpec by its getters: it lives in the app's class loader. */
    override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
        val type = params.javaClass
        alias = type.getMethod("getKeystoreAlias").invoke(params) as String
        val size = type.getMethod("getKeySize").invoke(params) as Int
        if (size > 0) bits = size
        if (random != null) this.random = random
    }

    override fun engineGenerateKey(): SecretKey {
        val name = alias ?: throw IllegalStateException("not initialized")
        val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), "AES")
        AndroidKeyStoreProvider.keys[name] = key
        return key
    }
}
