package com.galrinia.chat.next.auth

/**
 * The outcome contract for native SSO. Every inbound native-SSO callback
 * resolves to exactly one of these.
 */
sealed interface SsoOutcome {
    /** The callback was handled and the session is now signed in. */
    data class SignedIn(val userId: String) : SsoOutcome

    /** The login was rejected or the attempt could not be matched. */
    data object Rejected : SsoOutcome

    /** The login was accepted but local session storage did not complete. */
    data object PersistIncomplete : SsoOutcome

    /** The native SDK platform is not available on this device. */
    data object PlatformUnavailable : SsoOutcome

    /** The SSO flow could not be started or a generic failure occurred. */
    data object Failed : SsoOutcome
}
