package com.galrinia.chat.next.platform

import android.content.Context
import org.matrix.rustcomponents.sdk.LogLevel
import org.matrix.rustcomponents.sdk.TracingConfiguration
import org.matrix.rustcomponents.sdk.initPlatform
import org.matrix.rustsdk.Android

/**
 * Idempotent, fault-tolerant orchestration of the Matrix Rust SDK
 * platform bootstrap.
 *
 * Performs the three required steps in the order described by
 * [NativePlatformGuard], stops at the first failing step, and exposes the
 * resulting platform state to the rest of the application. Failures are
 * surfaced as a typed [Result] rather than as raw exceptions.
 *
 * Once a run completes successfully, the READY state is cached and
 * subsequent invocations short-circuit with [Result.ALREADY_READY].
 */
object SdkPlatformBootstrap {
    enum class Result {
        ALREADY_READY,
        READY,
        LIBRARY_LOAD_FAILED,
        JVM_ATTACH_FAILED,
        PLATFORM_INIT_FAILED,
    }

    /** True after a successful [initialize] call. */
    @Volatile
    var isReady = false
        private set

    /** Last bootstrap outcome, or `null` if no attempt has been made yet. */
    @Volatile
    var lastResult: Result? = null
        private set

    fun stateLabel(): String = if (isReady) "READY" else lastResult?.name ?: "NOT_STARTED"

    fun initialize(context: Context): Result {
        // The lock keeps two callers from running the native steps at once, and isReady is
        // rechecked inside it.
        synchronized(this) {
            if (isReady) return Result.ALREADY_READY
            // A failed attempt leaves isReady false, so the next call reruns all three steps from
            // loadLibrary. ALREADY_READY is never stored here.
            lastResult = attempt(context)
            return lastResult!!
        }
    }

    private fun attempt(context: Context): Result {
        // A fresh guard per attempt, because a guard left FAILED by an earlier attempt would stay
        // FAILED.
        val guard = NativePlatformGuard()

        // Throwable is caught because loadLibrary reports failure as UnsatisfiedLinkError, an
        // Error that Exception would miss.
        try {
            System.loadLibrary("matrix_sdk_ffi")
            guard.onEvent(NativePlatformGuard.Event.LibraryLoadSucceeded)
        } catch (error: Throwable) {
            guard.onEvent(NativePlatformGuard.Event.LibraryLoadFailed)
            return Result.LIBRARY_LOAD_FAILED
        }

        try {
            Android.init(context.applicationContext)
            guard.onEvent(NativePlatformGuard.Event.JvmAttachSucceeded)
        } catch (error: Throwable) {
            guard.onEvent(NativePlatformGuard.Event.JvmAttachFailed)
            return Result.JVM_ATTACH_FAILED
        }

        try {
            initPlatform(
                TracingConfiguration(
                    LogLevel.INFO,
                    emptyList(),
                    emptyList(),
                    true,
                    null,
                    null,
                ),
                false,
            )
            guard.onEvent(NativePlatformGuard.Event.PlatformInitSucceeded)
        } catch (error: Throwable) {
            guard.onEvent(NativePlatformGuard.Event.PlatformInitFailed)
            return Result.PLATFORM_INIT_FAILED
        }

        // Set only after all three steps succeed. It is the sole place isReady becomes true.
        isReady = true
        return Result.READY
    }
}
