package com.galrinia.chat.next.sdk

/** Own-membership state in one room. */
enum class RoomMembership { JOINED, INVITED, LEFT }
