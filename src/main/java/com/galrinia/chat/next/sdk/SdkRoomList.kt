package com.galrinia.chat.next.sdk

/**
 * Session-scoped window over the SDK room list.
 *
 * [observeEntries] returns an [SdkRoomListStream] and [observeLoadingState] returns an
 * opportunistic [SdkCancellable]. Every emission is a batch of opaque [SdkRoomListDiff]s;
 * no SDK type crosses into the repository layer.
 */
interface SdkRoomList {
    /** Observes the room-list entries in a window of [pageSize] rooms. */
    fun observeEntries(pageSize: Int, listener: (List<SdkRoomListDiff>) -> Unit): SdkRoomListStream

    /** Opportunistic subscription to the room-list loading state. */
    fun observeLoadingState(listener: (Int?) -> Unit): SdkCancellable
}
