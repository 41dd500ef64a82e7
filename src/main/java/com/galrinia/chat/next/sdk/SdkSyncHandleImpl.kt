package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.SyncService
import org.matrix.rustcomponents.sdk.SyncServiceState
import org.matrix.rustcomponents.sdk.SyncServiceStateObserver

internal class SdkSyncHandleImpl(
    private val service: SyncService,
) : SdkSyncHandle {
    override fun roomListSource(): SdkRoomListSource = SdkRoomListSourceImpl(service.roomListService())

    override fun observeState(observer: (SdkSyncPhase) -> Unit): SdkCancellable {
        val handle = service.state(object : SyncServiceStateObserver {
            override fun onUpdate(state: SyncServiceState) = observer(state.toSdkSyncPhase())
        })
        return SdkCancellable { handle.cancel() }
    }

    override suspend fun start() = service.start()

    override suspend fun stop() = service.stop()

    override fun dispose() = service.destroy()

    /**
     * The when is exhaustive, so a new SDK state will not compile until mapped here.
     */
    internal fun SyncServiceState.toSdkSyncPhase(): SdkSyncPhase =
        when (this) {
            SyncServiceState.IDLE -> SdkSyncPhase.IDLE
            SyncServiceState.RUNNING -> SdkSyncPhase.RUNNING
            SyncServiceState.TERMINATED -> SdkSyncPhase.TERMINATED
            SyncServiceState.ERROR -> SdkSyncPhase.ERROR
            SyncServiceState.OFFLINE -> SdkSyncPhase.OFFLINE
        }
}
