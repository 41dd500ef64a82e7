/*
 * Checks the guard's state machine. Library load, JVM attach and platform init must succeed in
 * that order to reach READY, and any other sequence ends in FAILED.
 */
package com.galrinia.chat.next.platform

import com.galrinia.chat.next.platform.NativePlatformGuard.Event
import com.galrinia.chat.next.platform.NativePlatformGuard.Phase
import org.junit.Assert.assertEquals
import org.junit.Test

class NativePlatformGuardTest {
    /**
     * Feeds the events to a fresh guard in order and returns its final phase.
     */
    private fun run(vararg events: Event) = NativePlatformGuard().apply { events.forEach(::onEvent) }.phase

    @Test
    fun theThreeStepsInOrderReachReady() {
        assertEquals(Phase.LIBRARY_LOADED, run(Event.LibraryLoadSucceeded))
        assertEquals(Phase.JVM_ATTACHED, run(Event.LibraryLoadSucceeded, Event.JvmAttachSucceeded))
        assertEquals(Phase.READY, run(Event.LibraryLoadSucceeded, Event.JvmAttachSucceeded, Event.PlatformInitSucceeded))
    }

    @Test
    fun aFailedSkippedOrRepeatedStepFails() {
        assertEquals(Phase.FAILED, run(Event.LibraryLoadFailed))
        // Attaching before the library has loaded is a skipped step.
        assertEquals(Phase.FAILED, run(Event.JvmAttachSucceeded))
        assertEquals(Phase.FAILED, run(Event.LibraryLoadSucceeded, Event.PlatformInitSucceeded))
        // Repeating a step that already succeeded fails as well.
        assertEquals(Phase.FAILED, run(Event.LibraryLoadSucceeded, Event.LibraryLoadSucceeded))
        assertEquals(Phase.FAILED, run(Event.LibraryLoadSucceeded, Event.JvmAttachSucceeded, Event.PlatformInitFailed))
    }

    @Test
    fun readyAndFailedAreTerminal() {
        // Once the guard is READY or FAILED, later events do not change the phase, whether a
        // failure arrives after READY or a full good sequence arrives after FAILED.
        assertEquals(Phase.READY, run(Event.LibraryLoadSucceeded, Event.JvmAttachSucceeded, Event.PlatformInitSucceeded, Event.LibraryLoadFailed))
        assertEquals(Phase.FAILED, run(Event.LibraryLoadFailed, Event.LibraryLoadSucceeded, Event.JvmAttachSucceeded, Event.PlatformInitSucceeded))
    }
}
