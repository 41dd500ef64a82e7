/*
 * Stand-in for the chat SDK's sync and room-list API (org.matrix.rustcomponents.sdk). While
 * started, a sync service is woken by each change on the in-process stubs.homeserver.Homeserver
 * and delivers it: rooms to the room lists and room-info listeners, refreshed tokens to the
 * session delegate, and a revoked or expired session to the client delegate (state ERROR).
 */
package org.matrix.rustcomponents.sdk

import java.util.concurrent.CopyOnWriteArrayList
import stubs.homeserver.Homeserver

enum class SyncServiceState { IDLE, RUNNING, TERMINATED, ERROR, OFFLINE }

interface SyncServiceStateObserver {
    fun onUpdate(state: SyncServiceState)
}

class SyncServiceBuilder internal constructor(private val client: Client) {
    suspend fun finish(): SyncService {
        client.session()
        return SyncService(client).also(client::track)
    }
}

class SyncService internal constructor(private val client: Client) {
    private val observers = CopyOnWriteArrayList<SyncServiceStateObserver>()
    private val roomListService = RoomListService(client)
    private var state = SyncServiceState.IDLE
    private var started = false
    private val watcher: () -> Unit = { syncOnce() }

    fun state(listener: SyncServiceStateObserver): TaskHandle {
        observers += listener
        return TaskHandle { observers -= listener }
    }

    suspend fun start() {
        synchronized(this) {
            if (started) return
            started = true
            Homeserver.addWatcher(watcher)
        }
        syncOnce()
    }

    suspend fun stop() = synchronized(this) {
        halt(SyncServiceState.IDLE)
        roomListService.setState(RoomListServiceState.TERMINATED)
    }

    fun roomListService(): RoomListService = roomListService

    fun destroy() = synchronized(this) {
        halt(SyncServiceState.TERMINATED)
        observers.clear()
    }

    private fun halt(next: SyncServiceState) {
        started = false
        Homeserver.removeWatcher(watcher)
        setState(next)
    }

    private fun setState(next: SyncServiceState) {
        if (state == next) return
        state = next
        observers.forEach { it.onUpdate(next) }
    }

    @Synchronized
    private fun syncOnce() {
        if (!started) return
        val session = client.current ?: return
        val response = try {
            Homeserver.sync(session.accessToken)
        } catch (e: ClientException) {
            halt(SyncServiceState.ERROR)
            roomListService.setState(RoomListServiceState.ERROR)
            return
        }
        when (response) {
            is Homeserver.SyncResponse.TokensRefreshed -> {
                val refreshed = session.copy(accessToken = response.accessToken, refreshToken = response.refreshToken)
                client.current = refreshed
                client.sessionDelegate?.saveSessionInKeychain(refreshed)
                syncOnce()
            }
            is Homeserver.SyncResponse.LoggedOut -> {
                halt(SyncServiceState.ERROR)
                roomListService.setState(RoomListServiceState.ERROR)
                client.delegate?.didReceiveAuthError(response.softLogout)
            }
            is Homeserver.SyncResponse.Rooms -> {
                setState(SyncServiceState.RUNNING)
                roomListService.setState(RoomListServiceState.RUNNING)
                client.deliverRoomInfo(response.rooms)
                roomListService.allRoomsList.deliver(response.rooms)
            }
        }
    }
}

enum class RoomListServiceState { INITIAL, SETTING_UP, RECOVERING, RUNNING, ERROR, TERMINATED }

interface RoomListServiceStateListener {
    fun onUpdate(state: RoomListServiceState)
}

class RoomListService internal constructor(client: Client) {
    private val listeners = CopyOnWriteArrayList<RoomListServiceStateListener>()
    private var state = RoomListServiceState.INITIAL
    internal val allRoomsList = RoomList(client)

    fun state(listener: RoomListServiceStateListener): TaskHandle {
        listeners += listener
        return TaskHandle { listeners -= listener }
    }

    suspend fun allRooms(): RoomList = allRoomsList

    internal fun setState(next: RoomListServiceState) {
        if (state == next) return
        state = next
        listeners.forEach { it.onUpdate(next) }
    }
}

sealed interface RoomListEntriesDynamicFilterKind {
    /** Rooms that the user has not left. */
    data object NonLeft : RoomListEntriesDynamicFilterKind
}

