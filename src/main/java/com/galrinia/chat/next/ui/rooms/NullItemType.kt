/*
 * Content-type function that returns null for every room list item.
 */
package com.galrinia.chat.next.ui.rooms

import com.galrinia.chat.next.rooms.RoomListItem

private object NullItemType : Function1<RoomListItem, Nothing?> {
    override fun invoke(item: RoomListItem) = null
}
