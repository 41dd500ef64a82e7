package com.galrinia.chat.next.sdk

/**
 * Opaque room-list delta.
 *
 * [Added] carries the room id of each added entry; [Rescan] signals that the list must be
 * rebuilt.
 */
sealed interface SdkRoomListDiff {
    /** Entries added into the current window, identified by their room ids. */
    data class Added(val roomIds: List<String>) : SdkRoomListDiff

    /** The window must be rebuilt from scratch. */
    data object Rescan : SdkRoomListDiff
}
