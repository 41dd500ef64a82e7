/*
 * Renders the root UI by collecting the coordinator's phase flow as Compose state. It shows one
 * screen per phase inside the app theme, and each new phase emission recomposes and swaps the
 * screen.
 */
package com.galrinia.chat.next.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.galrinia.chat.next.container.AppContainer
import com.galrinia.chat.next.session.AppPhase
import com.galrinia.chat.next.ui.reauth.ReauthScreen
import com.galrinia.chat.next.ui.rooms.RoomListScreen
import com.galrinia.chat.next.ui.signin.SignInScreen
import com.galrinia.chat.next.ui.splash.SplashScreen
import com.galrinia.chat.next.ui.theme.GalriniaNextTheme

@Composable
fun AppRoot(container: AppContainer) {
    val phase by container.coordinator.phase.collectAsState()
    GalriniaNextTheme {
        // Copying the delegated phase into a local allows the smart casts below, since a delegated
        // property can't be smart-cast.
        when (val current = phase) {
            AppPhase.Restoring -> SplashScreen()
            is AppPhase.SignedOut -> SignInScreen(container, current.reason)
            is AppPhase.SignedIn -> RoomListScreen(container)
            is AppPhase.ReauthRequired -> ReauthScreen(container, current)
        }
    }
}
