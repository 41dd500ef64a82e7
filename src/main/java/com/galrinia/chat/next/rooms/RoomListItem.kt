package com.galrinia.chat.next.rooms

/**
 * One row of the room list.
 */
internal data class RoomListItem(
    val roomId: String,
    val displayName: String?,
    val avatarUrl: String?,
    val membership: UiMembership,
    val isDirect: Boolean,
    val encrypted: Boolean?,
    val unreadMessages: Long,
    val notificationCount: Long,
    val mentionCount: Long,
    val preview: UiPreview,
    /** Name of the inviter, if any. */
    val inviterName: String?,
)
