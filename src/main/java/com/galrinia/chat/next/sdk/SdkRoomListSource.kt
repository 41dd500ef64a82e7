/*
 * Contract for watching room list service phases and obtaining the all-rooms list.
 */
package com.galrinia.chat.next.sdk

interface SdkRoomListSource {
    fun observeState(observer: (SdkRoomListPhase) -> Unit): SdkCancellable
    suspend fun allRooms(): SdkRoomList
}
