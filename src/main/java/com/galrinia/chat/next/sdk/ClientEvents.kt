package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.Session

/**
 * Client events tagged with the generation of the client that raised them:
 * a refreshed [Session] and an auth error.
 */
interface ClientEvents {
    /**
     * Same events as SdkClientDelegate, each tagged with the raising client's generation.
     */
    fun onSessionRefresh(generation: Int, session: Session)
    fun onAuthError(generation: Int, isSoftLogout: Boolean)
}
