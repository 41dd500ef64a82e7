/*
 * Adapts the SDK RoomListService to SdkRoomListSource. State updates are translated into
 * SdkRoomListPhase and forwarded to the observer, and allRooms wraps the service's list in
 * SdkRoomListImpl. Unlike SdkRoomListImpl, this class does not catch exceptions from the SDK
 * calls, so they reach the caller.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.RoomListService
import org.matrix.rustcomponents.sdk.RoomListServiceState
import org.matrix.rustcomponents.sdk.RoomListServiceStateListener

internal class SdkRoomListSourceImpl(
    private val service: RoomListService,
) : SdkRoomListSource {
    override fun observeState(observer: (SdkRoomListPhase) -> Unit): SdkCancellable {
        val handle = service.state(object : RoomListServiceStateListener {
            // Runs for every state the service reports until the returned SdkCancellable cancels
            // the handle.
            override fun onUpdate(state: RoomListServiceState) = observer(state.toSdkRoomListPhase())
        })
        return SdkCancellable { handle.cancel() }
    }

    /**
     * Builds a new wrapper on every call.
     */
    override suspend fun allRooms(): SdkRoomList = SdkRoomListImpl(service.allRooms())

    internal fun RoomListServiceState.toSdkRoomListPhase(): SdkRoomListPhase =
        when (this) {
            RoomListServiceState.INITIAL -> SdkRoomListPhase.INITIAL
            RoomListServiceState.SETTING_UP -> SdkRoomListPhase.SETTING_UP
            RoomListServiceState.RECOVERING -> SdkRoomListPhase.RECOVERING
            RoomListServiceState.RUNNING -> SdkRoomListPhase.RUNNING
            RoomListServiceState.ERROR -> SdkRoomListPhase.ERROR
            RoomListServiceState.TERMINATED -> SdkRoomListPhase.TERMINATED
        }
}
