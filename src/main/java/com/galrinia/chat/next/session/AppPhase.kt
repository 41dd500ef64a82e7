package com.galrinia.chat.next.session

/** The app's top-level state, published by [SessionCoordinator.phase]. */
sealed interface AppPhase {
    /** Startup has not settled yet. */
    data object Restoring : AppPhase

    data class SignedOut(val reason: SignedOutReason) : AppPhase

    data class SignedIn(val userId: String) : AppPhase

    /** The server ended the session; a soft logout means it expired rather than was revoked. */
    data class ReauthRequired(val userId: String, val softLogout: Boolean) : AppPhase
}
