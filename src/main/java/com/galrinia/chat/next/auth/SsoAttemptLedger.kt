package com.galrinia.chat.next.auth

import com.galrinia.chat.next.config.ServerConfig
import java.security.SecureRandom
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory, single-use, short-TTL SSO attempt ledger. Each attempt carries a unique `attemptId` and
 * a co-generated `nonce`; they are independent randoms so an unknown/spoofed `attemptId` cannot share
 * the real nonce. `claim` accepts an attempt at most once, only while live and with a matching nonce.
 */
class SsoAttemptLedger(private val clock: () -> Long = System::currentTimeMillis) {

    /** A begun SSO attempt. `consumed` flips exactly once under [claim]'s synchronized section. */
    data class Attempt(
        val attemptId: String,
        val nonce: String,
        val createdAtMs: Long,
        val expiresAtMs: Long,
        @Volatile var consumed: Boolean,
    )

    sealed interface Claim {
        data class Accepted(val attempt: Attempt) : Claim
        data class Rejected(val reason: ClaimRejectReason) : Claim
    }

    enum class ClaimRejectReason { UNKNOWN_ATTEMPT, REPLAYED, EXPIRED, NONCE_MISMATCH }

    private val attempts = ConcurrentHashMap<String, Attempt>()

    /** Begin a new attempt with freshly generated, co-independent `attemptId`/`nonce`. */
    fun begin(): Attempt {
        val attemptId = UUID.randomUUID().toString()
        val nonce = randomNonce()
        val attempt = withExpiry(
            Attempt(
                attemptId = attemptId,
                nonce = nonce,
                createdAtMs = clock(),
                expiresAtMs = 0L,
                consumed = false,
            ),
        )
        // Drop any earlier pending attempt before recording the new one.
        attempts.clear()
        attempts[attempt.attemptId] = attempt
        return attempt
    }

    /**
     * Adopt an attempt with a given `attemptId`/`nonce` and `createdAtMs`, e.g. one recovered from a
     * durable record. Single-use + nonce-bound + TTL are still enforced by [claim].
     */
    fun beginWith(attemptId: String, nonce: String, createdAtMs: Long): Attempt {
        val attempt = withExpiry(
            Attempt(
                attemptId = attemptId,
                nonce = nonce,
                createdAtMs = createdAtMs,
                expiresAtMs = 0L,
                consumed = false,
            ),
        )
        // Overwrites any entry with the same attemptId, including a consumed one, with a fresh
        // unconsumed copy. Earlier attempts are not cleared.
        attempts[attemptId] = attempt
        return attempt
    }

    /** The pending attempt for `attemptId`, or null if it is unknown/evicted. */
    fun find(attemptId: String): Attempt? = attempts[attemptId]

    /**
     * Claim the attempt for `(attemptId, nonce)`. Accepts exactly once, only while the attempt is
     * live and its nonce matches. The consume flag is flipped under a per-attempt lock so two racing
     * resumes cannot both win.
     */
    fun claim(attemptId: String, nonce: String): Claim {
        val attempt = attempts[attemptId] ?: return Claim.Rejected(ClaimRejectReason.UNKNOWN_ATTEMPT)
        synchronized(attempt) {
            // Checks run in this order, so an expired replay reports EXPIRED and a wrong nonce on
            // a consumed attempt reports REPLAYED. A claim at exactly expiresAtMs is still
            // accepted.
            if (clock() > attempt.expiresAtMs) return Claim.Rejected(ClaimRejectReason.EXPIRED)
            if (attempt.consumed) return Claim.Rejected(ClaimRejectReason.REPLAYED)
            // A mismatch leaves consumed false, so the holder of the right nonce can still claim.
            if (attempt.nonce != nonce) return Claim.Rejected(ClaimRejectReason.NONCE_MISMATCH)
            // Set only under the lock; @Volatile lets hasLiveAttempt read it without locking.
            attempt.consumed = true
            return Claim.Accepted(attempt)
        }
    }

    /** Invalidate (forget) one attempt. */
    fun invalidate(attempt: Attempt) {
        attempts.remove(attempt.attemptId)
    }

    /** Invalidate every attempt. */
    fun invalidateAll() {
        attempts.clear()
    }

    /** Drop expired (and therefore unusable) attempts. */
    fun purgeExpired() {
        val now = clock()
        // Removes entries at expiresAtMs == now, which claim would still accept for that
        // millisecond.
        attempts.entries.removeIf { it.value.expiresAtMs <= now }
    }

    /** Number of attempts currently tracked (0 after [invalidateAll]). */
    fun activeCount(): Int = attempts.size

    /** True iff a live, unconsumed attempt exists. */
    fun hasLiveAttempt(): Boolean {
        val now = clock()
        // Uses the same inclusive boundary as claim.
        return attempts.values.any { !it.consumed && now <= it.expiresAtMs }
    }

    // Attempts expire 10 minutes after creation.
    private fun withExpiry(attempt: Attempt): Attempt =
        attempt.copy(expiresAtMs = attempt.createdAtMs + ServerConfig.SSO_ATTEMPT_TTL_MS)

    companion object {
        private const val HEX = "0123456789abcdef"
        private val SECURE_RANDOM = SecureRandom()

        /** A 16-byte hex nonce. Hex keeps it URL/header-safe. */
        fun randomNonce(): String = buildString(16 * 2) {
            val buf = ByteArray(16)
            SECURE_RANDOM.nextBytes(buf)
            for (b in buf) {
                // Masking maps negative bytes (e.g. -1 to 255), so both HEX indexes stay in 0..15.
                val v = b.toInt() and 0xFF
                append(HEX[v ushr 4])
                append(HEX[v and 0x0F])
            }
        }
    }
}
