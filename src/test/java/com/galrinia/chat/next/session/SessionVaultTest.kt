/*
 * Checks the session vault end to end on the app's context. Sessions are sealed before they reach
 * shared-preferences storage, the store key is created once and then kept, and bad data is
 * reported as Unreadable or refused with StoreKeyUnreadableException. Recovery markers read back,
 * including their legacy names. Each test builds a fresh vault through SessionVault.create, so
 * whatever one vault writes the next one must read back from storage. To plant states, the tests
 * write storage directly and seal values with their own KeystoreSecretCipher, which must produce
 * data the vault can open.
 */
package com.galrinia.chat.next.session

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.GalriniaNextApp
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SlidingSyncVersion

@RunWith(AndroidJUnit4::class)
class SessionVaultTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val storage = SharedPrefsSecretStorage(context)
    private val cipher = KeystoreSecretCipher()
    private fun vault() = SessionVault.create(context)
    private fun seal(json: String) = cipher.encrypt(json.toByteArray())

    /** The app's own start also uses the vault; it runs first, as on a device. */
    @Before
    fun appStarted() {
        // The cast holds only when the test runs with GalriniaNextApp as its application; under
        // any other application class it throws ClassCastException.
        val coordinator = (context as GalriniaNextApp).container.coordinator
        val deadline = System.currentTimeMillis() + 10_000
        // Polls every 10 ms and gives up after ten seconds; past the deadline the tests go ahead
        // even if the phase is still Restoring.
        while (coordinator.phase.value == AppPhase.Restoring && System.currentTimeMillis() < deadline) Thread.sleep(10)
    }

    @Test
    fun aSessionRoundTripsEncrypted() {
        val session = Session("syt_secret", null, "@a:x", "DEV", "https://h", null, SlidingSyncVersion.NATIVE)
        assertTrue(vault().saveSession(session))
        // The access token must not appear in the stored text, so storage holds only the sealed
        // form.
        assertFalse(storage.read(SessionVault.KEY_SESSION)!!.contains("syt_secret"))
        // Valid wraps a data class, so this compares every Session field, including the two null
        // ones.
        assertEquals(SessionVault.StoredSession.Valid(session), vault().loadSession())
        assertTrue(vault().clearSession())
        assertEquals(SessionVault.StoredSession.Absent, vault().loadSession())
    }

    @Test
    fun unreadableDataIsReportedAndBlankValuesReadAsNull() {
        // Two kinds of unreadable input: text that was never sealed, and a properly sealed payload
        // whose slidingSyncVersion "V9" is no SlidingSyncVersion constant.
        val unreadable = listOf(
            "not sealed",
            seal("""{"accessToken":"t","userId":"u","deviceId":"d","homeserverUrl":"h","slidingSyncVersion":"V9"}"""),
        )
        for (stored in unreadable) {
            storage.write(SessionVault.KEY_SESSION, stored)
            // The stored value is passed as the assertion message, so a failure names the input
            // that was misread.
            assertEquals(stored, SessionVault.StoredSession.Unreadable, vault().loadSession())
        }
        // A blank refreshToken and an explicit JSON null for oauthData must both load as null.
        storage.write(
            SessionVault.KEY_SESSION,
            seal("""{"accessToken":"t","refreshToken":" ","userId":"u","deviceId":"d","homeserverUrl":"h","oauthData":null,"slidingSyncVersion":"NONE"}"""),
        )
        val session = (vault().loadSession() as SessionVault.StoredSession.Valid).session
        assertEquals(null, session.refreshToken)
        assertEquals(null, session.oauthData)
    }

    @Test
    fun theStoreKeyIsCreatedOnceAndKept() {
        // Removing the stored key makes the next storeKey call create one rather than read one.
        storage.remove(SessionVault.KEY_STORE_KEY)
        val key = vault().storeKey()
        assertEquals(SessionVault.STORE_KEY_BYTES, key.size)
        assertArrayEquals(key, vault().storeKey())
        // The stored value is the same key sealed by the cipher, not the raw bytes.
        assertArrayEquals(key, cipher.decrypt(storage.read(SessionVault.KEY_STORE_KEY)!!))
    }

    @Test
    fun aStoreKeyOfTheWrongLengthOrUndecryptableIsRefused() {
        // A key that decrypts cleanly but holds 16 bytes must be refused, which the test treats as
        // the wrong length.
        storage.write(SessionVault.KEY_STORE_KEY, cipher.encrypt(ByteArray(16)))
        assertThrows(StoreKeyUnreadableException::class.java) { vault().storeKey() }
        // A stored value the cipher never produced must be refused in the same way as a wrong
        // length.
        storage.write(SessionVault.KEY_STORE_KEY, "AAAA")
        assertThrows(StoreKeyUnreadableException::class.java) { vault().storeKey() }
    }

    @Test
    fun markersReadBackWithTheirLegacyNames() {
        assertEquals(RecoveryMarker.NONE, vault().marker())
        for (marker in listOf(RecoveryMarker.PERSIST_INCOMPLETE, RecoveryMarker.WIPE_INCOMPLETE)) {
            assertTrue(vault().writeMarker(marker))
            assertEquals(marker, vault().marker())
        }
        // The two old names map to the current markers, and any other stored text reads as
        // PERSIST_INCOMPLETE rather than NONE.
        val legacy = mapOf(
            "PERSIST_FAILED" to RecoveryMarker.PERSIST_INCOMPLETE,
            "DELETE_FAILED" to RecoveryMarker.WIPE_INCOMPLETE,
            "something else" to RecoveryMarker.PERSIST_INCOMPLETE,
        )
        for ((stored, marker) in legacy) {
            storage.write(SessionVault.KEY_RECOVERY, stored)
            assertEquals(stored, marker, vault().marker())
        }
        vault().clearMarker()
        assertEquals(RecoveryMarker.NONE, vault().marker())
    }
}
