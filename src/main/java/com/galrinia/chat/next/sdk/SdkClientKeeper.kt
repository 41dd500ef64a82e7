package com.galrinia.chat.next.sdk

import java.util.concurrent.atomic.AtomicInteger

import org.matrix.rustcomponents.sdk.Session

/**
 * Owns the single live client and its lifecycle generation. Delegate events carry the
 * generation of the client that raised them, so listeners can tell stale ones apart.
 */
class SdkClientKeeper(
    private val factory: SdkClientFactory,
    private val sessionLoader: (userId: String) -> Session?,
) {
    private val generation = AtomicInteger(0)

    @Volatile
    private var client: SdkClientHandle? = null

    @Volatile
    private var events: ClientEvents? = null

    fun attachEvents(events: ClientEvents) {
        this.events = events
    }

    val currentGeneration: Int
        get() = generation.get()

    /**
     * Create the live client for [storeKey], its session loaded from [sessionLoader].
     * A fresh generation is opened first and tags every event of the new client.
     */
    suspend fun build(storeKey: ByteArray): SdkClientHandle {
        // Opened before the factory runs, so events still raised by the previous client already
        // carry a stale generation.
        val gen = generation.incrementAndGet()
        val delegate = object : SdkClientDelegate {
            override fun onAuthError(isSoftLogout: Boolean) {
                // Events are read when the callback fires, so a listener attached after build
                // still receives them; with none attached the event is dropped.
                events?.onAuthError(gen, isSoftLogout)
            }

            override fun onSessionRefresh(session: Session) {
                events?.onSessionRefresh(gen, session)
            }
        }
        val handle = factory.build(
            storeKey = storeKey,
            delegate = delegate,
            sessionLoader = sessionLoader,
        )
        client = handle
        return handle
    }

    fun current(): SdkClientHandle? = client

    /** Tear down the live client and invalidate its generation. */
    fun destroy() {
        // Bumped before teardown, so anything the old client raises while being destroyed is
        // already stale.
        generation.incrementAndGet()
        client?.destroy()
        client = null
    }

    /** Wipe the client store through the factory. */
    fun deleteStore(): Boolean = factory.deleteStore()
}
