/*
 * No-argument action that calls refresh on the held view model.
 */
package com.galrinia.chat.next.ui.rooms

private class RoomListRefreshAction(private val vm: RoomListViewModel) : () -> Unit {
    override fun invoke() {
        vm.refresh()
    }
}
