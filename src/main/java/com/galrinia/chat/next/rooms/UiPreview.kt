package com.galrinia.chat.next.rooms

/** The latest-event preview of a room. */
internal sealed interface UiPreview {
    data object Empty : UiPreview
    /**
     * Sender is nullable, but every message preview carries a non-null body.
     */
    data class Message(val sender: String?, val body: String) : UiPreview
    data object Unavailable : UiPreview
    data object Other : UiPreview
}
