/*
 * Shows a sign-in-again prompt for a phase that requires reauthentication, and hands the action to
 * a ReauthViewModel built from the container's coordinator. The message shown depends on the
 * phase's softLogout flag. The screen collects the view model's resetting flow and swaps the
 * button for a progress spinner while a reset runs.
 */
package com.galrinia.chat.next.ui.reauth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.galrinia.chat.next.R
import com.galrinia.chat.next.container.AppContainer
import com.galrinia.chat.next.session.AppPhase

@Composable
fun ReauthScreen(container: AppContainer, phase: AppPhase.ReauthRequired) {
    // viewModel returns the instance held by the current ViewModelStoreOwner, and the factory runs
    // only when none exists yet, so recompositions reuse the same view model and coordinator.
    val vm: ReauthViewModel = viewModel(
        factory = viewModelFactory { initializer { ReauthViewModel(container.coordinator) } },
    )
    // Collecting as state makes the screen recompose when a reset starts and again when it
    // finishes.
    val resetting by vm.resetting.collectAsState()
    Scaffold { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(horizontal = 24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(stringResource(R.string.reauth_title), style = MaterialTheme.typography.headlineMedium)
            Spacer(Modifier.height(16.dp))
            // softLogout true selects the expired-session text, and false selects the revoked
            // text.
            Text(
                text = stringResource(
                    if (phase.softLogout) R.string.reauth_expired_message else R.string.reauth_revoked_message,
                ),
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(24.dp))
            // While resetting is true the button is removed, so it cannot be tapped again; reset
            // also returns early if a reset is already running.
            if (resetting) {
                CircularProgressIndicator()
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.reauth_resetting))
            } else {
                // vm::reset launches the reset in the view model's scope, so the click handler
                // returns without waiting for it.
                Button(onClick = vm::reset, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.reauth_sign_in_again))
                }
            }
        }
    }
}
