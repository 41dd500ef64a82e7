/*
 * Wraps one SDK room so callers get plain snapshots and previews instead of SDK types. The live
 * path (observeInfo) and the one-shot path (info) both run room info through toSnapshot, so both
 * map fields the same way. latestEventPreview picks a message, "unavailable", "other" or empty
 * preview from the latest event. Only join lets SDK errors reach the caller.
 */
package com.galrinia.chat.next.sdk

import kotlin.coroutines.cancellation.CancellationException
import uniffi.matrix_sdk_base.EncryptionState
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.LatestEventValue
import org.matrix.rustcomponents.sdk.Membership
import org.matrix.rustcomponents.sdk.MsgLikeKind
import org.matrix.rustcomponents.sdk.ProfileDetails
import org.matrix.rustcomponents.sdk.Room
import org.matrix.rustcomponents.sdk.RoomInfo
import org.matrix.rustcomponents.sdk.RoomInfoListener
import org.matrix.rustcomponents.sdk.TimelineItemContent

/**
 * Production [SdkRoomHandle] over a single UniFFI [Room].
 *
 * The inviter is mapped to its display name, or null when it has none.
 *
 * SDK read failures map to a null/empty value rather than throwing; cancellation is rethrown.
 */
internal class SdkRoomHandleImpl(private val room: Room) : SdkRoomHandle {

    /**
     * Read once at construction; later calls return this cached value.
     */
    override val id: String = room.id()

    override fun observeInfo(listener: (RoomSnapshot?) -> Unit): SdkCancellable {
        // The SDK subscription stays live until the returned SdkCancellable cancels this handle.
        val handle = room.subscribeToRoomInfoUpdates(
            object : RoomInfoListener {
                override fun call(roomInfo: RoomInfo) {
                    // The listener is called only when toSnapshot returns a snapshot; other
                    // updates are silently dropped.
                    toSnapshot(roomInfo)?.let(listener)
                }
            },
        )
        return SdkCancellable { handle.cancel() }
    }

    override suspend fun info(): RoomSnapshot? = try {
        room.roomInfo()?.let(::toSnapshot)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        null
    }

    override suspend fun latestEventPreview(): RoomPreview = try {
        // A room with no latest event yields Empty, the same as a failed read.
        room.latestEvent()?.let(::toPreview) ?: RoomPreview.Empty
    } catch (error: CancellationException) {
        throw error
    } catch (_: Throwable) {
        RoomPreview.Empty
    }

    /**
     * Unlike the reads, join has no try/catch, so a ClientException reaches the caller.
     */
    @Throws(ClientException::class)
    override suspend fun join() {
        room.join()
    }

    private fun toSnapshot(roomInfo: RoomInfo): RoomSnapshot? {
        // A null mapped membership makes the whole snapshot null.
        val membership = roomInfo.membership.toRoomMembership() ?: return null
        val unreadCounts = roomCountSnapshot(
            roomInfo.numUnreadMessages,
            roomInfo.notificationCount,
            roomInfo.highlightCount,
        )
        return RoomSnapshot(
            displayName = roomInfo.displayName?.takeIf { it.isNotBlank() },
            avatarUrl = roomInfo.avatarUrl,
            membership = membership,
            isDirect = roomInfo.isDirect,
            encrypted = when (roomInfo.encryptionState) {
                EncryptionState.ENCRYPTED -> true
                EncryptionState.NOT_ENCRYPTED -> false
                // Unknown is kept as null so callers can tell it apart from a confirmed
                // unencrypted room.
                EncryptionState.UNKNOWN -> null
            },
            unreadMessages = unreadCounts.unreadMessages,
            notificationCount = unreadCounts.notificationCount,
            mentionCount = unreadCounts.mentionCount,
            inviterName = roomInfo.inviter?.displayName?.takeIf { it.isNotBlank() },
        )
    }

    private fun Membership.toRoomMembership(): RoomMembership? = when (this) {
        Membership.JOINED -> RoomMembership.JOINED
        Membership.INVITED -> RoomMembership.INVITED
        // Banned and knocked rooms are reported as LEFT; the when is exhaustive, so a new
        // Membership value will not compile until it is mapped.
        Membership.LEFT, Membership.BANNED, Membership.KNOCKED -> RoomMembership.LEFT
    }

    /**
     * Remote and local echoes share one mapping; invites and None give Empty.
     */
    private fun toPreview(value: LatestEventValue): RoomPreview = when (value) {
        is LatestEventValue.Remote -> toPreview(value.content, value.sender, value.profile)
        is LatestEventValue.Local -> toPreview(value.content, value.sender, value.profile)
        is LatestEventValue.RemoteInvite, LatestEventValue.None -> RoomPreview.Empty
    }

    private fun toPreview(
        content: TimelineItemContent,
        sender: String,
        profile: ProfileDetails,
    ): RoomPreview = when (content) {
        is TimelineItemContent.MsgLike -> when (val kind = content.content.kind) {
            is MsgLikeKind.Message -> {
                val body = kind.content.body
                // An empty or whitespace-only body gives Other rather than a message with no text.
                if (body.isBlank()) {
                    RoomPreview.Other
                } else {
                    RoomPreview.Message(sender = senderNameOrFallback(profile, sender), body = body)
                }
            }
            // Redacted messages are not unavailable; only UnableToDecrypt is.
            is MsgLikeKind.UnableToDecrypt -> RoomPreview.Unavailable
            else -> RoomPreview.Other
        }
        else -> RoomPreview.Other
    }

    /**
     * A non-Ready profile or a blank name falls back to the raw sender id.
     */
    private fun senderNameOrFallback(profile: ProfileDetails, sender: String): String {
        val ready = profile as? ProfileDetails.Ready
        return ready?.displayName?.takeIf { it.isNotBlank() } ?: sender
    }
}
