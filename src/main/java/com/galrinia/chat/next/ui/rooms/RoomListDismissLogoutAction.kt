/*
 * No-argument action that calls dismissLogout on the held view model.
 */
package com.galrinia.chat.next.ui.rooms

private class RoomListDismissLogoutAction(private val vm: RoomListViewModel) : () -> Unit {
    override fun invoke() {
        vm.dismissLogout()
    }
}
