package com.galrinia.chat.next.sdk

/**
 * Mirrors SyncServiceState one to one; keep both in step.
 */
enum class SdkSyncPhase {
    IDLE,
    RUNNING,
    TERMINATED,
    ERROR,
    OFFLINE,
}
