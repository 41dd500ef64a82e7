package com.galrinia.chat.next.sdk

/** Unread/notification counts for one room. */
data class RoomCounts(
    val unreadMessages: Long,
    val notificationCount: Long,
    val mentionCount: Long,
)
