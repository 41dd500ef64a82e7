/*
 * Builder whose finish produces the sync handle and may throw ClientException.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.ClientException

interface SdkSyncBuilder {
    @Throws(ClientException::class)
    suspend fun finish(): SdkSyncHandle
}
