/*
 * Drives SyncEngine against FakeClient and FakeSync, reading the results from their counters and
 * from the phase observer the engine registers. Attaching builds and publishes the sync service
 * once. Resume and pause start and stop only when needed. Detach stops, unsubscribes and disposes,
 * and ignores late callbacks. restartIfFailed restarts only after ERROR or TERMINATED.
 */
package com.galrinia.chat.next.sync

import com.galrinia.chat.next.sdk.FakeClient
import com.galrinia.chat.next.sdk.FakeSync
import com.galrinia.chat.next.sdk.SdkSyncPhase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class SyncEngineTest {
    /**
     * The logger drops every message.
     */
    private val engine = SyncEngine(logger = {})
    private val sync = FakeSync()
    private val client = FakeClient(sync)

    @Test
    fun attachPublishesTheServiceOnceAndFollowsItsPhase() = runBlocking {
        // Attach reports false both for a null client and for a client with no sync, and no
        // service is published.
        assertFalse(engine.attach(null))
        assertFalse(engine.attach(FakeClient(sync = null)))
        assertNull(engine.service.value)
        assertTrue(engine.attach(client))
        assertSame(sync, engine.service.value)
        sync.phaseObserver!!(SdkSyncPhase.RUNNING)
        assertEquals(SdkSyncPhase.RUNNING, engine.phase.value)
        // Once attached, a further attach reports true, even with null, and builds nothing new.
        assertTrue(engine.attach(null))
        assertEquals(1, client.builds)
    }

    @Test
    fun resumeStartsOnceAndPauseStopsOnlyWhatRuns() = runBlocking {
        engine.attach(client)
        // A pause before any resume has nothing running and so stops nothing.
        engine.pause()
        assertEquals(0, sync.stops)
        // The first resume fails and the next two succeed, yet only one start is counted: a failed
        // start leaves the engine ready to try again, and a resume while running adds nothing.
        sync.failStart = true
        engine.resume()
        sync.failStart = false
        engine.resume()
        engine.resume()
        assertEquals(1, sync.starts)
        engine.pause()
        engine.pause()
        assertEquals(1, sync.stops)
    }

    @Test
    fun detachStopsUnsubscribesDisposesAndIgnoresLateCallbacks() = runBlocking {
        engine.attach(client)
        engine.resume()
        val observer = sync.phaseObserver!!
        engine.detach()
        assertEquals(1, sync.stops)
        assertNull(sync.phaseObserver)
        assertTrue(sync.disposed)
        assertNull(engine.service.value)
        // The observer captured before detach still fires, but the engine's phase stays IDLE.
        observer(SdkSyncPhase.ERROR)
        assertEquals(SdkSyncPhase.IDLE, engine.phase.value)
    }

    @Test
    fun restartIfFailedStartsOnlyAfterAnErrorOrTermination() = runBlocking {
        engine.attach(client)
        engine.resume()
        sync.phaseObserver!!(SdkSyncPhase.RUNNING)
        // While RUNNING this is a no-op; each of ERROR and TERMINATED then adds one start, so 1 +
        // 2 = 3.
        engine.restartIfFailed()
        assertEquals(1, sync.starts)
        for (phase in listOf(SdkSyncPhase.ERROR, SdkSyncPhase.TERMINATED)) {
            sync.phaseObserver!!(phase)
            engine.restartIfFailed()
        }
        assertEquals(3, sync.starts)
    }
}
