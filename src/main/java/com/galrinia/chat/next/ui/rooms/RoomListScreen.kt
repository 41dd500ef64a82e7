package com.galrinia.chat.next.ui.rooms

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.galrinia.chat.next.R
import com.galrinia.chat.next.container.AppContainer

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun RoomListScreen(container: AppContainer) {
    val vm: RoomListViewModel = viewModel(
        factory = viewModelFactory { initializer { RoomListViewModel(container.roomEngine, container.coordinator) } },
    )
    val rooms by vm.rooms.collectAsState()
    val confirmingLogout by vm.confirmingLogout.collectAsState()
    val loggingOut by vm.loggingOut.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.rooms_title)) },
                actions = {
                    IconButton(onClick = vm::refresh) {
                        Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.rooms_refresh))
                    }
                    IconButton(onClick = vm::requestLogout, enabled = !loggingOut) { LogoutIcon() }
                },
            )
        },
    ) { padding ->
        if (rooms.isEmpty()) {
            Box(Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text(stringResource(R.string.rooms_empty))
            }
        } else {
            LazyColumn(Modifier.fillMaxSize().padding(padding)) {
                itemsIndexed(rooms, key = { _, item -> item.roomId }) { index, item ->
                    RoomRow(item = item, onJoin = { vm.join(item.roomId) })
                    HorizontalDivider()
                    // Reaching the end of the list asks for the next page.
                    if (index == rooms.lastIndex) LaunchedEffect(rooms.size) { vm.loadNextPage() }
                }
            }
        }
    }

    if (confirmingLogout) {
        AlertDialog(
            onDismissRequest = vm::dismissLogout,
            title = { Text(stringResource(R.string.rooms_logout_title)) },
            text = { Text(stringResource(R.string.rooms_logout_message)) },
            confirmButton = { TextButton(onClick = vm::logout) { Text(stringResource(R.string.rooms_logout_confirm)) } },
            dismissButton = { TextButton(onClick = vm::dismissLogout) { Text(stringResource(R.string.rooms_logout_dismiss)) } },
        )
    }
}

/** The top bar's logout icon. */
@Composable
internal fun LogoutIcon() {
    Icon(Icons.AutoMirrored.Filled.ExitToApp, contentDescription = stringResource(R.string.rooms_logout))
}
