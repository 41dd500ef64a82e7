/*
 * Stand-in for the chat homeserver and its single-sign-on page, which are servers and can't be
 * had here. It runs in process and holds users, devices (access and refresh tokens), login
 * tokens and rooms, loaded from a JSON data file: stubs/data/homeserver.json, or the file that
 * the system property "homeserver.data" names. The SDK stand-in (org.matrix.rustcomponents.sdk)
 * talks to it; a run plays the browser and the server's side through completeSso, post, revoke,
 * expire, refresh and setReachable. Every change wakes the clients that sync.
 */
package stubs.homeserver

import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.matrix.rustcomponents.sdk.ClientException
import org.matrix.rustcomponents.sdk.ErrorKind

object Homeserver {
    const val DATA_PROPERTY = "homeserver.data"
    private const val SSO_PATH = "/_matrix/client/v3/login/sso/redirect?redirectUrl="

    /** What one user sees of one room. */
    data class RoomView(
        val id: String,
        val name: String?,
        val direct: Boolean,
        val encrypted: Boolean,
        val membership: String,
        val inviterId: String?,
        val inviterName: String?,
        val unread: Long,
        val notifications: Long,
        val mentions: Long,
        val latest: EventView?,
    )

    data class EventView(val sender: String, val senderName: String?, val kind: String, val body: String?)

    data class Credentials(val userId: String, val deviceId: String, val accessToken: String, val refreshToken: String)

    sealed interface SyncResponse {
        data class Rooms(val rooms: List<RoomView>) : SyncResponse
        data class TokensRefreshed(val accessToken: String, val refreshToken: String) : SyncResponse
        data class LoggedOut(val softLogout: Boolean) : SyncResponse
    }

    private class Event(val sender: String, val kind: String, val body: String?)
    private class Member(var membership: String, var invitedBy: String?, var read: Int)
    private class Room(val id: String, val name: String?, val direct: Boolean, val encrypted: Boolean) {
        val members = LinkedHashMap<String, Member>()
        val events = ArrayList<Event>()
    }
    private class Device(val userId: String, val deviceId: String, var accessToken: String, var refreshToken: String) {
        var expired = false
        val previousTokens = HashSet<String>()
    }

    private var url = ""
    private val users = HashMap<String, String?>()
    private val rooms = LinkedHashMap<String, Room>()
    private val devices = ArrayList<Device>()
    private val loginTokens = HashMap<String, String>()
    private val revokedTokens = HashSet<String>()
    private var reachable = true
    private val watchers = CopyOnWriteArrayList<() -> Unit>()

    init {
        reset()
    }

    /** Loads the data file afresh and forgets every device, token and watcher. */
    @Synchronized
    fun reset(path: String? = System.getProperty(DATA_PROPERTY)) {
        val text = if (path != null) {
            File(path).readText()
        } else {
            Homeserver::class.java.getResourceAsStream("/homeserver.json")!!.reader().readText()
        }
        val json = JSONObject(text)
        url = json.getString("url")
        users.clear(); rooms.clear(); devices.clear(); loginTokens.clear(); revokedTokens.clear()
        reachable = true
        watchers.clear()
        val jsonUsers = json.getJSONObject("users")
        jsonUsers.keys().forEach { id -> users[id] = jsonUsers.optString(id).ifBlank { null } }
        val jsonRooms = json.getJSONArray("rooms")
        for (i in 0 until jsonRooms.length()) {
            val r = jsonRooms.getJSONObject(i)
            val room = Room(r.getString("id"), r.optString("name").ifBlank { null }, r.optBoolean("direct"), r.optBoolean("encrypted"))
            val members = r.getJSONObject("members")
            members.keys().forEach { id ->
                val m = members.getJSONObject(id)
                room.members[id] = Member(m.getString("membership"), m.optString("invitedBy").ifBlank { null }, m.optInt("read"))
            }
            val events = r.optJSONArray("events")
            for (j in 0 until (events?.length() ?: 0)) {
                val e = events!!.getJSONObject(j)
                room.events += Event(e.getString("sender"), e.optString("kind", "message"), e.optString("body").ifBlank { null })
            }
            rooms[room.id] = room
        }
    }

    fun serves(homeserverUrl: String): Boolean = synchronized(this) { homeserverUrl.trimEnd('/') == url }

    /** The SSO page address that carries the app's redirect URL. */
    fun ssoUrl(redirectUrl: String): String =
        synchronized(this) { url } + SSO_PATH + URLEncoder.encode(redirectUrl, "UTF-8")

    /**
     * Plays the browser: the user [userId] completes the SSO page at [ssoUrl], and the page
     * redirects to the app's URL with a fresh login token added.
     */
    @Synchronized
    fun completeSso(ssoUrl: String, userId: String): String {
        require(ssoUrl.startsWith(url + SSO_PATH)) { "not this server's SSO page: $ssoUrl" }
        require(userId in users) { "unknown user $userId" }
        val redirect = URLDecoder.decode(ssoUrl.removePrefix(url + SSO_PATH), "UTF-8")
        val token = UUID.randomUUID().toString()
        loginTokens[token] = userId
        return redirect + (if ('?' in redirect) "&" else "?") + "loginToken=" + token
    }

