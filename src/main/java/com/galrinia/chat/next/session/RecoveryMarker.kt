package com.galrinia.chat.next.session

/** Intent written to the vault before a step that a process death could interrupt. */
enum class RecoveryMarker {
    NONE,
    PERSIST_INCOMPLETE,
    WIPE_INCOMPLETE,
    ;

    /** The stored form, which [SessionVault.marker] reads back. */
    fun wireValue(): String = name
}
