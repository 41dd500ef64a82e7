package com.galrinia.chat.next.auth

import com.galrinia.chat.next.config.ServerConfig
import com.galrinia.chat.next.diagnostics.FailureCategory
import com.galrinia.chat.next.diagnostics.FailureDiagnostics
import com.galrinia.chat.next.diagnostics.FailureStage
import com.galrinia.chat.next.sdk.SdkClientHandle
import com.galrinia.chat.next.sdk.SdkSsoHandle
import com.galrinia.chat.next.session.RecoveryMarker
import com.galrinia.chat.next.session.SessionVault

import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Owns the browser half of SSO: starting the attempt, accepting the
 * deep link, exchanging it, and persisting the resulting session.
 *
 * Exchange and persistence run in NonCancellable scope so a cancelled caller
 * cannot leave a session the SDK holds without a local record.
 */
class SsoLoginEngine(
    private val clientProvider: () -> SdkClientHandle?,
    private val ledger: SsoAttemptLedger,
    private val attemptStore: SsoAttemptStore,
    private val vault: SessionVault,
    private val platformReady: () -> Boolean,
    private val apiLevel: Int,
    private val logger: (String) -> Unit,
) {
    /**
     * This pairs the SDK handle with its attempt id so the handle is used only for a matching
     * callback.
     */
    private class Pending(
        val attemptId: String,
        val handler: SdkSsoHandle,
    )

    /**
     * These flags are written and read from whichever thread calls in. isInFlight reads beginning
     * without synchronisation.
     */
    @Volatile
    private var beginning = false
    @Volatile
    private var pending: Pending? = null

    private val _diagnostics = MutableStateFlow<FailureDiagnostics?>(null)
    /** Latest structured SSO/session failure diagnostic. */
    val diagnostics: StateFlow<FailureDiagnostics?> = _diagnostics.asStateFlow()

    private val _attemptActive = MutableStateFlow(false)
    /** True while a browser or verified callback owns the attempt. */
    val attemptActive: StateFlow<Boolean> = _attemptActive.asStateFlow()

    /** True while a start is being prepared or a browser is in progress. */
    val isInFlight: Boolean get() = beginning || _attemptActive.value

    fun clearDiagnostics() {
        _diagnostics.value = null
    }

    /**
     * Starts an attempt and returns the provider URL for the caller to open
     * in a browser; this engine never launches UI.
     */
    suspend fun begin(): Result<String> {
        // A second begin is refused both while a start is being prepared and while a browser
        // attempt is active.
        if (isInFlight) return Result.failure(IllegalStateException("attempt already in flight"))
        _diagnostics.value = null
        if (!platformReady()) {
            report(FailureStage.READINESS, FailureCategory.PLATFORM)
            return Result.failure(IllegalStateException("platform not ready"))
        }
        beginning = true
        // Each step below advances stage before it can throw, so fail() blames the step that
        // failed. For example, an exception from browserUrl() is reported as URL.
        var stage = FailureStage.ATTEMPT
        return try {
            ledger.purgeExpired()
            val attempt = ledger.begin()
            val callbackUrl = ServerConfig
                .ssoCallbackUrl(attempt.attemptId, attempt.nonce)
            val client = clientProvider() ?: run {
                abandon()
                report(stage, FailureCategory.UNKNOWN)
                return Result.failure(IllegalStateException("no client"))
            }
            stage = FailureStage.SSOSTART
            val handler = client.startSsoLogin(callbackUrl)
            stage = FailureStage.URL
            val url = handler.browserUrl()
            stage = FailureStage.ATTEMPTSAVE
            if (!attemptStore.save(attempt, callbackUrl)) {
                abandon()
                report(stage, FailureCategory.UNKNOWN)
                return Result.failure(
                    IllegalStateException("attempt metadata persist failed")
                )
            }
            // pending is set only after the attempt metadata has been saved, so a live in-memory
            // handle always has a stored counterpart.
            pending = Pending(attempt.attemptId, handler)
            _attemptActive.value = true
            logger("sso attempt started; waiting for browser callback")
            Result.success(url)
        } catch (cause: CancellationException) {
            abandon()
            throw cause
        } catch (cause: Throwable) {
            abandon()
            fail(stage, cause)
        } finally {
            // This runs on every exit, including the early returns and the rethrow, so a failed
            // begin never leaves isInFlight stuck true.
            beginning = false
        }
    }

    /**
     * Validates and claims a callback, then exchanges it. [rawUrl] is the full
     * deep link URI string; the engine does the parsing.
     */
    suspend fun complete(rawUrl: String): SsoOutcome {
        if (!platformReady()) {
            report(FailureStage.CALLBACK, FailureCategory.PLATFORM)
            return SsoOutcome.PlatformUnavailable
        }
        val callback = when (val parsed = SsoCallbackCodec.parse(rawUrl)) {
            is SsoCallbackCodec.Result.Rejected -> return reject("callback malformed")
            is SsoCallbackCodec.Result.Valid -> parsed.callback
        }
        // The in-memory ledger is rebuilt from stored attempt metadata only
        // when it matches the deep-link attempt id. The claim still checks
        // the nonce. The check and rebuild run under one lock, so a deep link delivered twice
        // at once rebuilds the entry only once and the second claim reads it as replayed.
        synchronized(ledger) {
            if (ledger.find(callback.attemptId) == null) {
                attemptStore.load()
                    ?.takeIf { it.attemptId == callback.attemptId }
                    ?.let { ledger.beginWith(it.attemptId, it.nonce, it.createdAtMs) }
            }
        }
        val claimed = ledger.claim(callback.attemptId, callback.nonce)
        if (claimed !is SsoAttemptLedger.Claim.Accepted) {
            return reject("callback claim rejected")
        }
        // The claim is spent; everything downstream must run to completion
        // even if this scope is cancelled mid-exchange.
        return withContext(NonCancellable) {
            exchangeClaimed(callback.attemptId, callback.nonce, rawUrl)
        }
    }

    private suspend fun exchangeClaimed(
        attemptId: String,
        nonce: String,
        rawUrl: String,
    ): SsoOutcome {
        // The handle is reused only for the attempt it was started for. A callback for any other
        // attempt gets a fresh handle.
        val pendingHandler = pending
            ?.takeIf { it.attemptId == attemptId }
            ?.handler
        // Without a matching in-memory handle, a fresh SSO handle is started
        // for the claimed attempt below.
        pending = null
        // The stored attempt is dropped once claimed, so replaying the same deep link finds
        // nothing to rebuild a ledger entry from.
        attemptStore.clear()
        val client = clientProvider() ?: run {
            finishAttempt()
            report(FailureStage.CALLBACK, FailureCategory.UNKNOWN)
            return SsoOutcome.Failed
        }
        val handler = pendingHandler ?: try {
            client.startSsoLogin(ServerConfig.ssoCallbackUrl(attemptId, nonce))
        } catch (cause: Throwable) {
            finishAttempt()
            fail(FailureStage.SSOSTART, cause)
            return SsoOutcome.Failed
        }
        // The recovery marker is written before the exchange so that a process
        // death inside the SDK call can be reconciled on the next start.
        if (!vault.writeMarker(RecoveryMarker.PERSIST_INCOMPLETE)) {
            finishAttempt()
            report(FailureStage.EXCHANGE, FailureCategory.UNKNOWN)
            logger("sso exchange refused: recovery intent could not reach disk")
            return SsoOutcome.Failed
        }
        val exchange = runCatching { handler.complete(rawUrl) }
        if (exchange.isFailure) {
            finishAttempt()
            // exceptionOrNull() cannot be null here because isFailure was checked.
            fail(FailureStage.EXCHANGE, exchange.exceptionOrNull()!!)
            // If the SDK still holds a session despite the failure, persist it;
            // otherwise clear the marker.
            if (client.session() == null) {
                if (!vault.clearMarker()) {
                    logger("recovery marker clear failed after failed exchange")
                }
                return SsoOutcome.Failed
            }
            logger("sso exchange reported failure but the SDK holds a session; persisting it")
            // keepDiagnostics keeps the exchange failure diagnostic visible even though the
            // outcome is a sign-in.
            return persist(client, keepDiagnostics = true)
        }
        finishAttempt()
        return persist(client, keepDiagnostics = false)
    }

    private fun persist(client: SdkClientHandle, keepDiagnostics: Boolean): SsoOutcome {
        val session = client.session()
        if (session == null) {
            fail(
                FailureStage.PERSIST,
                IllegalStateException("no session after exchange")
            )
            // No session to recover, so the marker is cleared.
            if (!vault.clearMarker()) logger("recovery marker clear failed; next start will re-check")
            return SsoOutcome.Failed
        }
        if (!vault.saveSession(session)) {
            fail(
                FailureStage.PERSIST,
                IllegalStateException("session persist failed")
            )
            // The recovery marker is left in place so the unsaved session can be reconciled on the
            // next start.
            return SsoOutcome.PersistIncomplete
        }
        // The marker is cleared only after the session is saved; a failed
        // clear is only logged.
        if (!vault.clearMarker()) {
            logger("recovery marker clear failed after durable save; next start will re-recover")
        }
        if (!keepDiagnostics) _diagnostics.value = null
        logger("sso login completed")
        return SsoOutcome.SignedIn(session.userId)
    }

    /** Explicit navigation cancel. */
    fun cancelAttempt() {
        abandon()
        // An explicit cancel is not a failure, so any earlier diagnostic is cleared rather than
        // replaced.
        _diagnostics.value = null
    }

    /** Reports a browser launch failure, cleaning the unused attempt. */
    fun reportBrowserFailure() {
        abandon()
        report(FailureStage.BROWSER, FailureCategory.BROWSER)
    }

    /** Records a callback rejected before it reached the engine. */
    fun reportCallbackRejected() {
        // Only a diagnostic is recorded. The ledger, stored attempt and active flag are left
        // untouched.
        report(FailureStage.CALLBACK, FailureCategory.CALLBACK)
    }

    private fun reject(reason: String): SsoOutcome {
        logger("sso $reason")
        report(FailureStage.CALLBACK, FailureCategory.CALLBACK)
        // The attempt stays active while the ledger still has a live attempt.
        if (!ledger.hasLiveAttempt()) finishAttempt()
        return SsoOutcome.Rejected
    }

    /**
     * Every ledger attempt is invalidated, not only the current one, and the stored metadata is
     * cleared with it.
     */
    private fun abandon() {
        ledger.invalidateAll()
        attemptStore.clear()
        finishAttempt()
    }

    private fun finishAttempt() {
        pending = null
        _attemptActive.value = false
    }

    /**
     * The failure Result is handed back so begin can return it directly. The other callers use
     * only the diagnostic side effects.
     */
    private fun fail(stage: FailureStage, cause: Throwable): Result<Nothing> {
        val diagnostic = FailureDiagnostics.from(stage, cause, apiLevel, "8.04")
        logger(diagnostic.logLine())
        _diagnostics.value = diagnostic
        return Result.failure(cause)
    }

    private fun report(stage: FailureStage, category: FailureCategory) {
        val diagnostic = FailureDiagnostics(stage, category, apiLevel, "8.04")
        logger(diagnostic.logLine())
        _diagnostics.value = diagnostic
    }
}
