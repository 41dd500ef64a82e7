/*
 * Drives the room list against a server seeded from rooms.json and checks rows, previews,
 * counters, invites and logout. Assertions read the list with listShows, while Homeserver calls
 * change server state behind the app so the tests can see the list follow it.
 */
package com.galrinia.chat.next

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.session.AppPhase
import com.galrinia.chat.next.session.SessionVault
import com.galrinia.chat.next.session.SignedOutReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.matrix.rustcomponents.sdk.ClientException
import stubs.homeserver.Homeserver

@RunWith(AndroidJUnit4::class)
class RoomListTest {
    @get:Rule
    val harness = AppHarness("src/test/data/rooms.json")

    @Test
    fun roomListShowsTheServersRoomsAndFollowsThem() {
        harness.signIn()
        harness.waitForText("Team")
        // Team: 3 unread from others after the read marker, one of them names alice. The direct
        // room notifies for both of its unread messages, and one names alice.
        for (text in listOf(
            "Bob: Standup moved", "Encrypted", "3 unread", "1 mentions", "1 notifications",
            "Unnamed room", "Direct", "Unable to decrypt message", "2 unread", "2 notifications",
            "Ops", "New activity", "Quiet",
            "Design", "Invited by Carol", "Join",
        )) {
            assertTrue(text, harness.listShows(text))
        }
        // Only each room's latest preview is listed, so older message text must not appear.
        assertFalse(harness.listShows("Old times"))
        // The invited room's message text stays hidden while the room is only an invite; the join
        // test below expects it to show once joined.
        assertFalse(harness.listShows("secret plans", substring = true))

        // A message posted on the server after the list is built must reach the Quiet room's row
        // as a new preview.
        Homeserver.post("!quiet:x", "@carol:chat.example", "anyone here?")
        harness.waitUntil { harness.listShows("Carol: anyone here?") }
    }

    @Test
    fun joinMakesTheInvitedRoomJoined() {
        harness.signIn()
        harness.waitForText("Team")
        assertTrue(harness.listShows("Join"))
        harness.click("Join")
        harness.waitUntil { harness.listShows("Carol: secret plans") }
        assertFalse(harness.shows("Invited by Carol"))
        val token = (harness.container.vault.loadSession() as SessionVault.StoredSession.Valid).session.accessToken
        // Checks the join on the server side too: the room's membership there must read join for
        // this account's token.
        assertEquals("join", Homeserver.rooms(token).first { it.id == "!design:x" }.membership)
    }

    @Test
    fun logoutAsksFirstThenEndsTheSessionEverywhere() {
        harness.signIn()
        // Read before logout, because the vault is empty afterwards and the token is needed to ask
        // the server whether it still works.
        val token = (harness.container.vault.loadSession() as SessionVault.StoredSession.Valid).session.accessToken
        harness.clickIcon("Log out")
        // Dismissing the confirmation must leave the phase and the room list untouched.
        harness.click("Stay signed in")
        assertEquals(AppPhase.SignedIn(ALICE), harness.container.coordinator.phase.value)
        assertTrue(harness.shows("Team"))

        harness.clickIcon("Log out")
        harness.click("Log out")
        harness.waitForPhase(AppPhase.SignedOut(SignedOutReason.NONE))
        harness.waitForText("Sign in")
        assertEquals(SessionVault.StoredSession.Absent, harness.container.vault.loadSession())
        // The server must refuse the old token, so logout ended the session there too, not only on
        // the device.
        assertTrue(runCatching { Homeserver.whoami(token) }.exceptionOrNull() is ClientException)
    }
}
