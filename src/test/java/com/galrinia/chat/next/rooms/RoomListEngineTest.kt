/*
 * Drives RoomListEngine against the fakes to check how sync diffs, room info updates, paging,
 * joins and stop shape its list of rows. The engine gets the fake client, a flow holding the fake
 * sync and the test's backgroundScope. Test code fires the callbacks the engine registered on the
 * fakes, then calls runCurrent so the engine's queued work finishes before the assertions.
 */
package com.galrinia.chat.next.rooms

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.galrinia.chat.next.sdk.FakeClient
import com.galrinia.chat.next.sdk.FakeRoom
import com.galrinia.chat.next.sdk.FakeSync
import com.galrinia.chat.next.sdk.RoomMembership
import com.galrinia.chat.next.sdk.RoomPreview
import com.galrinia.chat.next.sdk.SdkRoomFilter
import com.galrinia.chat.next.sdk.SdkRoomListDiff
import com.galrinia.chat.next.sdk.SdkSyncHandle
import com.galrinia.chat.next.sdk.snapshot
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

/** Under Robolectric: runTest reaches Dispatchers.Main, which must be the sandbox's looper. */
@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(AndroidJUnit4::class)
class RoomListEngineTest {
    private val sync = FakeSync()
    private val client = FakeClient(sync)
    /**
     * While this holds a sync handle, started engines subscribe to its room list; set to null, a
     * start falls back to the client's rooms.
     */
    private val service = MutableStateFlow<SdkSyncHandle?>(sync)

    /**
     * Registers the room with the client so roomIds and room lookups find it; its display name is
     * the id in upper case.
     */
    private fun room(id: String, membership: RoomMembership = RoomMembership.JOINED) =
        FakeRoom(id, snapshot(id.uppercase(), membership)).also { client.rooms[id] = it }

    /**
     * backgroundScope is cancelled when runTest ends, so the engine's coroutines need no explicit
     * stop; runCurrent lets start finish subscribing before the callbacks are used.
     */
    private fun TestScope.started() =
        RoomListEngine({ client }, service, backgroundScope, logSink = {}).also { it.start(); runCurrent() }

    private fun RoomListEngine.ids() = items.value.map { it.roomId }

    @Test
    fun addedRoomsBecomeRowsThatFollowObserveInfoAndLeftRoomsDrop() = runTest {
        val a = room("a")
        val b = room("b")
        room("gone", RoomMembership.LEFT)
        val engine = started()
        assertEquals(SdkRoomFilter.NON_LEFT, sync.filter)
        // gone is in the diff, but its snapshot says LEFT, so no row is made for it.
        sync.entries!!(listOf(SdkRoomListDiff.Added(listOf("a", "b", "gone"))))
        runCurrent()
        assertEquals(listOf("a", "b"), engine.ids())

        b.preview = RoomPreview.Message("Bob", "hi")
        // The new preview is set before the info update, so the row picks it up when it refreshes
        // on that update.
        b.listener!!(snapshot("Bee", unread = 4))
        a.listener!!(snapshot("A", RoomMembership.LEFT))
        runCurrent()
        val row = engine.items.value.single()
        assertEquals(listOf("Bee", 4L, UiPreview.Message("Bob", "hi")), listOf(row.displayName, row.unreadMessages, row.preview))
        // The room that became LEFT loses its row, and its info listener is cancelled.
        assertNull(a.listener)
    }

    @Test
    fun rescanRebuildsFromTheClientsRoomsAsDoesAStartWithoutSync() = runTest {
        room("a")
        room("b")
        val engine = started()
        sync.entries!!(listOf(SdkRoomListDiff.Added(listOf("a"))))
        runCurrent()
        // a is removed from the client and c is added; Rescan rebuilds from client.rooms in map
        // order, giving b then c.
        client.rooms.remove("a")
        room("c")
        sync.entries!!(listOf(SdkRoomListDiff.Rescan))
        runCurrent()
        assertEquals(listOf("b", "c"), engine.ids())

        engine.stop()
        // With no sync handle, start lists the client's rooms directly.
        service.value = null
        engine.start()
        runCurrent()
        assertEquals(listOf("b", "c"), engine.ids())
    }

    @Test
    fun aNextPageIsAskedOnlyWhileFewerRoomsShowThanTheMaximum() = runTest {
        room("a")
        room("b")
        val engine = started()
        // Called before any loading state has arrived, so no page is added.
        engine.loadNextPage()
        sync.entries!!(listOf(SdkRoomListDiff.Added(listOf("a", "b"))))
        runCurrent()
        // A maximum of 3 with 2 rows shown allows one page; with a maximum of 2 the next call adds
        // none, which leaves pages at 1.
        sync.loading!!(3)
        engine.loadNextPage()
        sync.loading!!(2)
        engine.loadNextPage()
        assertEquals(1, sync.pages)
    }

    @Test
    fun aRefusedJoinKeepsTheInviteAndStopClearsEverything() = runTest {
        val invite = room("i", RoomMembership.INVITED).apply { joinFails = true }
        val engine = started()
        sync.entries!!(listOf(SdkRoomListDiff.Added(listOf("i"))))
        // The join runs right after the diff with no runCurrent in between, and the refused join
        // leaves the row as an invite.
        engine.join("i")
        runCurrent()
        assertEquals(UiMembership.INVITED, engine.items.value.single().membership)
        invite.joinFails = false
        engine.join("i")
        runCurrent()
        assertEquals(UiMembership.JOINED, engine.items.value.single().membership)

        // stop empties the rows and cancels the room listener, the entries stream and the loading
        // observer, which the fakes show as null fields.
        engine.stop()
        runCurrent()
        assertTrue(engine.items.value.isEmpty())
        assertNull(invite.listener)
        assertNull(sync.entries)
        assertNull(sync.loading)
    }
}
