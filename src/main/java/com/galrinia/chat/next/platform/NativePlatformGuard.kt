package com.galrinia.chat.next.platform

/**
 * Pure, side-effect-free contract for native platform bootstrap ordering.
 *
 * The three bootstrap steps must happen in strict order. This guard captures
 * that ordering as a finite state machine, with no Android dependencies.
 *
 * Ordering contract:
 * 1. LIBRARY_LOAD - `System.loadLibrary("matrix_sdk_ffi")`
 * 2. JVM_ATTACH   - `Android.init(applicationContext)` (binds the JNI VM)
 * 3. PLATFORM_INIT - `initPlatform(...)` (sets up tracing/marshalling)
 *
 * Any deviation transitions the guard to `FAILED`. A successful run
 * reaches `READY`. Both `READY` and `FAILED` are terminal.
 */
class NativePlatformGuard {
    enum class Phase {
        NOT_STARTED,
        LIBRARY_LOADED,
        JVM_ATTACHED,
        READY,
        FAILED,
    }

    sealed interface Event {
        data object LibraryLoadSucceeded : Event
        data object LibraryLoadFailed : Event
        data object JvmAttachSucceeded : Event
        data object JvmAttachFailed : Event
        data object PlatformInitSucceeded : Event
        data object PlatformInitFailed : Event
    }

    /**
     * Changes only through onEvent, so callers can read the phase but never jump it past a step.
     */
    var phase: Phase = Phase.NOT_STARTED
        private set

    fun onEvent(event: Event) {
        phase = next(phase, event)
    }

    /**
     * Any event other than the one expected for the current phase moves to FAILED. For example,
     * JvmAttachSucceeded while NOT_STARTED fails, so a skipped step cannot reach READY.
     */
    private fun next(current: Phase, event: Event): Phase {
        return when (current) {
            Phase.NOT_STARTED -> when (event) {
                Event.LibraryLoadSucceeded -> Phase.LIBRARY_LOADED
                Event.LibraryLoadFailed -> Phase.FAILED
                else -> Phase.FAILED
            }
            Phase.LIBRARY_LOADED -> when (event) {
                Event.JvmAttachSucceeded -> Phase.JVM_ATTACHED
                Event.JvmAttachFailed -> Phase.FAILED
                else -> Phase.FAILED
            }
            Phase.JVM_ATTACHED -> when (event) {
                Event.PlatformInitSucceeded -> Phase.READY
                Event.PlatformInitFailed -> Phase.FAILED
                else -> Phase.FAILED
            }
            // READY and FAILED ignore every later event, so retrying needs a new guard instance.
            Phase.READY -> Phase.READY
            Phase.FAILED -> Phase.FAILED
        }
    }
}