    /** Exchanges a login token once for a new device, or null for an unknown or spent token. */
    fun loginWithToken(token: String): Credentials? = synchronized(this) {
        checkReachable()
        val userId = loginTokens.remove(token) ?: return null
        val device = Device(userId, "DEV" + UUID.randomUUID().toString().take(8).uppercase(), newToken(), newToken())
        devices += device
        Credentials(userId, device.deviceId, device.accessToken, device.refreshToken)
    }

    /** The user that owns a valid access token; a revoked, expired or unknown one is refused. */
    fun whoami(accessToken: String): String = synchronized(this) {
        checkReachable()
        val device = devices.firstOrNull { it.accessToken == accessToken && !it.expired }
            ?: throw ClientException.MatrixApi(ErrorKind.UnknownToken(softLogout = false), "unknown access token")
        device.userId
    }

    /** One sync round for a client: its rooms, its refreshed tokens or the end of its session. */
    fun sync(accessToken: String): SyncResponse = synchronized(this) {
        checkReachable()
        if (accessToken in revokedTokens) return SyncResponse.LoggedOut(softLogout = false)
        devices.firstOrNull { accessToken in it.previousTokens }?.let {
            return SyncResponse.TokensRefreshed(it.accessToken, it.refreshToken)
        }
        val device = devices.firstOrNull { it.accessToken == accessToken }
            ?: return SyncResponse.LoggedOut(softLogout = false)
        if (device.expired) return SyncResponse.LoggedOut(softLogout = true)
        SyncResponse.Rooms(viewsFor(device.userId))
    }

    fun rooms(accessToken: String): List<RoomView> = viewsFor(whoami(accessToken))

    fun join(accessToken: String, roomId: String) {
        synchronized(this) {
            val userId = whoami(accessToken)
            val member = rooms[roomId]?.members?.get(userId)
            if (member == null || member.membership !in setOf("invite", "join")) {
                throw ClientException.MatrixApi(ErrorKind.Forbidden, "not invited to $roomId")
            }
            member.membership = "join"
        }
        wake()
    }

    /** Ends the device's session; its tokens are refused from now on. */
    fun logout(accessToken: String) {
        synchronized(this) {
            whoami(accessToken)
            val device = devices.first { it.accessToken == accessToken }
            devices -= device
            revokedTokens += device.accessToken
            revokedTokens += device.previousTokens
        }
        wake()
    }

    fun addWatcher(watcher: () -> Unit) {
        watchers += watcher
    }

    fun removeWatcher(watcher: () -> Unit) {
        watchers -= watcher
    }

    // -- the server's side, played by a run --

    /** A new message or other event in a room. */
    fun post(roomId: String, sender: String, body: String?, kind: String = "message") {
        synchronized(this) { rooms.getValue(roomId).events += Event(sender, kind, body) }
        wake()
    }

    /** Revokes every session of a user (a hard logout for its clients). */
    fun revoke(userId: String) {
        synchronized(this) {
            devices.filter { it.userId == userId }.forEach {
                devices -= it
                revokedTokens += it.accessToken
            }
        }
        wake()
    }

    /** Expires every session of a user (a soft logout for its clients). */
    fun expire(userId: String) {
        synchronized(this) { devices.filter { it.userId == userId }.forEach { it.expired = true } }
        wake()
    }

    /** Rotates the tokens of every session of a user; clients pick the new ones up through sync. */
    fun refresh(userId: String) {
        synchronized(this) {
            devices.filter { it.userId == userId }.forEach {
                it.previousTokens += it.accessToken
                it.accessToken = newToken()
                it.refreshToken = newToken()
            }
        }
        wake()
    }

    fun setReachable(value: Boolean) {
        synchronized(this) { reachable = value }
        wake()
    }

    private fun wake() = watchers.forEach { it() }

    private fun checkReachable() {
        if (!reachable) throw ClientException.MatrixApi(ErrorKind.ConnectionFailed, "connection refused")
    }

    private fun newToken() = "syt_" + UUID.randomUUID().toString().replace("-", "")

    @Synchronized
    private fun viewsFor(userId: String): List<RoomView> = rooms.values.mapNotNull { room ->
        val member = room.members[userId] ?: return@mapNotNull null
        val joined = member.membership == "join"
        val unread = if (joined) room.events.drop(member.read).filter { it.sender != userId && it.kind in COUNTED } else emptyList()
        val mentions = unread.count { e -> e.body != null && mentionNames(userId).any { it in e.body } }.toLong()
        RoomView(
            id = room.id,
            name = room.name,
            direct = room.direct,
            encrypted = room.encrypted,
            membership = member.membership,
            inviterId = member.invitedBy,
            inviterName = member.invitedBy?.let { users[it] },
            unread = unread.size.toLong(),
            notifications = if (room.direct) unread.size.toLong() else mentions,
            mentions = mentions,
            latest = room.events.lastOrNull()?.takeIf { joined }?.let { EventView(it.sender, users[it.sender], it.kind, it.body) },
        )
    }

    private fun mentionNames(userId: String): List<String> =
        listOfNotNull(userId.removePrefix("@").substringBefore(':'), users[userId])

    private val COUNTED = setOf("message", "encrypted")
}
