/*
 * Converts the SDK's room membership and latest-event preview into the room list's own UI types,
 * so rows hold no SDK values.
 */
package com.galrinia.chat.next.rooms

import com.galrinia.chat.next.sdk.RoomMembership
import com.galrinia.chat.next.sdk.RoomPreview

/** Maps the SDK's enum; `LEFT` rooms map to null. */
internal fun RoomMembership.toUi(): UiMembership? = when (this) {
    RoomMembership.JOINED -> UiMembership.JOINED
    RoomMembership.INVITED -> UiMembership.INVITED
    RoomMembership.LEFT -> null
}

/**
 * Each SDK case maps one to one; a Message keeps its possibly null sender.
 */
internal fun RoomPreview.toUi(): UiPreview = when (this) {
    RoomPreview.Empty -> UiPreview.Empty
    is RoomPreview.Message -> UiPreview.Message(sender, body)
    RoomPreview.Unavailable -> UiPreview.Unavailable
    RoomPreview.Other -> UiPreview.Other
}
