package com.galrinia.chat.next.ui.signin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.galrinia.chat.next.diagnostics.DiagnosticsFormatter
import com.galrinia.chat.next.diagnostics.FailureDiagnostics
import com.galrinia.chat.next.session.SessionCoordinator

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Drives the sign-in screen.
 *
 * It is a thin, lifecycle-aware veneer over the [SessionCoordinator]: the coordinator owns the SSO
 * attempt, and this view-model only adds the UI-facing concerns — the busy flags that disable the
 * buttons, the capture of the browser URL, and the copy-diagnostics payload.
 *
 * @param coordinator the session coordinator.
 * @param platformState lazily produces the platform snapshot for the clipboard.
 */
class SignInViewModel(
    private val coordinator: SessionCoordinator,
    private val platformState: () -> String,
) : ViewModel() {
    /** The latest failure to show, or `null` when there is none. */
    val diagnostics: StateFlow<FailureDiagnostics?> = coordinator.diagnostics

    /**
     * Set before the coordinator reports its own attempt, so the gap between a tap and the attempt
     * starting still counts as active for signInActive.
     */
    private val _starting = MutableStateFlow(false)

    /** Whether a sign-in attempt is starting or in flight. */
    val signInActive: StateFlow<Boolean> =
        combine(_starting, coordinator.ssoAttemptActive) { starting, attemptActive ->
            starting || attemptActive
        }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    private val _browserUrl = MutableStateFlow<String?>(null)

    /**
     * The URL to open in a browser once [signIn] has produced it (`null` otherwise). The caller
     * launches a browser on it and then calls [onBrowserLaunchResult].
     */
    val browserUrl: StateFlow<String?> = _browserUrl.asStateFlow()

    private val _busy = MutableStateFlow(false)

    /** True while a debounced action ([retry], [retryPersist], [discardSavedData]) is in flight. */
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Starts sign-in and surfaces the URL to launch. */
    fun signIn() {
        // A tap while an attempt runs or a debounced action is busy is dropped, not queued.
        if (signInActive.value || _busy.value) {
            return
        }
        viewModelScope.launch {
            _starting.value = true
            try {
                // Only a successful start surfaces a URL; a failure leaves browserUrl null.
                coordinator.beginSignIn().onSuccess { url -> _browserUrl.value = url }
            } finally {
                // Runs on failure and cancellation too, so the flag never stays stuck and keeps
                // the buttons disabled.
                _starting.value = false
            }
        }
    }

    /** Records whether a browser could open the URL; clears [browserUrl]. */
    fun onBrowserLaunchResult(launched: Boolean) {
        // Cleared first, so a URL already handed to a browser is not launched again while
        // browserUrl is being observed.
        _browserUrl.value = null
        if (!launched) {
            coordinator.reportBrowserFailure()
        }
    }

    /** Cancels an in-flight sign-in attempt. */
    fun cancel() {
        coordinator.cancelSsoAttempt()
    }

    /** Re-runs initialization after a failure. */
    fun retry() {
        runBusy { coordinator.retryInitialize() }
    }

    /** Retries persisting after a storage failure. */
    fun retryPersist() {
        runBusy { coordinator.retryPersist() }
    }

    /** Discards the retained data after a storage failure. */
    fun discardSavedData() {
        runBusy { coordinator.discardRetainedData() }
    }

    /** The clipboard payload for the current [diagnostics], or `null` when there is none. */
    fun copyPayload(): String? =
        diagnostics.value?.let { DiagnosticsFormatter.format(it, platformState()) }

    private fun runBusy(action: suspend () -> Unit) {
        // A second action while one is in flight is ignored, so only one of retry, retryPersist
        // and discardSavedData runs at a time.
        if (_busy.value) {
            return
        }
        viewModelScope.launch {
            _busy.value = true
            try {
                action()
            } finally {
                // Reset in finally, so a throwing or cancelled action still re-enables the
                // buttons.
                _busy.value = false
            }
        }
    }
}
