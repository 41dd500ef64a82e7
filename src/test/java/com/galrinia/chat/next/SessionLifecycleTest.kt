/*
 * Checks how a signed-in session reacts to changes on the server and in the app's lifecycle.
 * Expiry and revocation ask for a new sign-in. Sync follows foreground and background and recovers
 * from errors, and refreshed tokens are saved. The last test swaps the vault's keystore entry to
 * make a save fail, then puts the original key back to show that Retry recovers.
 */
package com.galrinia.chat.next

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.sdk.SdkSyncPhase
import com.galrinia.chat.next.session.AppPhase
import com.galrinia.chat.next.session.SessionVault
import com.galrinia.chat.next.session.SignedOutReason
import java.security.KeyStore
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import stubs.homeserver.Homeserver

@RunWith(AndroidJUnit4::class)
class SessionLifecycleTest {
    @get:Rule
    val harness = AppHarness()

    /**
     * A getter, so it reads the sync engine of the current container on every use.
     */
    private val sync get() = harness.container.syncEngine.phase

    private fun savedToken() =
        (harness.container.vault.loadSession() as SessionVault.StoredSession.Valid).session.accessToken

    @Test
    fun authErrorsAskToSignInAgain() {
        harness.signIn()
        Homeserver.expire(ALICE)
        // Expiry is a soft logout. It is kept apart from the revocation case below, which shows a
        // different message.
        harness.waitForPhase(AppPhase.ReauthRequired(ALICE, softLogout = true))
        harness.waitForText("Your session has expired. Sign in again to continue.")
        harness.click("Sign in again")
        harness.waitForPhase(AppPhase.SignedOut(SignedOutReason.NONE))

        harness.signIn()
        Homeserver.revoke(ALICE)
        harness.waitForText("Your session was ended by the server. Sign in again to continue.")
        harness.click("Sign in again")
        harness.waitForText("Sign in")
        // After revocation, signing in again also clears the stored session.
        assertEquals(SessionVault.StoredSession.Absent, harness.container.vault.loadSession())
    }

    @Test
    fun syncPausesInTheBackgroundAndRestartsAfterAnError() {
        harness.signIn()
        harness.waitUntil { sync.value == SdkSyncPhase.RUNNING }

        harness.moveApp(toForeground = false)
        // Background stops sync to IDLE and foreground starts it again.
        harness.waitUntil { sync.value == SdkSyncPhase.IDLE }
        harness.moveApp(toForeground = true)
        harness.waitUntil { sync.value == SdkSyncPhase.RUNNING }

        Homeserver.setReachable(false)
        harness.waitUntil { sync.value == SdkSyncPhase.ERROR }
        Homeserver.setReachable(true)
        // After the server is back, the test cycles the app through background and foreground, and
        // that brings sync from ERROR back to RUNNING.
        harness.moveApp(toForeground = false)
        harness.moveApp(toForeground = true)
        harness.waitUntil { sync.value == SdkSyncPhase.RUNNING }
        Homeserver.post("!general:chat.example", "@bob:chat.example", "back online")
        // The new message must reach the list, which shows sync delivers events again after
        // recovering.
        harness.waitUntil { harness.listShows("Bob: back online") }
    }

    @Test
    fun refreshedSessionsAreSavedAndARefusedSaveBlocks() {
        harness.signIn()
        val first = savedToken()
        Homeserver.refresh(ALICE)
        // The refreshed token is saved in the background, so the test polls until the stored token
        // differs.
        harness.waitUntil { savedToken() != first }
        assertEquals(ALICE, Homeserver.whoami(savedToken()))

        // The device keystore's key becomes unusable, so the vault refuses the next save.
        val keys = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // The original key is kept so it can be put back before Retry.
        val key = keys.getKey(VAULT_KEY, null)
        keys.setKeyEntry(VAULT_KEY, SecretKeySpec(ByteArray(3), "AES"), null, null)
        Homeserver.refresh(ALICE)
        harness.waitForPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
        harness.waitForText("Your session could not be saved on this device.")

        // With the original key back, Retry saves the session and returns to SignedIn with a token
        // the server accepts.
        keys.setKeyEntry(VAULT_KEY, key, null, null)
        harness.click("Retry")
        harness.waitForPhase(AppPhase.SignedIn(ALICE))
        assertEquals(ALICE, Homeserver.whoami(savedToken()))
    }

    private companion object {
        /**
         * Must be the alias the vault uses for its keystore key; otherwise swapping the entry
         * would not affect saves.
         */
        const val VAULT_KEY = "galrinia_next_vault"
    }
}
