/*
 * Walks through single sign-on from the sign-in screen: the browser request, the callback link
 * that returns, and the failure reports. Tests tap buttons and open links through the harness,
 * then check the coordinator's phase, the stored session, the persisted SSO attempt and the
 * support code shown. Each support code reads stage then category, so CALLBACK-CALLBACK is a
 * callback-stage failure of the callback category.
 */
package com.galrinia.chat.next

import android.content.ClipboardManager
import android.content.Context
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.auth.FileSsoAttemptStore
import com.galrinia.chat.next.diagnostics.DiagnosticsFormatter
import com.galrinia.chat.next.session.AppPhase
import com.galrinia.chat.next.session.SessionVault
import com.galrinia.chat.next.session.SignedOutReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import stubs.homeserver.Homeserver

@RunWith(AndroidJUnit4::class)
class SignInTest {
    @get:Rule
    val harness = AppHarness()

    @Test
    fun startShowsSignInWithThePlatformReady() {
        harness.waitForText("Sign in")
        assertEquals("READY", harness.container.platformState())
        assertEquals(AppPhase.SignedOut(SignedOutReason.NONE), harness.container.coordinator.phase.value)
    }

    @Test
    fun signInOpensTheSsoPageAndWaits() {
        harness.click("Sign in")
        val url = harness.browserUrl()
        // The URL must target the SSO redirect endpoint and carry a redirectUrl in the app's own
        // link scheme.
        assertTrue(url, url.startsWith("https://api.chatvendor.example/_matrix/client/v3/login/sso/redirect?redirectUrl=examplechat"))
        harness.waitForText("Waiting for the browser", substring = true)
        harness.waitForText("Cancel")
        // The pending attempt is written to file storage so it can outlive the process, which the
        // process-death test relies on.
        assertNotNull(FileSsoAttemptStore(harness.app).load())
    }

    @Test
    fun callbackSignsInAndSavesTheSession() {
        harness.signIn()
        val saved = harness.container.vault.loadSession() as SessionVault.StoredSession.Valid
        assertEquals(ALICE, saved.session.userId)
        // The saved token must still be accepted by the server.
        assertEquals(Homeserver.whoami(saved.session.accessToken), ALICE)
    }

    @Test
    fun malformedForeignAndReplayedLinksAreRejected() {
        harness.click("Sign in")
        // completeSso gives the valid callback link for the attempt that the browser URL carries;
        // the loop tries two bad links before it.
        val callback = Homeserver.completeSso(harness.browserUrl(), ALICE)
        // The first link lacks a nonce and a token; the second keeps everything but points at an
        // attempt id that was never started.
        for (link in listOf(
            "examplechat://sso-callback/complete?attempt=a1",
            callback.replace(Regex("attempt=[^&]*"), "attempt=someone-else"),
        )) {
            harness.openLink(link)
            harness.waitForText("The sign-in link was not accepted", substring = true)
            harness.waitForText("Support code: CALLBACK-CALLBACK")
            // Cleared so the next link's report is a fresh one and the wait cannot pass on the
            // previous text.
            harness.container.coordinator.clearDiagnostics()
        }
        // The rejected links did not use up the attempt, so the valid callback still signs in.
        harness.openLink(callback)
        harness.waitForText("Rooms")
        harness.clickIcon("Log out")
        harness.click("Log out")
        harness.waitForText("Sign in")
        // Replaying the consumed callback after logout must be refused and leave the phase signed
        // out.
        harness.openLink(callback)
        harness.waitForText("Support code: CALLBACK-CALLBACK")
        assertEquals(AppPhase.SignedOut(SignedOutReason.NONE), harness.container.coordinator.phase.value)
    }

    @Test
    fun attemptSavedBeforeProcessDeathStillCompletes() {
        harness.click("Sign in")
        val callback = Homeserver.completeSso(harness.browserUrl(), ALICE)
        // The restart drops in-memory state, so the callback must complete from the attempt stored
        // on disk.
        harness.restart()
        harness.openLink(callback)
        harness.waitForPhase(AppPhase.SignedIn(ALICE))
        harness.waitForText("Rooms")
    }

    @Test
    fun cancelAbandonsTheAttempt() {
        harness.click("Sign in")
        harness.click("Cancel")
        harness.waitForText("Sign in")
        // Cancel removes the stored attempt as well as clearing the in-memory flag.
        assertNull(FileSsoAttemptStore(harness.app).load())
        assertTrue(!harness.container.coordinator.ssoAttemptActive.value)
    }

    @Test
    fun browserFailureShowsTheReportAndCopiesDiagnostics() {
        // Robolectric then checks that a started intent resolves to an activity, and none is
        // registered, so opening the browser fails.
        shadowOf(harness.app).checkActivities(true)
        harness.click("Sign in")
        harness.waitForText("No browser could open the sign-in page.")
        harness.waitForText("Support code: BROWSER-BROWSER")
        harness.click("Copy diagnostics")
        harness.waitForText("Diagnostics copied")
        val clip = harness.app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard must hold exactly the formatted report for the current diagnostics, with
        // READY as the platform state.
        val expected = DiagnosticsFormatter.format(harness.container.coordinator.diagnostics.value!!, "READY")
        assertEquals(expected, clip.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun refusedLoginTokenShowsTheSdkError() {
        harness.click("Sign in")
        val callback = Homeserver.completeSso(harness.browserUrl(), ALICE)
        // The regex replaces everything from loginToken= to the end of the link, so the callback
        // stays well formed but carries a token the server refuses; the failure is reported at the
        // exchange stage as AUTH.
        harness.openLink(callback.replace(Regex("loginToken=.*"), "loginToken=spent"))
        harness.waitForText("Support code: EXCHANGE-AUTH")
        harness.waitForText("Sign-in failed.")
    }
}
