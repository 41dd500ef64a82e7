package com.galrinia.chat.next.rooms

import com.galrinia.chat.next.sdk.RoomPreview
import com.galrinia.chat.next.sdk.RoomSnapshot
import com.galrinia.chat.next.sdk.SdkCancellable
import com.galrinia.chat.next.sdk.SdkClientHandle
import com.galrinia.chat.next.sdk.SdkRoomFilter
import com.galrinia.chat.next.sdk.SdkRoomListDiff
import com.galrinia.chat.next.sdk.SdkRoomListStream
import com.galrinia.chat.next.sdk.SdkSyncHandle
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import org.matrix.rustcomponents.sdk.ClientException

/**
 * Keeps the signed-in session's room list. While sync is attached it follows the SDK room list
 * through [service]; without sync it builds the list from the client's local store.
 *
 * Every change runs through one queue per session, in order; [stop] closes the queue, so work
 * still queued from a stopped session changes nothing.
 */
class RoomListEngine(
    private val client: () -> SdkClientHandle?,
    private val service: StateFlow<SdkSyncHandle?>,
    private val scope: CoroutineScope,
    private val logSink: (String) -> Unit,
) {
    private sealed interface Op {
        data class Diffs(val diffs: List<SdkRoomListDiff>) : Op
        data class Info(val roomId: String, val snapshot: RoomSnapshot?) : Op
        data object Rescan : Op
        data class Join(val roomId: String) : Op
    }

    private val _items = MutableStateFlow<List<RoomListItem>>(emptyList())
    internal val items: StateFlow<List<RoomListItem>> = _items.asStateFlow()

    private val lock = Any()
    private var ops: Channel<Op>? = null
    private var session: Job? = null
    private var stream: SdkRoomListStream? = null
    private var maximum: Int? = null
    private val rows = LinkedHashMap<String, RoomListItem>()
    private val watches = HashMap<String, SdkCancellable>()

    fun start() {
        synchronized(lock) {
            if (session != null) return
            val queue = Channel<Op>(Channel.UNLIMITED)
            ops = queue
            session = scope.launch {
                launch { service.collectLatest { follow(it, queue) } }
                for (op in queue) apply(op, queue)
            }
        }
    }

    /** Cancels every subscription and stream and clears the list. */
    fun stop() {
        synchronized(lock) {
            session?.cancel()
            session = null
            ops?.close()
            ops = null
            stream?.cancel()
            stream = null
            watches.values.forEach { it.cancel() }
            watches.clear()
            rows.clear()
            maximum = null
            _items.value = emptyList()
        }
    }

    /** Rebuilds the list from the client's rooms. */
    fun refresh() {
        synchronized(lock) { ops }?.trySend(Op.Rescan)
    }

    fun join(roomId: String) {
        synchronized(lock) { ops }?.trySend(Op.Join(roomId))
    }

    /** Asks for one more page while fewer rooms are shown than the server can load. */
    fun loadNextPage() {
        synchronized(lock) {
            val max = maximum ?: return
            if (rows.size < max) stream?.addOnePage()
        }
    }

    private suspend fun follow(handle: SdkSyncHandle?, queue: Channel<Op>) {
        if (handle == null) {
            queue.trySend(Op.Rescan)
            return
        }
        val subscriptions = mutableListOf<SdkCancellable>()
        var entries: SdkRoomListStream? = null
        try {
            val source = handle.roomListSource()
            subscriptions += source.observeState { phase -> logSink("room list phase $phase") }
            val list = source.allRooms()
            entries = list.observeEntries(PAGE_SIZE) { diffs -> queue.trySend(Op.Diffs(diffs)) }
            synchronized(lock) { if (ops === queue) stream = entries }
            if (!entries.setFilter(SdkRoomFilter.NON_LEFT)) logSink("room list filter not applied")
            subscriptions += list.observeLoadingState { max -> synchronized(lock) { if (ops === queue) maximum = max } }
            awaitCancellation()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            logSink("room list unavailable; listing the local store")
            queue.trySend(Op.Rescan)
        } finally {
            subscriptions.forEach { it.cancel() }
            entries?.cancel()
            synchronized(lock) { if (stream === entries) stream = null }
        }
    }

    private suspend fun apply(op: Op, queue: Channel<Op>) {
        when (op) {
            is Op.Diffs -> op.diffs.forEach { diff ->
                when (diff) {
                    is SdkRoomListDiff.Added -> diff.roomIds.forEach { load(it, queue) }
                    SdkRoomListDiff.Rescan -> rescan(queue)
                }
            }
            is Op.Info -> put(op.roomId, op.snapshot, client()?.room(op.roomId)?.latestEventPreview(), queue)
            Op.Rescan -> rescan(queue)
            is Op.Join -> {
                val room = client()?.room(op.roomId) ?: return
                try {
                    room.join()
                } catch (e: ClientException) {
                    logSink("join failed; the room stays invited")
                    return
                }
                load(op.roomId, queue)
            }
        }
    }

    /** Reads one room into its row and keeps the row current through observeInfo. */
    private suspend fun load(roomId: String, queue: Channel<Op>) {
        val room = client()?.room(roomId) ?: return
        put(roomId, room.info(), room.latestEventPreview(), queue)
        synchronized(lock) {
            if (ops !== queue || roomId in watches || roomId !in rows) return
            watches[roomId] = room.observeInfo { snapshot -> queue.trySend(Op.Info(roomId, snapshot)) }
        }
    }

    private suspend fun rescan(queue: Channel<Op>) {
        val ids = client()?.roomIds().orEmpty()
        synchronized(lock) {
            if (ops !== queue) return
            (rows.keys - ids.toSet()).forEach { drop(it) }
        }
        ids.forEach { load(it, queue) }
        synchronized(lock) { if (ops === queue) _items.value = rows.values.toList() }
    }

    /** A room without a snapshot or that the user left leaves the list. */
    private fun put(roomId: String, snapshot: RoomSnapshot?, preview: RoomPreview?, queue: Channel<Op>) {
        synchronized(lock) {
            if (ops !== queue) return
            val membership = snapshot?.membership?.toUi()
            if (snapshot == null || membership == null) {
                drop(roomId)
            } else {
                rows[roomId] = RoomListItem(
                    roomId = roomId,
                    displayName = snapshot.displayName,
                    avatarUrl = snapshot.avatarUrl,
                    membership = membership,
                    isDirect = snapshot.isDirect,
                    encrypted = snapshot.encrypted,
                    unreadMessages = snapshot.unreadMessages,
                    notificationCount = snapshot.notificationCount,
                    mentionCount = snapshot.mentionCount,
                    preview = (preview ?: RoomPreview.Empty).toUi(),
                    inviterName = snapshot.inviterName,
                )
            }
            _items.value = rows.values.toList()
        }
    }

    private fun drop(roomId: String) {
        rows.remove(roomId)
        watches.remove(roomId)?.cancel()
    }

    private companion object {
        const val PAGE_SIZE = 20
    }
}
