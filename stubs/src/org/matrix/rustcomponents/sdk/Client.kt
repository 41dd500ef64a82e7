/*
 * Stand-in for the chat SDK's client API (org.matrix.rustcomponents.sdk): the client builder and
 * its on-disk store, sessions, SSO login and logout. The real SDK is a native library built for
 * devices only; this one does the work in Kotlin over the in-process stubs.homeserver.Homeserver.
 */
package org.matrix.rustcomponents.sdk

import java.io.File
import java.net.URI
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import stubs.homeserver.Homeserver
import uniffi.matrix_sdk_common.BackgroundTaskFailureReason

enum class SlidingSyncVersion { NONE, NATIVE }

data class Session(
    val accessToken: String,
    val refreshToken: String?,
    val userId: String,
    val deviceId: String,
    val homeserverUrl: String,
    val oauthData: String?,
    val slidingSyncVersion: SlidingSyncVersion,
)

interface ClientSessionDelegate {
    fun retrieveSessionFromKeychain(userId: String): Session
    fun saveSessionInKeychain(session: Session)
}

interface ClientDelegate {
    fun didReceiveAuthError(isSoftLogout: Boolean)
    fun onBackgroundTaskErrorReport(taskName: String, reason: BackgroundTaskFailureReason)
}

class SqliteStoreBuilder(internal val statePath: String, internal val cachePath: String) {
    internal var key: ByteArray? = null

    fun key(key: ByteArray): SqliteStoreBuilder = apply { this.key = key }

    /**
     * Has no effect in this stub; the SDK's builder sizes its SQLite caches down for low-memory
     * devices.
     */
    fun systemIsMemoryConstrained(): SqliteStoreBuilder = this
}

class ClientBuilder {
    private var homeserverUrl: String? = null
    private var store: SqliteStoreBuilder? = null
    private var sessionDelegate: ClientSessionDelegate? = null

    fun homeserverUrl(url: String): ClientBuilder = apply { homeserverUrl = url }

    fun sqliteStore(config: SqliteStoreBuilder): ClientBuilder = apply { store = config }

    fun setSessionDelegate(sessionDelegate: ClientSessionDelegate): ClientBuilder =
        apply { this.sessionDelegate = sessionDelegate }

    /**
     * Has no effect in this stub, unlike the SDK, which uses this flag to limit the client's
     * memory use.
     */
    fun systemIsMemoryConstrained(): ClientBuilder = this

    /**
     * The user agent is dropped here; the SDK sends it as the User-Agent header of its requests.
     */
    fun userAgent(userAgent: String): ClientBuilder = this

    /**
     * Creates the store folders and keeps a digest of the store key there; an existing store
     * opened with another key fails, as an encrypted store would.
     */
    suspend fun build(): Client {
        val url = homeserverUrl ?: throw ClientBuildException.WellKnownLookupFailed("no homeserver URL")
        if (!Homeserver.serves(url)) throw ClientBuildException.ServerUnreachable("no homeserver at $url")
        store?.let { config ->
            val state = File(config.statePath).apply { mkdirs() }
            File(config.cachePath).mkdirs()
            val digest = MessageDigest.getInstance("SHA-256").digest(config.key ?: ByteArray(0))
                .joinToString("") { "%02x".format(it) }
            val check = File(state, "store-key.sha256")
            if (!check.exists()) {
                check.writeText(digest)
            } else if (check.readText() != digest) {
                throw ClientBuildException.Sqlite("the store key does not open the store at ${config.statePath}")
            }
        }
        return Client(url.trimEnd('/'), sessionDelegate)
    }
}

class Client internal constructor(
    internal val homeserverUrl: String,
    internal val sessionDelegate: ClientSessionDelegate?,
) {
    @Volatile
    internal var current: Session? = null

    @Volatile
    internal var delegate: ClientDelegate? = null

    private val syncServices = CopyOnWriteArrayList<SyncService>()
    private val roomInfoListeners = ConcurrentHashMap<String, CopyOnWriteArrayList<RoomInfoListener>>()
    private var lastViews = emptyMap<String, Homeserver.RoomView>()

    fun session(): Session = current ?: throw ClientException.Generic("the client holds no session", null)

    fun userId(): String = session().userId

    /** Restores a saved session; the server must still know its access token. */
    suspend fun restoreSession(session: Session) {
        if (session.homeserverUrl.trimEnd('/') != homeserverUrl) {
            throw ClientException.Generic("the session belongs to another homeserver", null)
        }
        if (Homeserver.whoami(session.accessToken) != session.userId) {
            throw ClientException.Generic("the session belongs to another user", null)
        }
        current = session
    }

    /**
     * idpId is ignored, so the SSO URL never names an identity provider, while the SDK adds the
     * given provider to the login redirect.
     */
    suspend fun startSsoLogin(redirectUrl: String, idpId: String?): SsoHandler = SsoHandler(this, redirectUrl)

    suspend fun logout() {
        Homeserver.logout(session().accessToken)
        current = null
    }

    fun rooms(): List<Room> = Homeserver.rooms(session().accessToken).map { Room(this, it.id) }

    fun getRoom(roomId: String): Room? = rooms().firstOrNull { it.id() == roomId }

    fun syncService(): SyncServiceBuilder = SyncServiceBuilder(this)

    fun setDelegate(delegate: ClientDelegate?): TaskHandle {
        this.delegate = delegate
        return TaskHandle { this.delegate = null }
    }

    fun destroy() {
        syncServices.forEach { it.destroy() }
        syncServices.clear()
        current = null
    }

    internal fun track(service: SyncService) {
        syncServices += service
    }

    internal fun view(roomId: String): Homeserver.RoomView? =
        Homeserver.rooms(session().accessToken).firstOrNull { it.id == roomId }

    internal fun watchRoom(roomId: String, listener: RoomInfoListener): TaskHandle {
        val listeners = roomInfoListeners.getOrPut(roomId) { CopyOnWriteArrayList() }
        listeners += listener
        return TaskHandle { listeners -= listener }
    }

    /** Hands each room that changed since the last sync to its room-info listeners. */
    @Synchronized
    internal fun deliverRoomInfo(views: List<Homeserver.RoomView>) {
        val previous = lastViews
        lastViews = views.associateBy { it.id }
        views.filter { previous[it.id] != it }.forEach { view ->
            roomInfoListeners[view.id]?.forEach { it.call(view.toRoomInfo()) }
        }
    }
}

class SsoHandler internal constructor(private val client: Client, private val redirectUrl: String) {
    fun url(): String = Homeserver.ssoUrl(redirectUrl)

    /** Exchanges the callback's login token with the homeserver; the client then holds the session. */
    suspend fun finish(callbackUrl: String) {
        if (!callbackUrl.startsWith(redirectUrl)) {
            throw SsoException.CallbackUrlInvalid("the callback does not answer this login")
        }
        val token = runCatching { URI(callbackUrl).rawQuery }.getOrNull().orEmpty().split('&')
            .firstOrNull { it.startsWith("loginToken=") }?.substringAfter('=')?.takeIf { it.isNotBlank() }
            ?: throw SsoException.CallbackUrlInvalid("the callback carries no login token")
        val credentials = Homeserver.loginWithToken(token)
            ?: throw SsoException.LoginWithTokenFailed("the homeserver refused the login token")
        client.current = Session(
            accessToken = credentials.accessToken,
            refreshToken = credentials.refreshToken,
            userId = credentials.userId,
            deviceId = credentials.deviceId,
            homeserverUrl = client.homeserverUrl,
            oauthData = null,
            slidingSyncVersion = SlidingSyncVersion.NATIVE,
        )
    }
}
