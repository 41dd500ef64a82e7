package com.galrinia.chat.next.session

import com.galrinia.chat.next.auth.SsoLoginEngine
import com.galrinia.chat.next.auth.SsoOutcome
import com.galrinia.chat.next.diagnostics.FailureDiagnostics
import com.galrinia.chat.next.rooms.RoomListEngine
import com.galrinia.chat.next.sdk.ClientEvents
import com.galrinia.chat.next.sdk.SdkClientHandle
import com.galrinia.chat.next.sdk.SdkClientKeeper
import com.galrinia.chat.next.sync.SyncEngine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.matrix.rustcomponents.sdk.Session

/**
 * Drives the app phase through restore, sign-in, recovery and wipe.
 *
 * A single mutex serializes all phase changes. Auth and session-refresh
 * events are checked against the current client generation. Identity, store
 * key, client, and retained store are untouched by auth issues; only
 * [wipeLocked] clears them.
 */
class SessionCoordinator(
    private val keeper: SdkClientKeeper,
    private val vault: SessionVault,
    private val sso: SsoLoginEngine,
    private val syncEngine: SyncEngine,
    private val roomEngine: RoomListEngine,
    private val scope: CoroutineScope,
    /** Reports whether the platform is available. */
    private val platformReady: () -> Boolean,
    /** Attempts to make the platform available again. */
    private val retryPlatform: () -> Boolean,
    private val logger: (String) -> Unit,
) : ClientEvents {

    private val _phase = MutableStateFlow<AppPhase>(AppPhase.Restoring)
    val phase: StateFlow<AppPhase> = _phase.asStateFlow()

    /** Browser diagnostics with no raw callback content. */
    val diagnostics: StateFlow<FailureDiagnostics?>
        get() = sso.diagnostics

    /** Part of UI lifecycle state, not presentation history. */
    val ssoAttemptActive: StateFlow<Boolean>
        get() = sso.attemptActive

    /** Tracks whether the app is in the foreground. */
    private var appInForeground = false

    private val mutex = Mutex()

    /** Startup: a platform already known unavailable blocks sign-in. */
    suspend fun initialize() = mutex.withLock {
        // Startup runs once; later calls are no-ops, and retries go through retryInitialize.
        if (_phase.value !is AppPhase.Restoring) return@withLock
        if (!platformReady()) {
            logger("platform unavailable at start; sign-in blocked")
            applyPhase(AppPhase.SignedOut(SignedOutReason.PLATFORM_UNAVAILABLE))
            return@withLock
        }
        buildAndRestoreLocked()
    }

    /**
     * Retries startup failures. Deleting the partially built client handle is
     * cleanup only; the namespaced store and material remain recoverable.
     */
    suspend fun retryInitialize(): Boolean = mutex.withLock {
        val reason = (_phase.value as? AppPhase.SignedOut)?.reason
        // A phase other than SignedOut gives a null reason, which is not in RETRYABLE.
        if (reason !in RETRYABLE) return@withLock false
        // retryPlatform is called only when the platform is not already ready.
        if (!platformReady() && !retryPlatform()) {
            applyPhase(AppPhase.SignedOut(SignedOutReason.PLATFORM_UNAVAILABLE))
            return@withLock false
        }
        // The partially built client is dropped before a new one is built.
        keeper.destroy()
        buildAndRestoreLocked()
        val current = _phase.value
        // Any other sign-out reason means startup is still blocked, so the retry reports failure.
        current is AppPhase.SignedIn ||
            (current is AppPhase.SignedOut && current.reason == SignedOutReason.NONE)
    }

    /**
     * Builds the client from the stored key and restores the session. Every
     * failure leaves the app blocked instead of stuck in Restoring.
     * Cancellation propagates per coroutine policy.
     */
    private suspend fun buildAndRestoreLocked() {
        try {
            keeper.build(vault.storeKey())
            restorePhaseLocked()
        } catch (_: StoreKeyUnreadableException) {
            // An existing store must never be replaced by generating a key
            // that can no longer decrypt it.
            logger("store key unreadable; blocking fresh sign-in")
            applyPhase(AppPhase.SignedOut(SignedOutReason.UNREADABLE_DATA))
        } catch (e: CancellationException) {
            // Rethrown ahead of the Throwable catch so cancellation is never turned into a
            // RESTORE_REJECTED phase.
            throw e
        } catch (_: Throwable) {
            logger("client build failed; sign-in blocked")
            applyPhase(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED))
        }
    }

    /**
     * Resolves the recovery marker against the SDK session and the durable
     * copy so neither a durable session nor a live SDK session is lost or
     * overwritten.
     */
    private suspend fun restorePhaseLocked() {
        val client = keeper.current()
        // A build that returned without a usable client is treated like a rejected restore.
        if (client == null) {
            applyPhase(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED))
            return
        }
        when (vault.marker()) {
            RecoveryMarker.WIPE_INCOMPLETE -> {
                logger("interrupted wipe marker present; blocking fresh sign-in")
                applyPhase(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE))
            }
            RecoveryMarker.PERSIST_INCOMPLETE -> {
                val live = client.session()
                if (live != null) {
                    // A live SDK session under the marker is definitive: the
                    // durable copy is at best stale, so the marker may clear
                    // only after the fresh copy is actually stored.
                    if (vault.saveSession(live)) {
                        // The session is already durable here, so a stuck marker only costs a
                        // repeat repair on the next start and does not block sign-in.
                        if (!vault.clearMarker()) {
                            logger("marker clear failed after repair; next start will re-recover")
                        }
                        logger("interrupted login repaired from SDK session")
                        applyPhase(AppPhase.SignedIn(live.userId))
                    } else {
                        applyPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
                    }
                } else {
                    when (val stored = vault.loadSession()) {
                        // A durable copy under an interrupted write still
                        // restores rather than stranding valid material.
                        is SessionVault.StoredSession.Valid -> {
                            // The marker is cleared only when the restore succeeded; on failure
                            // restoreTypedLocked has already published RESTORE_REJECTED and the
                            // marker stays.
                            if (restoreTypedLocked(client, stored.session) &&
                                !vault.clearMarker()
                            ) {
                                logger("marker clear failed after restore")
                            }
                        }
                        SessionVault.StoredSession.Unreadable ->
                            applyPhase(AppPhase.SignedOut(SignedOutReason.UNREADABLE_DATA))
                        SessionVault.StoredSession.Absent ->
                            applyPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
                    }
                }
            }
            RecoveryMarker.NONE -> {
                // SDK session first: it is authoritative while the client holds it.
                val live = client.session()
                if (live != null) {
                    // A live SDK session beats an unreadable copy; rewrite it
                    // so the next start restores from disk instead of
                    // re-repairing. A refused write is never reported success.
                    if (vault.loadSession() is SessionVault.StoredSession.Unreadable) {
                        if (!vault.saveSession(live)) {
                            // With the marker written, the next start takes the PERSIST_INCOMPLETE
                            // path and retries the save from the live session.
                            vault.writeMarker(RecoveryMarker.PERSIST_INCOMPLETE)
                            applyPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
                            return
                        }
                        logger("unreadable session copy repaired from SDK session")
                    }
                    applyPhase(AppPhase.SignedIn(live.userId))
                } else {
                    when (val stored = vault.loadSession()) {
                        is SessionVault.StoredSession.Valid ->
                            restoreTypedLocked(client, stored.session)
                        SessionVault.StoredSession.Unreadable ->
                            applyPhase(AppPhase.SignedOut(SignedOutReason.UNREADABLE_DATA))
                        SessionVault.StoredSession.Absent ->
                            applyPhase(AppPhase.SignedOut(SignedOutReason.NONE))
                    }
                }
            }
        }
    }

    /**
     * Restores the typed session, then publishes a user id only when the
     * client actually holds a session.
     *
     * @return whether a session is now live in the client
     */
    private suspend fun restoreTypedLocked(client: SdkClientHandle, stored: Session): Boolean {
        if (!client.restoreSession(stored)) {
            logger("session restore rejected; sign-in blocked")
            applyPhase(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED))
            return false
        }
        val live = client.session()
        if (live == null) {
            applyPhase(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED))
            return false
        }
        logger("session restored")
        applyPhase(AppPhase.SignedIn(live.userId))
        return true
    }

    /** Starts a sign-in only from a clean signed-out state. */
    suspend fun beginSignIn(): Result<String> = mutex.withLock {
        val current = _phase.value
        // Any blocking reason, a sign-in or a re-auth prompt makes a new attempt unavailable.
        if (current !is AppPhase.SignedOut || current.reason != SignedOutReason.NONE) {
            return@withLock Result.failure(IllegalStateException("sign-in unavailable in this state"))
        }
        sso.begin()
    }

    /**
     * Waits until startup has settled before completing the SSO callback.
     *
     * A callback arriving while re-authentication is required or while
     * retained data awaits recovery is reported as a rejected attempt; the
     * user must recover or reset before sign-in.
     */
    suspend fun completeSsoCallback(rawUrl: String): SsoOutcome {
        // This wait runs outside the mutex because initialize holds the lock for the whole
        // restore, and the phase can only leave Restoring under that lock; waiting inside would
        // deadlock.
        _phase.first { it != AppPhase.Restoring }
        return mutex.withLock {
            when (val current = _phase.value) {
                // Matched so the when stays exhaustive; the wait above has already passed
                // Restoring.
                AppPhase.Restoring -> SsoOutcome.Rejected
                is AppPhase.SignedIn -> {
                    logger("stale callback ignored: already signed in")
                    SsoOutcome.Rejected
                }
                is AppPhase.ReauthRequired -> {
                    sso.reportCallbackRejected()
                    SsoOutcome.Rejected
                }
                is AppPhase.SignedOut -> {
                    if (current.reason != SignedOutReason.NONE) {
                        logger("callback ignored: retained data must be recovered first")
                        sso.reportCallbackRejected()
                        return@withLock SsoOutcome.Rejected
                    }
                    val outcome = sso.complete(rawUrl)
                    when (outcome) {
                    is SsoOutcome.SignedIn ->
                        applyPhase(AppPhase.SignedIn(outcome.userId))
                    SsoOutcome.PersistIncomplete ->
                        applyPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
                    SsoOutcome.PlatformUnavailable ->
                        applyPhase(AppPhase.SignedOut(SignedOutReason.PLATFORM_UNAVAILABLE))
                    // Failed and Rejected leave the phase at SignedOut(NONE), so a new attempt can
                    // begin.
                    SsoOutcome.Failed, SsoOutcome.Rejected -> Unit
                    }
                    outcome
                }
            }
        }
    }

    /**
     * These delegates run without the mutex and do not change the phase.
     */
    fun cancelSsoAttempt() = sso.cancelAttempt()

    fun reportBrowserFailure() = sso.reportBrowserFailure()

    fun clearDiagnostics() = sso.clearDiagnostics()

    /**
     * Recovery for a login whose store persist was refused but whose SDK
     * session is holding. Only valid from an explicit PERSIST_INCOMPLETE
     * stop, and only succeeds once the session is durably written.
     */
    suspend fun retryPersist(): Boolean = mutex.withLock {
        val reason = (_phase.value as? AppPhase.SignedOut)?.reason
        // Only this reason is recovered here; other blocked reasons go through retryInitialize or
        // discardRetainedData.
        if (reason != SignedOutReason.PERSIST_INCOMPLETE) return@withLock false
        val client = keeper.current() ?: run {
            logger("retry persist: no SDK session left; staying blocked")
            return@withLock false
        }
        val live = client.session() ?: run {
            logger("retry persist: no SDK session left; staying blocked")
            return@withLock false
        }
        if (!vault.saveSession(live)) return@withLock false
        if (!vault.clearMarker()) {
            logger("marker clear failed after retry persist; next start will re-recover")
        }
        // Diagnostics from the refused persist no longer apply once the session is durable.
        sso.clearDiagnostics()
        applyPhase(AppPhase.SignedIn(live.userId))
        true
    }

    /**
     * Wipes an unusable retained store and its local identity. Only allowed
     * for sign-out reasons in [DISCARDABLE].
     */
    suspend fun discardRetainedData(): Boolean = mutex.withLock {
        val current = _phase.value
        if (current !is AppPhase.SignedOut || current.reason !in DISCARDABLE) {
            return@withLock false
        }
        wipeLocked()
    }

    /** Server logout is best-effort; local wipe is the guaranteed branch. */
    suspend fun logout(): Boolean = mutex.withLock {
        if (_phase.value !is AppPhase.SignedIn) return@withLock false
        // Engines stop before the server call; wipeLocked stops them again as part of its own
        // sequence.
        roomEngine.stop()
        syncEngine.detach()
        try {
            keeper.current()?.logoutBestEffort()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            logger("server logout failed; continuing local wipe")
        }
        wipeLocked()
    }

    /** A new sign-in may begin only after the user resets a dead local cache. */
    suspend fun resetAfterAuthError(): Boolean = mutex.withLock {
        if (_phase.value !is AppPhase.ReauthRequired) return@withLock false
        wipeLocked()
    }

    /**
     * One destruction sequence: engine stop, delete intent, client and store
     * deletion, then the session copy and store key before any rebuild. Any
     * incomplete step blocks instead of rebuilding against a stale store.
     */
    private suspend fun wipeLocked(): Boolean {
        roomEngine.stop()
        syncEngine.detach()
        sso.cancelAttempt()
        // The delete intent is written before anything is destroyed, so a process death mid-wipe
        // leaves WIPE_INCOMPLETE for the next start. If it cannot be written, nothing has been
        // deleted yet, and only a SignedIn phase is moved to a blocked state.
        if (!vault.writeMarker(RecoveryMarker.WIPE_INCOMPLETE)) {
            logger("wipe refused: delete intent could not reach disk")
            if (_phase.value is AppPhase.SignedIn) {
                applyPhase(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE))
            }
            return false
        }
        // The client is destroyed before its store is deleted.
        keeper.destroy()
        if (!keeper.deleteStore()) {
            logger("store deletion failed; blocking fresh sign-in")
            applyPhase(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE))
            return false
        }
        // Both deletions always run; the wipe is complete only if both succeed.
        val sessionCleared = vault.clearSession()
        val keyCleared = vault.clearStoreKey()
        if (!sessionCleared || !keyCleared) {
            logger("wipe cleanup incomplete (session=$sessionCleared, key=$keyCleared)")
            applyPhase(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE))
            return false
        }
        // The marker clears only after every deletion succeeded; if this fails, the next start
        // still sees WIPE_INCOMPLETE and blocks.
        if (!vault.clearMarker()) {
            logger("wipe marker clear failed")
            applyPhase(AppPhase.SignedOut(SignedOutReason.WIPE_INCOMPLETE))
            return false
        }
        // Only now may a rebuild create a fresh namespace and material.
        return try {
            keeper.build(vault.storeKey())
            applyPhase(AppPhase.SignedOut(SignedOutReason.NONE))
            true
        } catch (e: CancellationException) {
            throw e
        } catch (_: Throwable) {
            logger("client rebuild after wipe failed")
            // RESTORE_REJECTED is in RETRYABLE, so a failed rebuild can go through
            // retryInitialize.
            applyPhase(AppPhase.SignedOut(SignedOutReason.RESTORE_REJECTED))
            false
        }
    }

    // -- ClientEvents --

    /**
     * An auth error moves a signed-in session to [AppPhase.ReauthRequired];
     * the local store is kept.
     */
    override fun onAuthError(generation: Int, isSoftLogout: Boolean) {
        scope.launch {
            mutex.withLock {
                // Events from a client generation that has since been destroyed and rebuilt must
                // not change the current phase.
                if (generation != keeper.currentGeneration) {
                    logger("stale auth error dropped")
                    return@withLock
                }
                val current = _phase.value
                if (current !is AppPhase.SignedIn) {
                    // One expired session produces one user-visible transition.
                    logger("auth error ignored: not signed in")
                    return@withLock
                }
                logger("auth error received (softLogout=$isSoftLogout); local store preserved")
                applyPhase(AppPhase.ReauthRequired(current.userId, isSoftLogout))
            }
        }
    }

    /** Persists a refreshed session for the current client generation. */
    override fun onSessionRefresh(generation: Int, session: Session) {
        scope.launch {
            mutex.withLock {
                if (generation != keeper.currentGeneration) {
                    logger("stale session refresh dropped")
                    return@withLock
                }
                if (_phase.value !is AppPhase.SignedIn) {
                    logger("session refresh dropped: not signed in")
                    return@withLock
                }
                if (!vault.saveSession(session)) {
                    // The marker plus the SDK's still-holding session recover
                    // on the next start.
                    logger("session refresh persist failed")
                    // The marker is written before the phase change; leaving SignedIn also stops
                    // the engines.
                    vault.writeMarker(RecoveryMarker.PERSIST_INCOMPLETE)
                    applyPhase(AppPhase.SignedOut(SignedOutReason.PERSIST_INCOMPLETE))
                    return@withLock
                }
                logger("session refresh persisted")
            }
        }
    }

    /** App entered the foreground; resumes sync while signed in. */
    fun onForeground() {
        scope.launch {
            mutex.withLock {
                // The flag is recorded even when not signed in, so a later entry into SignedIn
                // resumes sync straight away.
                appInForeground = true
                if (_phase.value is AppPhase.SignedIn) {
                    // A foreground return recovers a failed sync rather than
                    // keeping it wedged.
                    syncEngine.restartIfFailed()
                    syncEngine.resume()
                }
            }
        }
    }

    /** App entered the background; pauses sync. */
    fun onBackground() {
        scope.launch {
            mutex.withLock {
                appInForeground = false
                // Sync is paused in every phase, not only while signed in.
                syncEngine.pause()
            }
        }
    }

    /**
     * Publishes a new phase, coordinating engine ownership.
     *
     * Leaving SignedIn tears the engines down before publication; entering
     * SignedIn starts them after publication.
     */
    private suspend fun applyPhase(next: AppPhase) {
        val prev = _phase.value
        // Teardown runs before the new phase is published, so observers never see a signed-out
        // phase while engines still run.
        if (prev is AppPhase.SignedIn && next !is AppPhase.SignedIn) {
            // Session-lifetime engines stop before logout/wipe proceeds.
            roomEngine.stop()
            syncEngine.detach()
        }
        _phase.value = next
        // Engines start only on entry into SignedIn from another phase; a SignedIn to SignedIn
        // publish starts nothing again.
        if (next !is AppPhase.SignedIn || prev is AppPhase.SignedIn) return
        val client = keeper.current()
        // Room listing runs regardless and serves the persisted list offline.
        val syncStarted = syncEngine.attach(client)
        if (!syncStarted) {
            logger("sync unavailable; room list from local store only")
        }
        roomEngine.start()
        // A sign-in completed in the background leaves sync attached but not resumed until
        // onForeground.
        if (appInForeground) syncEngine.resume()
    }

    /**
     * NONE is in neither set. PERSIST_INCOMPLETE and WIPE_INCOMPLETE are not retryable and are
     * left only through retryPersist or a discard.
     */
    private companion object {
        /** Sign-out reasons for which startup may be retried. */
        val RETRYABLE = setOf(
            SignedOutReason.PLATFORM_UNAVAILABLE,
            SignedOutReason.RESTORE_REJECTED,
            SignedOutReason.UNREADABLE_DATA,
        )

        /** Retained-data failures that allow discarding local data. */
        val DISCARDABLE = setOf(
            SignedOutReason.RESTORE_REJECTED,
            SignedOutReason.PERSIST_INCOMPLETE,
            SignedOutReason.UNREADABLE_DATA,
            SignedOutReason.WIPE_INCOMPLETE,
        )
    }
}
