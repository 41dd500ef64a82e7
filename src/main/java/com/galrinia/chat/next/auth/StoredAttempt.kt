package com.galrinia.chat.next.auth

/** A durably stored SSO attempt. */
data class StoredAttempt(
    val attemptId: String,
    val nonce: String,
    val redirectUrl: String,
    val createdAtMs: Long,
)
