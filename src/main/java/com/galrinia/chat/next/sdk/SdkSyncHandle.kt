/*
 * Sync service handle: room list access, phase observation, start, stop and disposal.
 */
package com.galrinia.chat.next.sdk

interface SdkSyncHandle {
    fun roomListSource(): SdkRoomListSource
    fun observeState(observer: (SdkSyncPhase) -> Unit): SdkCancellable
    suspend fun start()
    suspend fun stop()
    fun dispose()
}
