package com.galrinia.chat.next.rooms

/** Membership states shown in the room list. */
internal enum class UiMembership { JOINED, INVITED }
