package com.galrinia.chat.next.sdk

/**
 * The shape of a room's latest event: a message with an optional sender, or a marker.
 */
sealed interface RoomPreview {
    data class Message(val sender: String?, val body: String) : RoomPreview
    /**
     * Markers carry no data. As data objects they have stable equality and toString.
     */
    data object Empty : RoomPreview
    data object Other : RoomPreview
    data object Unavailable : RoomPreview
}
