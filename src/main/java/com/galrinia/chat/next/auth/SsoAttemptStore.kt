package com.galrinia.chat.next.auth

/** A durably-persisted attempt to resume after process death: `(attemptId, nonce, redirectUrl, createdAtMs)`. */
data class StoredAttempt(
    val attemptId: String,
    val nonce: String,
    val redirectUrl: String,
    val createdAtMs: Long,
)

/**
 * Durable home for a begun SSO attempt so an in-memory [SsoAttemptLedger] can be rebuilt after
 * process death. The store only holds the bundle — single-use, the `(attemptId, nonce)` pairing,
 * and TTL stay in the ledger's `claim`/`beginWith`.
 */
interface SsoAttemptStore {
    /** Persist the attempt and its redirect URL. */
    fun save(attempt: SsoAttemptLedger.Attempt, redirectUrl: String): Boolean

    /** Load a persisted bundle, or null if absent/malformed/incomplete. */
    fun load(): StoredAttempt?

    /** Delete the persisted bundle. Deleting an already-absent file is success. */
    fun clear(): Boolean
}
