/*
 * Single sign-on flow: get a browser URL, then complete it with the callback URL.
 */
package com.galrinia.chat.next.sdk

import org.matrix.rustcomponents.sdk.SsoException

interface SdkSsoHandle {
    fun browserUrl(): String

    @Throws(SsoException::class)
    suspend fun complete(callbackUrl: String)
}
