/*
 * Stands in for the SDK handles so the engines can be driven without a server. FakeClient hands
 * out one FakeSync and a map of FakeRoom values. FakeSync is the sync service, the room list and
 * the entry stream at once, so each callback an engine registers lands in one of its public
 * fields, where a test can call it or check that it was cancelled. Counters record builds, starts,
 * stops and pages, and flags make start or join throw.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.Session

/** Test doubles of the sdk layer, for the engines' rules. */
class FakeClient(
    var sync: SdkSyncHandle? = null,
    val rooms: MutableMap<String, FakeRoom> = linkedMapOf(),
) : SdkClientHandle {
    /**
     * Counts finish calls, including the ones that throw.
     */
    var builds = 0

    override fun syncServiceBuilder() = object : SdkSyncBuilder {
        // Throws a ClientException when no sync is set, so a failed sync build can be tested.
        override suspend fun finish(): SdkSyncHandle {
            builds++
            return sync ?: throw ClientException.Generic("no sync", null)
        }
    }

    /**
     * Order follows insertion, because the default map is a linkedMapOf.
     */
    override fun roomIds() = rooms.keys.toList()
    override fun room(roomId: String) = rooms[roomId]
    /**
     * Members not needed by the engine tests throw if they are reached.
     */
    override suspend fun restoreSession(session: Session) = error("unused")
    override fun session(): Session? = error("unused")
    override fun userId(): String? = error("unused")
    override suspend fun startSsoLogin(redirectUrl: String): SdkSsoHandle = error("unused")
    override suspend fun logoutBestEffort() = error("unused")
    override fun destroy() = error("unused")
}

/**
 * info returns the current snapshot, so tests change a row by replacing the snapshot or by calling
 * the stored listener.
 */
class FakeRoom(override val id: String, var snapshot: RoomSnapshot?, var preview: RoomPreview = RoomPreview.Empty) : SdkRoomHandle {
    /**
     * Holds only the latest observer; cancelling the returned handle clears it, which tests read
     * as unsubscribed.
     */
    var listener: ((RoomSnapshot?) -> Unit)? = null
    var joinFails = false

    override suspend fun join() {
        if (joinFails) throw ClientException.Generic("refused", null)
        // A null snapshot stays null.
        snapshot = snapshot?.copy(membership = RoomMembership.JOINED)
    }

    override suspend fun info() = snapshot
    override suspend fun latestEventPreview() = preview
    override fun observeInfo(listener: (RoomSnapshot?) -> Unit): SdkCancellable {
        this.listener = listener
        return SdkCancellable { this.listener = null }
    }
}

/**
 * allRooms returns this instance and observeEntries returns it as the stream, so cancel on that
 * stream clears entries.
 */
class FakeSync : SdkSyncHandle, SdkRoomList, SdkRoomListStream {
    var phaseObserver: ((SdkSyncPhase) -> Unit)? = null
    var entries: ((List<SdkRoomListDiff>) -> Unit)? = null
    var loading: ((Int?) -> Unit)? = null
    var filter: SdkRoomFilter? = null
    var starts = 0
    var stops = 0
    var pages = 0
    var failStart = false
    var disposed = false

    override fun roomListSource() = object : SdkRoomListSource {
        // The room list state observer is never stored or called.
        override fun observeState(observer: (SdkRoomListPhase) -> Unit) = SdkCancellable {}
        override suspend fun allRooms() = this@FakeSync
    }
    override fun observeState(observer: (SdkSyncPhase) -> Unit): SdkCancellable {
        phaseObserver = observer
        return SdkCancellable { phaseObserver = null }
    }
    override suspend fun start() {
        // A failing start throws before counting, so starts counts only successful calls.
        if (failStart) throw IllegalStateException("start failed")
        starts++
    }
    override suspend fun stop() {
        stops++
    }
    override fun dispose() {
        disposed = true
    }

    override fun observeEntries(pageSize: Int, listener: (List<SdkRoomListDiff>) -> Unit): SdkRoomListStream {
        entries = listener
        return this
    }
    override fun observeLoadingState(listener: (Int?) -> Unit): SdkCancellable {
        loading = listener
        return SdkCancellable { loading = null }
    }

    override fun setFilter(filter: SdkRoomFilter): Boolean {
        this.filter = filter
        return true
    }
    override fun addOnePage() {
        pages++
    }
    override fun cancel() {
        entries = null
    }
}

/**
 * Only the name, membership and unread count vary; every other field gets a fixed empty value.
 */
fun snapshot(name: String?, membership: RoomMembership = RoomMembership.JOINED, unread: Long = 0) =
    RoomSnapshot(name, null, membership, false, null, unread, 0, 0, null)
