package com.galrinia.chat.next.sdk

/** Room-list predicate. */
enum class SdkRoomFilter {
    /** Rooms the user has not left. */
    NON_LEFT,
}
