/*
 * Builds the app's engines once per process from the application context and a caller-supplied
 * coroutine scope. The keeper owns the SDK client, and the room and SSO engines read it through
 * lambdas calling keeper.current(), so they see whichever client is current when they run. The
 * coordinator is created last because it needs every other engine, and its platform retry counts
 * both READY and ALREADY_READY as success. Property initializers and the init block run in
 * declaration order, so the order of these fields matters.
 */
package com.galrinia.chat.next.container

import android.content.Context
import android.os.Build
import android.util.Log

import com.galrinia.chat.next.auth.FileSsoAttemptStore
import com.galrinia.chat.next.auth.SsoAttemptLedger
import com.galrinia.chat.next.auth.SsoLoginEngine
import com.galrinia.chat.next.platform.SdkPlatformBootstrap
import com.galrinia.chat.next.rooms.RoomListEngine
import com.galrinia.chat.next.sdk.ClientEvents
import com.galrinia.chat.next.sdk.SdkClientFactoryImpl
import com.galrinia.chat.next.sdk.SdkClientKeeper
import com.galrinia.chat.next.session.SessionCoordinator
import com.galrinia.chat.next.session.SessionVault
import com.galrinia.chat.next.sync.SyncEngine

import kotlinx.coroutines.CoroutineScope

/**
 * Process-owned container that wires the engines.
 */
class AppContainer(
    context: Context,
    private val scope: CoroutineScope,
) {
    /**
     * Keeping the application context stops the container from holding on to a shorter-lived
     * context.
     */
    private val appContext = context.applicationContext

    val vault = SessionVault.create(appContext)
    val attemptLedger = SsoAttemptLedger()
    val attemptStore = FileSsoAttemptStore(appContext)

    val syncEngine: SyncEngine = SyncEngine(logger = ::log)

    /**
     * The session loader returns null unless the vault holds a Valid session whose userId matches
     * the requested one.
     */
    private val keeper = SdkClientKeeper(
        factory = SdkClientFactoryImpl(appContext),
        // Restore the client from the vault's stored session when it belongs
        // to the requested user.
        sessionLoader = { userId ->
            (vault.loadSession() as? SessionVault.StoredSession.Valid)
                ?.session
                ?.takeIf { it.userId == userId }
        },
    )

    val roomEngine = RoomListEngine(
        client = { keeper.current() },
        service = syncEngine.service,
        scope = scope,
        logSink = ::log,
    )

    /**
     * Platform readiness is a lambda, so it is checked on each call rather than once at
     * construction.
     */
    val ssoEngine = SsoLoginEngine(
        clientProvider = { keeper.current() },
        ledger = attemptLedger,
        attemptStore = attemptStore,
        vault = vault,
        platformReady = { SdkPlatformBootstrap.isReady },
        apiLevel = Build.VERSION.SDK_INT,
        logger = ::log,
    )

    /**
     * Session lifecycle coordinator; also receives the keeper's [ClientEvents].
     */
    val coordinator: SessionCoordinator = SessionCoordinator(
        keeper = keeper,
        vault = vault,
        sso = ssoEngine,
        syncEngine = syncEngine,
        roomEngine = roomEngine,
        scope = scope,
        platformReady = { SdkPlatformBootstrap.isReady },
        retryPlatform = {
            val result = SdkPlatformBootstrap.initialize(appContext)
            result == SdkPlatformBootstrap.Result.READY ||
                result == SdkPlatformBootstrap.Result.ALREADY_READY
        },
        logger = ::log,
    )

    /**
     * This block must come after coordinator is declared, because attaching any earlier would pass
     * an unset field.
     */
    init {
        keeper.attachEvents(coordinator)
    }

    /** SDK platform state label for diagnostics. */
    val platformState: () -> String = { SdkPlatformBootstrap.stateLabel() }

    /** Local diagnostic sink. */
    private fun log(message: String) {
        // Every engine's log output goes through this one tag.
        Log.i("ChatNext", message)
    }
}
