/*
 * Lazy-list item content that draws the room at an index as a row with a join action.
 */
package com.galrinia.chat.next.ui.rooms

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.galrinia.chat.next.rooms.RoomListItem

private class ItemContent(
    private val items: List<RoomListItem>,
    private val vm: RoomListViewModel,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val item = items[index]
        // Remembering keyed on vm and item keeps the same join lambda until either of them
        // changes.
        RoomRow(
            item = item,
            onJoin = remember(vm, item) { { vm.join(item.roomId) } },
        )
    }
}
