package com.galrinia.chat.next.sdk

import java.util.concurrent.CancellationException

import org.matrix.rustcomponents.sdk.Client
import org.matrix.rustcomponents.sdk.Session
import org.matrix.rustcomponents.sdk.SsoException

// Thin pass-through over the SDK client; failures map to null, false or nothing.
internal class SdkClientHandleImpl(private val client: Client) : SdkClientHandle {
    override fun session(): Session? = runCatching { client.session() }.getOrNull()
    override fun userId(): String? = runCatching { client.userId() }.getOrNull()

    override suspend fun restoreSession(session: Session): Boolean =
        try {
            client.restoreSession(session)
            true
        } catch (cancelled: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of reading as a failed
            // restore.
            throw cancelled
        } catch (_: Throwable) {
            false
        }

    /**
     * Unlike the other calls here, an SSO start failure reaches the caller as SsoException.
     */
    @Throws(SsoException::class)
    override suspend fun startSsoLogin(redirectUrl: String): SdkSsoHandle =
        SdkSsoHandleImpl(client.startSsoLogin(redirectUrl = redirectUrl, idpId = null))

    override suspend fun logoutBestEffort() {
        try {
            client.logout()
        } catch (cancelled: CancellationException) {
            // Cancellation still propagates; any other logout failure is ignored.
            throw cancelled
        } catch (_: Throwable) {
        }
    }

    override fun syncServiceBuilder(): SdkSyncBuilder = SdkSyncBuilderImpl(client.syncService())
    override fun destroy() {
        runCatching { client.destroy() }
    }

    override fun roomIds(): List<String>? =
        runCatching { client.rooms().map { it.id() } }.getOrNull()

    /**
     * Null both when no room has this id and when the lookup throws.
     */
    override fun room(roomId: String): SdkRoomHandle? =
        runCatching { client.getRoom(roomId)?.let { SdkRoomHandleImpl(it) } }.getOrNull()
}
