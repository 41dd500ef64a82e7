/*
 * Restarts the app over saved session state and checks which phase and screen the start lands on.
 * Each test signs in first, so the vault holds a sealed session. The test then changes the stored
 * session, the recovery marker or the server, calls restart and reads the coordinator's phase. The
 * second test's steps build on each other: the session stays removed from the PERSIST_INCOMPLETE
 * step until it is written back before the revoke, and each marker write replaces the last.
 */
package com.galrinia.chat.next

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.session.AppPhase
import com.galrinia.chat.next.session.RecoveryMarker
import com.galrinia.chat.next.session.SessionVault
import com.galrinia.chat.next.session.SharedPrefsSecretStorage
import com.galrinia.chat.next.session.SignedOutReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.homeserver.Homeserver

@RunWith(AndroidJUnit4::class)
class RestoreTest {
    @get:Rule
    val harness = AppHarness()

    /**
     * A getter rather than a stored value, so every read goes through harness.container again and
     * follows the container that exists after a restart.
     */
    private val phase get() = harness.container.coordinator.phase.value

    @Test
    fun savedSessionRestoresWithoutSigningIn() {
        harness.signIn()
        harness.restart()
        assertEquals(AppPhase.SignedIn(ALICE), phase)
        harness.waitForText("Rooms")
        harness.waitUntil { harness.listShows("General") }
    }

    @Test
    fun recoveryMarkersUnreadableDataAndRejectedRestoresBlockTheStart() {
        harness.signIn()
        val storage = SharedPrefsSecretStorage(harness.app)
        // Kept so the same sealed value can be written back later for the rejected-restore step.
        val saved = storage.read(SessionVault.KEY_SESSION)!!

        storage.remove(SessionVault.KEY_SESSION)
        harness.container.vault.writeMarker(RecoveryMarker.PERSIST_INCOMPLETE)
        harness.restart()
        assertEquals(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE), phase)
        harness.waitForText("Your session could not be saved on this device.")
        harness.waitForText("Support code: STATE-PERSISTINCOMPLETE")

        // The session is still absent here; only the marker kind changes, and this kind offers no
        // Retry.
        harness.container.vault.writeMarker(RecoveryMarker.WIPE_INCOMPLETE)
        harness.restart()
        assertEquals(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE), phase)
        harness.waitForText("Saved data could not be fully removed.")
        assertFalse(harness.shows("Retry"))

        harness.container.vault.clearMarker()
        // With no marker set, any value that is not a sealed session must be reported as
        // unreadable rather than absent.
        storage.write(SessionVault.KEY_SESSION, "not a sealed session")
        harness.restart()
        assertEquals(AppPhase.SignedOut(SignedOutReason.UNREADABLE_DATA), phase)
        harness.waitForText("Saved data on this device cannot be read.")

        storage.write(SessionVault.KEY_SESSION, saved)
        // The sealed data is readable again, so this checks the case where the server refuses to
        // restore a well-formed stored session.
        Homeserver.revoke(ALICE)
        harness.restart()
        assertEquals(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED), phase)
        harness.waitForText("Your saved session could not be restored.")
    }

    @Test
    fun retryAndDiscardRecoverABlockedStart() {
        harness.signIn()
        // An unreachable server during restore lands in the same RESTORE_REJECTED phase as a
        // revoked session, but here Retry succeeds once the server is back.
        Homeserver.setReachable(false)
        harness.restart()
        assertEquals(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED), phase)
        Homeserver.setReachable(true)
        harness.click("Retry")
        harness.waitForPhase(AppPhase.SignedIn(ALICE))
        harness.waitForText("Rooms")

        harness.container.vault.writeMarker(RecoveryMarker.WIPE_INCOMPLETE)
        harness.restart()
        // Discard clears both the stored session and the marker, which the last two assertions
        // check.
        harness.click("Discard saved data")
        harness.waitForPhase(AppPhase.SignedOut(SignedOutReason.NONE))
        harness.waitForText("Sign in")
        assertEquals(SessionVault.StoredSession.Absent, harness.container.vault.loadSession())
        assertTrue(harness.container.vault.marker() == RecoveryMarker.NONE)
    }
}
