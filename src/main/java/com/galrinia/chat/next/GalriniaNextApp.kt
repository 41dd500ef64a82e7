/*
 * Starts the process: SDK bootstrap runs first, then the AppContainer is built on a process-wide
 * scope, process start and stop events are forwarded to its coordinator, and the coordinator's
 * initialize runs in a background coroutine.
 */
package com.galrinia.chat.next

import android.app.Application
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.ProcessLifecycleOwner
import com.galrinia.chat.next.container.AppContainer
import com.galrinia.chat.next.platform.SdkPlatformBootstrap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * App root. Owns the process-lifetime coroutine scope and container.
 */
class GalriniaNextApp : Application() {

    /**
     * SupervisorJob stops one failed child from cancelling the others, and Default keeps the work
     * off the main thread.
     */
    val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Set in onCreate; reading it earlier throws.
     */
    lateinit var container: AppContainer

    override fun onCreate() {
        super.onCreate()
        // SDK platform setup runs before the AppContainer is built.
        SdkPlatformBootstrap.initialize(this)
        container = AppContainer(this, appScope)

        // The coordinator may get onForeground before or while initialize runs.
        ProcessLifecycleOwner.get().lifecycle.addObserver(
            LifecycleEventObserver { _, event ->
                when (event) {
                    Lifecycle.Event.ON_START -> container.coordinator.onForeground()
                    Lifecycle.Event.ON_STOP -> container.coordinator.onBackground()
                    else -> Unit
                }
            }
        )

        // Restore the session asynchronously.
        appScope.launch { container.coordinator.initialize() }
    }
}
