/*
 * Lazy-list item content that draws the room at an index as a row with no join action.
 */
package com.galrinia.chat.next.ui.rooms

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.galrinia.chat.next.rooms.RoomListItem

private class ItemContentNoVm(
    private val items: List<RoomListItem>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the bounds of items throws here.
        val item = items[index]
        RoomRow(
            item = item,
        )
    }
}
