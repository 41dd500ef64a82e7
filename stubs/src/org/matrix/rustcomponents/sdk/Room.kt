/*
 * Stand-in for the chat SDK's room API (org.matrix.rustcomponents.sdk): a room, its info and its
 * latest event, read from the in-process stubs.homeserver.Homeserver for the client's user.
 */
package org.matrix.rustcomponents.sdk

import stubs.homeserver.Homeserver
import uniffi.matrix_sdk_base.EncryptionState

enum class Membership { JOINED, INVITED, LEFT, BANNED, KNOCKED }

data class RoomMember(val userId: String, val displayName: String?)

data class RoomInfo(
    val displayName: String?,
    val avatarUrl: String?,
    val membership: Membership,
    val isDirect: Boolean,
    val encryptionState: EncryptionState,
    val numUnreadMessages: ULong,
    val notificationCount: ULong,
    val highlightCount: ULong,
    val inviter: RoomMember?,
)

interface RoomInfoListener {
    fun call(roomInfo: RoomInfo)
}

sealed interface ProfileDetails {
    data class Ready(val displayName: String?) : ProfileDetails
    data object Unavailable : ProfileDetails
}

data class MessageContent(val body: String)

sealed interface MsgLikeKind {
    data class Message(val content: MessageContent) : MsgLikeKind
    data object UnableToDecrypt : MsgLikeKind
}

data class MsgLikeContent(val kind: MsgLikeKind)

sealed interface TimelineItemContent {
    data class MsgLike(val content: MsgLikeContent) : TimelineItemContent
    /** A state change or any other event that is not a message. */
    data object Other : TimelineItemContent
}

sealed interface LatestEventValue {
    data object None : LatestEventValue
    data class RemoteInvite(val inviter: String?) : LatestEventValue
    data class Remote(val content: TimelineItemContent, val sender: String, val profile: ProfileDetails) : LatestEventValue
    data class Local(val content: TimelineItemContent, val sender: String, val profile: ProfileDetails) : LatestEventValue
}

class Room internal constructor(private val client: Client, private val roomId: String) {
    fun id(): String = roomId

    suspend fun roomInfo(): RoomInfo =
        client.view(roomId)?.toRoomInfo() ?: throw ClientException.Generic("unknown room $roomId", null)

    suspend fun latestEvent(): LatestEventValue {
        val view = client.view(roomId) ?: return LatestEventValue.None
        val event = view.latest ?: return if (view.membership == "invite") {
            LatestEventValue.RemoteInvite(view.inviterId)
        } else {
            LatestEventValue.None
        }
        val content = when (event.kind) {
            "message" -> TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.Message(MessageContent(event.body.orEmpty()))))
            "encrypted" -> TimelineItemContent.MsgLike(MsgLikeContent(MsgLikeKind.UnableToDecrypt))
            else -> TimelineItemContent.Other
        }
        val profile = event.senderName?.let { ProfileDetails.Ready(it) } ?: ProfileDetails.Unavailable
        // Always Remote in this stub; it never gives Local, which the SDK uses for events the user
        // is still sending.
        return LatestEventValue.Remote(content, event.sender, profile)
    }

    fun subscribeToRoomInfoUpdates(listener: RoomInfoListener): TaskHandle = client.watchRoom(roomId, listener)

    suspend fun join() {
        Homeserver.join(client.session().accessToken, roomId)
    }
}

/**
 * avatarUrl is always null here, while the SDK reports the room's avatar URL when it has one.
 */
internal fun Homeserver.RoomView.toRoomInfo() = RoomInfo(
    displayName = name,
    avatarUrl = null,
    membership = when (membership) {
        "join" -> Membership.JOINED
        "invite" -> Membership.INVITED
        "ban" -> Membership.BANNED
        "knock" -> Membership.KNOCKED
        else -> Membership.LEFT
    },
    isDirect = direct,
    encryptionState = if (encrypted) EncryptionState.ENCRYPTED else EncryptionState.NOT_ENCRYPTED,
    numUnreadMessages = unread.toULong(),
    notificationCount = notifications.toULong(),
    highlightCount = mentions.toULong(),
    inviter = inviterId?.let { RoomMember(it, inviterName) },
)
