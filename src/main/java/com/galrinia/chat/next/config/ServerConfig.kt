package com.galrinia.chat.next.config

/**
 * Hard-coded server configuration.
 */
object ServerConfig {
    /**
     * Bare host name with no scheme or path; TRANSPORT_URL carries the https scheme for the same
     * host, so a change of host must update both.
     */
    const val SERVER_NAME: String = "chat.example"

    /** Transport endpoint. */
    const val TRANSPORT_URL: String = "https://api.chat.example"

    /** Scheme of the SSO callback deep link. */
    const val SSO_CALLBACK_SCHEME: String = "examplechat"

    /** Host segment of the SSO callback deep link. */
    const val SSO_CALLBACK_HOST: String = "sso-callback"

    /** Path segment of the SSO callback deep link. */
    const val SSO_CALLBACK_PATH: String = "/complete"

    /**
     * Time-to-live for a stored SSO attempt.
     */
    const val SSO_ATTEMPT_TTL_MS: Long = 10 * 60 * 1000L

    /**
     * Build the SSO callback deep link:
     * `<scheme>://sso-callback/complete?attempt=<id>&nonce=<nonce>`.
     */
    fun ssoCallbackUrl(attemptId: String, nonce: String): String =
        "$SSO_CALLBACK_SCHEME://$SSO_CALLBACK_HOST$SSO_CALLBACK_PATH?" +
            "attempt=$attemptId&nonce=$nonce"
}
