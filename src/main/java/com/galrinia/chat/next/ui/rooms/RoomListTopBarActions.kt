package com.galrinia.chat.next.ui.rooms

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

private class RoomListTopBarActions(
    private val vm: RoomListViewModel,
    private val loggingOut: State<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // The click only requests logout; reading loggingOut.value disables the button
        // while it is true and recomposes when it changes.
        IconButton(
            onClick = remember(vm) { vm::requestLogout },
            enabled = !loggingOut.value,
            content = { LogoutIcon() },
        )
    }
}
