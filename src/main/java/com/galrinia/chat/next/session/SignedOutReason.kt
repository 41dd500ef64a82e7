/*
 * Enumerates reasons a session can end up signed out; two mirror RecoveryMarker states.
 */
package com.galrinia.chat.next.session

enum class SignedOutReason {
    NONE,
    PLATFORM_UNAVAILABLE,
    RESTORE_REJECTED,
    PERSIST_INCOMPLETE,
    UNREADABLE_DATA,
    WIPE_INCOMPLETE,
}
