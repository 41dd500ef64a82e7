package com.galrinia.chat.next.ui.rooms

import com.galrinia.chat.next.rooms.RoomListItem

/**
 * Maps an index to the key of the item at that index.
 */
private class ItemKeyAt2(
    private val key: Function1<RoomListItem, Any>,
    private val items: List<RoomListItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
