/*
 * Room list service phases, mirrored one-to-one from the SDK states.
 */
package com.galrinia.chat.next.sdk

enum class SdkRoomListPhase {
    INITIAL,
    SETTING_UP,
    RECOVERING,
    RUNNING,
    ERROR,
    TERMINATED,
}
