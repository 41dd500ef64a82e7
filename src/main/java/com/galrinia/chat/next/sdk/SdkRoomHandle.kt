package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.ClientException

/** SDK room: joins and reports snapshots. */
interface SdkRoomHandle {
    val id: String

    /** Joins the room; throws [ClientException] when the join fails. */
    @Throws(ClientException::class)
    suspend fun join()

    /**
     * May be null, so callers must handle a missing snapshot, as observeInfo listeners do.
     */
    suspend fun info(): RoomSnapshot?

    suspend fun latestEventPreview(): RoomPreview?

    /** Observe this room's snapshot changes. Cancel the handle to stop observing. */
    fun observeInfo(listener: (RoomSnapshot?) -> Unit): SdkCancellable
}
