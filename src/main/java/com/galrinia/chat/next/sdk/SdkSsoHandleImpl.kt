/*
 * Delegates to the SDK SsoHandler: browserUrl returns its url, and complete passes the callback
 * URL to finish, letting SsoException propagate.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.SsoException
import org.matrix.rustcomponents.sdk.SsoHandler

internal class SdkSsoHandleImpl(
    private val handler: SsoHandler,
) : SdkSsoHandle {
    override fun browserUrl(): String = handler.url()

    @Throws(SsoException::class)
    override suspend fun complete(callbackUrl: String) = handler.finish(callbackUrl)
}
