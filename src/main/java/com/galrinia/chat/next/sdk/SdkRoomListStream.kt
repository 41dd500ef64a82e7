/*
 * Handle over a live room-entries subscription for filtering, paging and cancellation.
 */
package com.galrinia.chat.next.sdk

interface SdkRoomListStream {
    fun setFilter(filter: SdkRoomFilter): Boolean
    fun addOnePage()
    fun cancel()
}
