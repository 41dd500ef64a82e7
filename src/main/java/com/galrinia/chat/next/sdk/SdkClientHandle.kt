package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SsoException

/**
 * One live SDK client: session restore, sync, rooms, SSO login, logout and teardown.
 *
 * Built by [SdkClientFactory].
 */
interface SdkClientHandle {
    /** Restore from an already-persisted session — no login. */
    suspend fun restoreSession(session: Session): Boolean

    fun session(): Session?

    fun syncServiceBuilder(): SdkSyncBuilder

    /**
     * IDs of the rooms this client knows. Each can be passed to room().
     */
    fun roomIds(): List<String>?

    fun userId(): String?

    /**
     * Returns a handle for one room, looked up by an ID such as one from roomIds().
     */
    fun room(roomId: String): SdkRoomHandle?

    /**
     * Start SSO login with the given redirect URL.
     *
     * @throws SsoException when SSO login cannot be started.
     */
    @Throws(SsoException::class)
    suspend fun startSsoLogin(redirectUrl: String): SdkSsoHandle

    /** Log the client out, best effort. */
    suspend fun logoutBestEffort()

    /** Tear the client down. */
    fun destroy()
}
