package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.Session

/**
 * Builds SDK clients and knows where their stores live.
 *
 * [deleteStore] removes the store directory.
 */
interface SdkClientFactory {
    /**
     * If sessionLoader returns null, the SDK's session retrieval for that user throws.
     */
    suspend fun build(
        storeKey: ByteArray,
        delegate: SdkClientDelegate,
        sessionLoader: (userId: String) -> Session?,
    ): SdkClientHandle

    fun deleteStore(): Boolean
}
