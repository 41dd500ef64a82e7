package com.galrinia.chat.next.sdk

/**
 * A callback registration that can be cancelled to stop listening.
 */
fun interface SdkCancellable {
    /**
     * After this call, no more callbacks should be expected from this registration.
     */
    fun cancel()
}