sealed interface RoomListEntriesUpdate {
    data class Append(val values: List<Room>) : RoomListEntriesUpdate
    data object Clear : RoomListEntriesUpdate
    data class PushFront(val value: Room) : RoomListEntriesUpdate
    data class PushBack(val value: Room) : RoomListEntriesUpdate
    data object PopFront : RoomListEntriesUpdate
    data object PopBack : RoomListEntriesUpdate
    data class Insert(val index: UInt, val value: Room) : RoomListEntriesUpdate
    data class Set(val index: UInt, val value: Room) : RoomListEntriesUpdate
    data class Remove(val index: UInt) : RoomListEntriesUpdate
    data class Truncate(val length: UInt) : RoomListEntriesUpdate
    data class Reset(val values: List<Room>) : RoomListEntriesUpdate
}

interface RoomListEntriesListener {
    fun onUpdate(updates: List<RoomListEntriesUpdate>)
}

sealed interface RoomListLoadingState {
    data object NotLoaded : RoomListLoadingState
    data class Loaded(val maximumNumberOfRooms: UInt?) : RoomListLoadingState
}

interface RoomListLoadingStateListener {
    fun onUpdate(state: RoomListLoadingState)
}

class RoomListLoadingStateResult(val state: RoomListLoadingState, val stateStream: TaskHandle)

class RoomListEntriesWithDynamicAdaptersResult internal constructor(
    private val controller: RoomListDynamicEntriesController,
    private val entriesStream: TaskHandle,
) {
    fun controller(): RoomListDynamicEntriesController = controller
    fun entriesStream(): TaskHandle = entriesStream
}

class RoomListDynamicEntriesController internal constructor(private val window: RoomList.Window) {
    fun setFilter(kind: RoomListEntriesDynamicFilterKind): Boolean {
        window.filter = kind
        window.publish()
        return true
    }

    fun addOnePage() {
        window.limit += window.pageSize
        window.publish()
    }
}

/** The rooms of the last sync, seen through windows that grow a page at a time. */
class RoomList internal constructor(private val client: Client) {
    private val windows = CopyOnWriteArrayList<Window>()
    private val loadingListeners = CopyOnWriteArrayList<RoomListLoadingStateListener>()

    @Volatile
    private var rooms: List<Homeserver.RoomView>? = null

    fun entriesWithDynamicAdapters(pageSize: UInt, listener: RoomListEntriesListener): RoomListEntriesWithDynamicAdaptersResult {
        val window = Window(pageSize.toInt(), listener)
        windows += window
        return RoomListEntriesWithDynamicAdaptersResult(
            RoomListDynamicEntriesController(window),
            TaskHandle { windows -= window },
        )
    }

    fun loadingState(listener: RoomListLoadingStateListener): RoomListLoadingStateResult {
        loadingListeners += listener
        val state = loading()
        if (state is RoomListLoadingState.Loaded) listener.onUpdate(state)
        return RoomListLoadingStateResult(state, TaskHandle { loadingListeners -= listener })
    }

    internal fun deliver(rooms: List<Homeserver.RoomView>) {
        this.rooms = rooms
        windows.forEach { it.publish() }
        val state = loading()
        loadingListeners.forEach { it.onUpdate(state) }
    }

    /**
     * Loaded counts the non-left rooms of the last sync, whereas the SDK takes the total number of
     * rooms that the server reports.
     */
    private fun loading(): RoomListLoadingState = rooms
        ?.let { all -> RoomListLoadingState.Loaded(all.count { it.membership != "leave" }.toUInt()) }
        ?: RoomListLoadingState.NotLoaded

    internal inner class Window(val pageSize: Int, private val listener: RoomListEntriesListener) {
        @Volatile var limit = pageSize
        @Volatile var filter: RoomListEntriesDynamicFilterKind? = null
        private var sent = emptyList<String>()

        /** Sends what changed in the window: rooms appended to its end, or the whole window anew. */
        @Synchronized
        fun publish() {
            val all = rooms ?: return
            if (filter == null) return
            val ids = all.filter { it.membership != "leave" }.take(limit).map { it.id }
            if (ids == sent) return
            // This stub only ever sends Append or Reset; the SDK's room list also sends Insert,
            // Set, Remove and the other finer updates as rooms change or move.
            val update = if (ids.take(sent.size) == sent) {
                RoomListEntriesUpdate.Append(ids.drop(sent.size).map { Room(client, it) })
            } else {
                RoomListEntriesUpdate.Reset(ids.map { Room(client, it) })
            }
            sent = ids
            listener.onUpdate(listOf(update))
        }
    }
}
