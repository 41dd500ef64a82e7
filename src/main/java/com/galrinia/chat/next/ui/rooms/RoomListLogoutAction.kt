/*
 * No-argument action that calls logout on the held view model.
 */
package com.galrinia.chat.next.ui.rooms

private class RoomListLogoutAction(private val vm: RoomListViewModel) : () -> Unit {
    override fun invoke() {
        vm.logout()
    }
}
