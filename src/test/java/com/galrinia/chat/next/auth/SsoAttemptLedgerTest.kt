/*
 * Checks the ledger's attempt lifetime, claim rules and replacement rules against a clock that the
 * test moves through now.
 */
package com.galrinia.chat.next.auth

import com.galrinia.chat.next.auth.SsoAttemptLedger.Claim
import com.galrinia.chat.next.auth.SsoAttemptLedger.ClaimRejectReason
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SsoAttemptLedgerTest {
    private var now = 1_000L
    /**
     * The lambda reads now on every call, so assigning now moves the ledger's clock.
     */
    private val ledger = SsoAttemptLedger { now }

    @Test
    fun anAttemptLivesTenMinutesInclusive() {
        val attempt = ledger.begin()
        // With now at 1000, the attempt expires at 601000, ten minutes later.
        assertEquals(now + 600_000L, attempt.expiresAtMs)
        now = attempt.expiresAtMs
        // At exactly expiresAtMs the attempt still counts as live.
        assertTrue(ledger.hasLiveAttempt())
        ledger.purgeExpired()
        assertNull(ledger.find(attempt.attemptId))

        val late = ledger.begin()
        // One millisecond past expiry, a claim with the right nonce is refused as EXPIRED.
        now = late.expiresAtMs + 1
        assertEquals(Claim.Rejected(ClaimRejectReason.EXPIRED), ledger.claim(late.attemptId, late.nonce))
        assertFalse(ledger.hasLiveAttempt())
    }

    @Test
    fun anAttemptIsClaimedOnceAndOnlyWithItsNonce() {
        val attempt = ledger.begin()
        assertNotEquals(attempt.attemptId, attempt.nonce)
        assertEquals(Claim.Rejected(ClaimRejectReason.UNKNOWN_ATTEMPT), ledger.claim("other", attempt.nonce))
        assertEquals(Claim.Rejected(ClaimRejectReason.NONCE_MISMATCH), ledger.claim(attempt.attemptId, "wrong"))
        assertTrue(ledger.claim(attempt.attemptId, attempt.nonce) is Claim.Accepted)
        // Once an attempt is accepted, any later claim is REPLAYED even with a wrong nonce, so
        // replay is checked before the nonce.
        assertEquals(Claim.Rejected(ClaimRejectReason.REPLAYED), ledger.claim(attempt.attemptId, attempt.nonce))
        assertEquals(Claim.Rejected(ClaimRejectReason.REPLAYED), ledger.claim(attempt.attemptId, "wrong"))
        // now becomes 601001, past the 601000 expiry, and expiry is then reported ahead of replay.
        now += 600_001L
        assertEquals(Claim.Rejected(ClaimRejectReason.EXPIRED), ledger.claim(attempt.attemptId, attempt.nonce))
    }

    @Test
    fun beginReplacesPendingAttemptsWhileBeginWithAddsOne() {
        val first = ledger.begin()
        val second = ledger.begin()
        // A second begin drops the earlier pending attempt.
        assertNull(ledger.find(first.attemptId))
        val adopted = ledger.beginWith("stored", "n", createdAtMs = 500L)
        // beginWith takes its creation time from the argument: 500 plus 600000 gives 600500.
        assertEquals(500L + 600_000L, adopted.expiresAtMs)
        assertEquals(2, ledger.activeCount())
        assertTrue(ledger.claim(second.attemptId, second.nonce) is Claim.Accepted)
        // Starting the same id and nonce again makes an already claimed attempt claimable once
        // more.
        ledger.beginWith(second.attemptId, second.nonce, now)
        assertTrue(ledger.claim(second.attemptId, second.nonce) is Claim.Accepted)
        ledger.invalidateAll()
        assertEquals(0, ledger.activeCount())
    }
}
