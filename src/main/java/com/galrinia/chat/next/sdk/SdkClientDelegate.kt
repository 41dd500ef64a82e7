package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.Session

/**
 * Receives a client's refreshed sessions and auth errors.
 */
interface SdkClientDelegate {
    /**
     * Called whenever the SDK asks to save a session, so persist it here.
     */
    fun onSessionRefresh(session: Session)
    fun onAuthError(isSoftLogout: Boolean)
}
