/*
 * Wraps the SDK RoomList behind SdkRoomList. Entry updates become SdkRoomListDiff batches, and
 * loading-state updates become an optional room count. observeEntries subscribes first, then
 * exposes the SDK controller and stream handle through a single SdkRoomListStream.
 * observeLoadingState returns a cancellable around the state stream. If either SDK call throws,
 * the caller gets an object that does nothing instead of an exception.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomList
import org.matrix.rustcomponents.sdk.RoomListEntriesDynamicFilterKind
import org.matrix.rustcomponents.sdk.RoomListEntriesListener
import org.matrix.rustcomponents.sdk.RoomListEntriesUpdate
import org.matrix.rustcomponents.sdk.RoomListLoadingState
import org.matrix.rustcomponents.sdk.RoomListLoadingStateListener

internal class SdkRoomListImpl(
    private val roomList: RoomList,
) : SdkRoomList {
    override fun observeEntries(pageSize: Int, listener: (List<SdkRoomListDiff>) -> Unit): SdkRoomListStream =
        try {
            // A negative pageSize wraps on toUInt, so -1 becomes 4294967295.
            val result = roomList.entriesWithDynamicAdapters(pageSize.toUInt(), object : RoomListEntriesListener {
                override fun onUpdate(updates: List<RoomListEntriesUpdate>) {
                    // Each SDK batch is mapped in order and delivered to the listener as one list.
                    listener(updates.map(::toDiff))
                }
            })
            // The returned stream captures both objects: filtering and paging go through the
            // controller, and cancel only stops the entries stream.
            val controller = result.controller()
            val handle = result.entriesStream()
            object : SdkRoomListStream {
                override fun setFilter(filter: SdkRoomFilter): Boolean = controller.setFilter(filter.toFilterKind())
                override fun addOnePage() { controller.addOnePage() }
                override fun cancel() { handle.cancel() }
            }
        } catch (e: Throwable) {
            // Fall back to a stream that does nothing when the SDK call fails
            object : SdkRoomListStream {
                /**
                 * Returning false tells the caller that no filter was applied.
                 */
                override fun setFilter(filter: SdkRoomFilter): Boolean = false
                override fun addOnePage() {}
                override fun cancel() {}
            }
        }

    override fun observeLoadingState(listener: (Int?) -> Unit): SdkCancellable =
        try {
            val result = roomList.loadingState(object : RoomListLoadingStateListener {
                override fun onUpdate(state: RoomListLoadingState) {
                    // A state other than Loaded, or a Loaded state with no maximum, reports null.
                    val maximum = (state as? RoomListLoadingState.Loaded)?.maximumNumberOfRooms?.toInt()
                    listener(maximum)
                }
            })
            SdkCancellable { result.stateStream.cancel() }
        } catch (e: Throwable) {
            SdkCancellable {}
        }

    internal fun SdkRoomFilter.toFilterKind(): RoomListEntriesDynamicFilterKind =
        when (this) {
            SdkRoomFilter.NON_LEFT -> RoomListEntriesDynamicFilterKind.NonLeft
        }

    /**
     * Updates that carry rooms become Added with their ids and lose their positions, and a Set
     * replacement is also reported as Added. Removals and clears have no ids to report, so they
     * map to Rescan. Reset maps to Rescan as well, even though it carries values.
     */
    internal fun toDiff(update: RoomListEntriesUpdate): SdkRoomListDiff =
        when (update) {
            is RoomListEntriesUpdate.Append -> SdkRoomListDiff.Added(update.values.map(Room::id))
            is RoomListEntriesUpdate.Insert -> SdkRoomListDiff.Added(listOf(update.value.id()))
            is RoomListEntriesUpdate.Set -> SdkRoomListDiff.Added(listOf(update.value.id()))
            is RoomListEntriesUpdate.PushFront -> SdkRoomListDiff.Added(listOf(update.value.id()))
            is RoomListEntriesUpdate.PushBack -> SdkRoomListDiff.Added(listOf(update.value.id()))
            is RoomListEntriesUpdate.Reset,
            is RoomListEntriesUpdate.Remove,
            is RoomListEntriesUpdate.PopFront,
            is RoomListEntriesUpdate.PopBack,
            is RoomListEntriesUpdate.Truncate,
            is RoomListEntriesUpdate.Clear -> SdkRoomListDiff.Rescan
        }
}
