package com.galrinia.chat.next.sdk

/**
 * One room: name, avatar, membership state and its counts.
 */
data class RoomSnapshot(
    val displayName: String?,
    val avatarUrl: String?,
    val membership: RoomMembership,
    val isDirect: Boolean,
    val encrypted: Boolean?,
    val unreadMessages: Long,
    val notificationCount: Long,
    val mentionCount: Long,
    /** For an INVITED room: who sent the invite. */
    val inviterName: String?,
)
