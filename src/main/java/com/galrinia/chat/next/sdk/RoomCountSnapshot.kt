package com.galrinia.chat.next.sdk

/**
 * toLong() keeps the bits, so a count above Long.MAX_VALUE turns negative.
 */
fun roomCountSnapshot(
    numUnreadMessages: ULong,
    notificationCount: ULong,
    highlightCount: ULong,
): RoomCounts =
    RoomCounts(
        unreadMessages = numUnreadMessages.toLong(),
        notificationCount = notificationCount.toLong(),
        mentionCount = highlightCount.toLong(),
    )
