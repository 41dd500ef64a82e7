/*
 * Wraps one SDK sync service in a lifecycle guarded by a single mutex. attach builds the service
 * and subscribes to its phase changes, resume and pause start and stop it, restartIfFailed starts
 * it again after an error or terminated phase, and detach stops, unsubscribes and disposes it.
 * Phase and service are published as state flows.
 */
package com.galrinia.chat.next.sync

import com.galrinia.chat.next.sdk.SdkCancellable
import com.galrinia.chat.next.sdk.SdkClientHandle
import com.galrinia.chat.next.sdk.SdkSyncHandle
import com.galrinia.chat.next.sdk.SdkSyncPhase
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SyncEngine(
    private val logger: (String) -> Unit,
) {
    private val _phase = MutableStateFlow(SdkSyncPhase.IDLE)
    val phase: StateFlow<SdkSyncPhase> = _phase.asStateFlow()

    private val _service = MutableStateFlow<SdkSyncHandle?>(null)
    val service: StateFlow<SdkSyncHandle?> = _service.asStateFlow()

    private val mutex = Mutex()
    private var running = false
    private var epoch = 0
    private var stateSubscription: SdkCancellable? = null

    suspend fun attach(client: SdkClientHandle?): Boolean = mutex.withLock {
        // An existing service means attach returns true without building a second one.
        if (_service.value != null) return true
        if (client == null) return false
        val builtService = try {
            client.syncServiceBuilder().finish()
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the generic catch below does not swallow coroutine
            // cancellation.
            throw e
        } catch (e: Throwable) {
            logger("sync service build failed")
            return false
        }

        try {
            // Callbacks from an older subscription are ignored once the epoch moves on.
            val localEpoch = ++epoch
            stateSubscription = builtService.observeState { newPhase ->
                if (localEpoch == epoch) {
                    _phase.value = newPhase
                }
            }
            // The service is published only after the subscription succeeds; if subscribing
            // throws, the built service is disposed instead.
            _service.value = builtService
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger("sync service build failed")
            builtService.dispose()
            return false
        }
        return true
    }

    suspend fun resume(): Unit = mutex.withLock {
        val service = _service.value ?: return
        // running is set only after start returns, so a throwing start leaves it false and a later
        // resume retries.
        if (running) return
        try {
            service.start()
            running = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger("sync start failed")
        }
    }

    suspend fun pause() = mutex.withLock {
        pauseLocked()
    }

    suspend fun detach() = mutex.withLock {
        pauseLocked()
        val service = _service.value
        _service.value = null
        stateSubscription?.cancel()
        stateSubscription = null
        // Bumping the epoch stops late callbacks from the cancelled subscription overwriting IDLE;
        // e.g. attach set epoch 1, detach makes it 2, and a callback holding 1 is ignored.
        epoch++
        _phase.value = SdkSyncPhase.IDLE
        service?.dispose()
    }

    suspend fun restartIfFailed(): Unit = mutex.withLock {
        val service = _service.value ?: return
        val currentPhase = _phase.value
        // Unlike resume, this ignores running, since a failed service may still be marked running.
        if (currentPhase != SdkSyncPhase.ERROR && currentPhase != SdkSyncPhase.TERMINATED) return
        try {
            service.start()
            running = true
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger("sync restart failed")
        }
    }

    private suspend fun pauseLocked() {
        val service = _service.value
        if (service == null) {
            running = false
            return
        }
        if (!running) return
        // running is cleared before stop, so a failed stop still counts as paused.
        running = false
        try {
            service.stop()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logger("sync stop failed")
        }
    }
}
