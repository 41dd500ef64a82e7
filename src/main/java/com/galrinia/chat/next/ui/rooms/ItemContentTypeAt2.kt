package com.galrinia.chat.next.ui.rooms

import com.galrinia.chat.next.rooms.RoomListItem

/**
 * Maps an index to the content type of the item at that index.
 */
private class ItemContentTypeAt2(
    private val contentType: Function1<RoomListItem, Any?>,
    private val items: List<RoomListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
