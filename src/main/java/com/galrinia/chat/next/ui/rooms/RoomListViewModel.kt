package com.galrinia.chat.next.ui.rooms

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.galrinia.chat.next.rooms.RoomListEngine
import com.galrinia.chat.next.rooms.RoomListItem
import com.galrinia.chat.next.session.SessionCoordinator
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Backs [RoomListScreen]: the engine's rooms, join, refresh and paging, and a logout that is
 * confirmed first.
 */
class RoomListViewModel(
    private val engine: RoomListEngine,
    private val coordinator: SessionCoordinator,
) : ViewModel() {
    internal val rooms: StateFlow<List<RoomListItem>> = engine.items

    private val _confirmingLogout = MutableStateFlow(false)
    /** True while the logout confirmation is shown. */
    val confirmingLogout: StateFlow<Boolean> = _confirmingLogout.asStateFlow()

    private val _loggingOut = MutableStateFlow(false)
    val loggingOut: StateFlow<Boolean> = _loggingOut.asStateFlow()

    fun join(roomId: String) = engine.join(roomId)

    fun refresh() = engine.refresh()

    fun loadNextPage() = engine.loadNextPage()

    fun requestLogout() {
        _confirmingLogout.value = true
    }

    /** Closes the confirmation and keeps the session. */
    fun dismissLogout() {
        _confirmingLogout.value = false
    }

    fun logout() {
        _confirmingLogout.value = false
        if (_loggingOut.value) return
        viewModelScope.launch {
            _loggingOut.value = true
            try {
                coordinator.logout()
            } finally {
                _loggingOut.value = false
            }
        }
    }
}
