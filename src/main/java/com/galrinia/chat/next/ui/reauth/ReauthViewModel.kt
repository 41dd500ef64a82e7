package com.galrinia.chat.next.ui.reauth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrinia.chat.next.session.SessionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs [ReauthScreen]: exposes whether a session reset is running and asks the coordinator
 * to reset the session after an authentication error.
 */
class ReauthViewModel(private val coordinator: SessionCoordinator) : ViewModel() {
    private val _resetting = MutableStateFlow(false)
    val resetting: StateFlow<Boolean> = _resetting.asStateFlow()

    /** Starts the reset unless one is already running. */
    fun reset() {
        if (_resetting.value) return
        // viewModelScope dispatches on Main.immediate, so when called on the main thread the flag
        // is set before reset() returns and a second tap hits the guard above.
        viewModelScope.launch {
            _resetting.value = true
            coordinator.resetAfterAuthError()
            _resetting.value = false
        }
    }
}
