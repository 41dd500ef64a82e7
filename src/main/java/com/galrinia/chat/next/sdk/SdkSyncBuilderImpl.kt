/*
 * Finishes the SDK SyncServiceBuilder and wraps the resulting service in SdkSyncHandleImpl, with
 * any ClientException propagating unchanged.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.SyncServiceBuilder

internal class SdkSyncBuilderImpl(
    private val builder: SyncServiceBuilder,
) : SdkSyncBuilder {
    @Throws(ClientException::class)
    override suspend fun finish(): SdkSyncHandle =
        SdkSyncHandleImpl(builder.finish())
}
