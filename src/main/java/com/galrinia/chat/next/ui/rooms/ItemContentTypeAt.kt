package com.galrinia.chat.next.ui.rooms

import com.galrinia.chat.next.rooms.RoomListItem

/**
 * Maps an index to the content type of the item at that index.
 *
 * The result may be null, unlike the key, which is Any.
 */
private class ItemContentTypeAt(
    private val contentType: Function1<RoomListItem, Any?>,
    private val items: List<RoomListItem>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int) = contentType(items[index])
}
