/*
 * Maps a list index to a key by applying key to the item there.
 */
package com.galrinia.chat.next.ui.rooms

import com.galrinia.chat.next.rooms.RoomListItem

private class ItemKeyAt(
    private val key: Function1<RoomListItem, Any>,
    private val items: List<RoomListItem>,
) : Function1<Int, Any> {
    override fun invoke(index: Int) = key(items[index])
}
