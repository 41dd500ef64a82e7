/*
 * Persists a signed-in Session, a 32-byte store key and a recovery marker as strings in a
 * SecretStorage. The session and the store key pass through a SecretCipher before being written
 * and after being read. The marker is stored as plain text. The session is kept as UTF-8 JSON.
 * loadSession reports its outcome as a StoredSession value instead of throwing, while storeKey
 * throws StoreKeyUnreadableException when the key can't be recovered.
 */
package com.galrinia.chat.next.session

import android.content.Context
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion
import java.security.SecureRandom

class SessionVault(
    private val storage: SecretStorage,
    private val cipher: SecretCipher,
) {

    /**
     * Returns the storage write result, or false if serialising, encrypting or writing throws. A
     * null oauthData is written as JSON null, so the key is always present.
     */
    fun saveSession(session: Session): Boolean = try {
        val json = JSONObject().apply {
            put("accessToken", session.accessToken)
            put("refreshToken", session.refreshToken)
            put("userId", session.userId)
            put("deviceId", session.deviceId)
            put("homeserverUrl", session.homeserverUrl)
            put("oauthData", session.oauthData ?: JSONObject.NULL)
            // The enum name is stored and rebuilt with valueOf, so a stored name with no matching
            // constant makes loadSession return Unreadable.
            put("slidingSyncVersion", session.slidingSyncVersion.name)
        }
        storage.write(KEY_SESSION, cipher.encrypt(json.toString().toByteArray(Charsets.UTF_8)))
    } catch (e: Exception) {
        false
    }

    fun loadSession(): StoredSession {
        return try {
            // Nothing stored is the only path to Absent. A decrypt error, bad JSON, a missing
            // required field or an unknown enum name all end in the catch as Unreadable.
            val stored = storage.read(KEY_SESSION) ?: return StoredSession.Absent
            val json = JSONObject(String(cipher.decrypt(stored), Charsets.UTF_8))
            StoredSession.Valid(
                Session(
                    accessToken = json.getString("accessToken"),
                    refreshToken = json.optNullableString("refreshToken"),
                    userId = json.getString("userId"),
                    deviceId = json.getString("deviceId"),
                    homeserverUrl = json.getString("homeserverUrl"),
                    oauthData = json.optNullableString("oauthData"),
                    slidingSyncVersion = SlidingSyncVersion.valueOf(json.getString("slidingSyncVersion")),
                ),
            )
        } catch (e: Exception) {
            StoredSession.Unreadable
        }
    }

    fun clearSession(): Boolean = storage.remove(KEY_SESSION)

    fun storeKey(): ByteArray {
        val stored = storage.read(KEY_STORE_KEY)
        if (stored == null) {
            // On the first call a random key is generated and wrapped. It is returned only if
            // storage reports that the write succeeded.
            val key = ByteArray(STORE_KEY_BYTES).also { SecureRandom().nextBytes(it) }
            val wrapped = cipher.encrypt(key)
            if (!storage.write(KEY_STORE_KEY, wrapped)) {
                throw StoreKeyUnreadableException("fresh store key could not be durably persisted")
            }
            return key
        }
        // Later calls unwrap the stored key and rethrow any decrypt error as
        // StoreKeyUnreadableException. The check below rejects any result that isn't exactly 32
        // bytes.
        val key = try {
            cipher.decrypt(stored)
        } catch (e: Exception) {
            throw StoreKeyUnreadableException("wrapped store key cannot be decrypted")
        }
        if (key.size != STORE_KEY_BYTES) {
            throw StoreKeyUnreadableException("wrapped store key has invalid length ${key.size}")
        }
        return key
    }

    fun clearStoreKey(): Boolean = storage.remove(KEY_STORE_KEY)

    fun writeMarker(marker: RecoveryMarker): Boolean =
        storage.write(KEY_RECOVERY, marker.wireValue())

    /**
     * NONE comes back only when nothing is stored; every stored string maps to one of the two
     * incomplete markers.
     */
    fun marker(): RecoveryMarker {
        val value = storage.read(KEY_RECOVERY) ?: return RecoveryMarker.NONE
        // Legacy values map onto the current markers; anything unknown is treated as an incomplete persist.
        return when (value) {
            MARKER_PERSIST_INCOMPLETE -> RecoveryMarker.PERSIST_INCOMPLETE
            MARKER_WIPE_INCOMPLETE -> RecoveryMarker.WIPE_INCOMPLETE
            LEGACY_PERSIST_FAILED -> RecoveryMarker.PERSIST_INCOMPLETE
            LEGACY_DELETE_FAILED -> RecoveryMarker.WIPE_INCOMPLETE
            else -> RecoveryMarker.PERSIST_INCOMPLETE
        }
    }

    fun clearMarker(): Boolean = storage.remove(KEY_RECOVERY)

    fun clearAll() = storage.clearAll()

    /**
     * Lets callers tell "nothing stored" apart from stored data that couldn't be decoded.
     */
    sealed interface StoredSession {
        data object Absent : StoredSession
        data object Unreadable : StoredSession
        data class Valid(val session: Session) : StoredSession
    }

    companion object {
        const val KEY_SESSION = "session"
        const val KEY_STORE_KEY = "store_key"
        const val KEY_RECOVERY = "recovery_flag"
        const val STORE_KEY_BYTES = 32

        const val MARKER_PERSIST_INCOMPLETE = "PERSIST_INCOMPLETE"
        const val MARKER_WIPE_INCOMPLETE = "WIPE_INCOMPLETE"
        const val LEGACY_PERSIST_FAILED = "PERSIST_FAILED"
        const val LEGACY_DELETE_FAILED = "DELETE_FAILED"

        fun create(context: Context): SessionVault = SessionVault(
            storage = SharedPrefsSecretStorage(context),
            cipher = KeystoreSecretCipher(),
        )
    }
}

/**
 * Yields null when the key is missing, holds JSON null, or holds only whitespace, as with "  ".
 */
internal fun JSONObject.optNullableString(key: String): String? =
    if (isNull(key)) null else getString(key).ifBlank { null }
