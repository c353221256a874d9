/*
 * Stand-in: a small working replacement of the app's REST API, which can't be had. A JDK
 * HttpServer on 127.0.0.1 (port: system property friendzone.api.port, default 8089) serves every
 * endpoint of com.app.friendzone.retrofit (IAuth, IUser, IChat, IFiles, IFriend, IInterest) with
 * the JSON shapes of the app's model classes, keeping its state in Store. Start it with main() or
 * ApiServer.start(); an unknown token answers 401, bad input another 4xx.
 */
package apiserver

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter
import java.time.format.ResolverStyle
import javax.imageio.ImageIO
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

/** The filtered matches keep users within this distance of the given point. */
const val FILTER_RADIUS_KM = 100.0

/** Largest image accepted, as the app checks it: size / 1024 <= 10240. */
const val MAX_IMAGE_KB = 10240

object ApiServer {
    private var server: HttpServer? = null

    /** Starts the server (once) and answers the port it listens on. */
    @Synchronized
    fun start(port: Int = Integer.getInteger("friendzone.api.port", 8089)): Int {
        server?.let { return it.address.port }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        return s.address.port
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Empties the store. */
    fun reset() = synchronized(Store) { Store.clear() }
}

fun main() {
    val port = ApiServer.start()
    println("API server replacement listening on http://127.0.0.1:$port/")
}

// ---------------------------------------------------------------- plumbing

class ApiError(val code: Int, message: String) : Exception(message)

private fun bad(message: String): Nothing = throw ApiError(400, message)

private class Reply(val code: Int, val body: Any?, val bytes: ByteArray? = null, val type: String = "application/json; charset=utf-8")

private fun ok(message: String = "ok", data: Any? = null, code: Int = 200) =
    Reply(code, linkedMapOf("message" to message, "data" to data))

private class Req(val exchange: HttpExchange, val path: Map<String, String>, val body: ByteArray) {
    val query: Map<String, String> by lazy { parseForm(exchange.requestURI.rawQuery) }
    val form: Map<String, String> by lazy { parseForm(String(body, Charsets.UTF_8)) }
    val json: JsonObject by lazy {
        try {
            JsonParser.parseString(String(body, Charsets.UTF_8)).asJsonObject
        } catch (e: Exception) {
            bad("the body must be a JSON object")
        }
    }
    val base: String get() = "http://" + (exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1")

    /** The user of the {token} path segment; 401 for an unknown token. */
    fun me(): UserRec {
        val user = Store.tokens[path["token"]]?.let { Store.users[it] } ?: throw ApiError(401, "unknown token")
        user.lastSession = nowSeconds()
        return user
    }
}

private fun parseForm(text: String?): Map<String, String> =
    (text ?: "").split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

private fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { it.isJsonPrimitive }?.asString

private fun JsonObject.num(key: String): Double? =
    get(key)?.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asDouble

private class Route(val method: String, pattern: String, val action: (Req) -> Reply) {
    val parts = pattern.removePrefix("/").split("/")

    fun match(method: String, segments: List<String>): Map<String, String>? {
        if (method != this.method || segments.size != parts.size) return null
        val params = HashMap<String, String>()
        for (i in parts.indices) {
            if (parts[i].startsWith("{")) params[parts[i].trim('{', '}')] = segments[i]
            else if (parts[i] != segments[i]) return null
        }
        return params
    }
}

private val gson = Gson()

private fun handle(exchange: HttpExchange) {
    val reply = try {
        val body = exchange.requestBody.readBytes()
        val segments = exchange.requestURI.rawPath.removePrefix("/").split("/")
            .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val (route, params) = routes.firstNotNullOfOrNull { r -> r.match(exchange.requestMethod, segments)?.let { r to it } }
            ?: throw ApiError(404, "no such endpoint")
        synchronized(Store) { route.action(Req(exchange, params, body)) }
    } catch (e: ApiError) {
        Reply(e.code, mapOf("message" to e.message))
    } catch (e: Exception) {
        Reply(500, mapOf("message" to e.toString()))
    }
    val bytes = reply.bytes ?: gson.toJson(reply.body).toByteArray(Charsets.UTF_8)
    exchange.responseHeaders.set("Content-Type", reply.type)
    exchange.sendResponseHeaders(reply.code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
}

// ---------------------------------------------------------------- JSON shapes of the app's models

private val birthdateIn = DateTimeFormatter.ofPattern("dd-MM-uuuu").withResolverStyle(ResolverStyle.STRICT)

private fun UserRec.age(): Int? = birthdate?.let { Period.between(it, LocalDate.now()).years }

private fun UserRec.locationJson() = linkedMapOf(
    "type" to "Point",
    "coordinates" to if (latitude != null && longitude != null) listOf(longitude, latitude) else emptyList()
)

private fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val dLat = Math.toRadians(lat2 - lat1)
    val dLon = Math.toRadians(lon2 - lon1)
    val a = sin(dLat / 2).pow(2) + cos(Math.toRadians(lat1)) * cos(Math.toRadians(lat2)) * sin(dLon / 2).pow(2)
    return 2 * 6371.0 * asin(sqrt(a))
}

/** Distance in km with one decimal; 0.0 (the app's "hidden") when either location is unknown. */
private fun shownDistance(a: UserRec, b: UserRec): Double {
    if (a.latitude == null || a.longitude == null || b.latitude == null || b.longitude == null) return 0.0
    return (round(distanceKm(a.latitude!!, a.longitude!!, b.latitude!!, b.longitude!!) * 10) / 10).coerceAtLeast(0.1)
}

/** model.beta.Profile */
private fun profileJson(u: UserRec) = linkedMapOf(
    "_id" to u.id, "email" to u.email, "name" to u.name, "birthdate" to (u.birthdate?.toString() ?: ""),
    "gender" to u.gender, "city" to u.city, "language" to u.language, "avatar" to u.avatar,
    "user_info" to u.userInfo, "facebookId" to (u.facebookId ?: ""), "friends" to u.friends.toList(),
    "interests" to u.interests, "location" to u.locationJson()
)

/** model.beta.BetaUser, as seen by [me]. */
private fun betaUserJson(u: UserRec, me: UserRec) = linkedMapOf(
    "_id" to u.id, "name" to u.name, "birthdate" to (u.birthdate?.toString() ?: ""), "gender" to u.gender,
    "language" to u.language, "user_info" to u.userInfo, "avatar" to u.avatar, "interests" to u.interests,
    "location" to u.locationJson(), "last_session" to java.time.Instant.ofEpochSecond(u.lastSession).toString(),
    "__last_sessionTimestamp" to u.lastSession,
    "sent_friendship_request" to (Store.request(me.id, u.id) != null),
    "received_friendship_request" to (Store.request(u.id, me.id) != null),
    "is_friend" to Store.areFriends(me, u)
)

/** model.User (friends list, chat members). */
private fun userJson(u: UserRec) = linkedMapOf(
    "_id" to u.id, "id" to u.id, "name" to u.name, "avatar" to u.avatar, "city" to u.city,
    "birthdate" to (u.birthdate?.toString() ?: ""), "gender" to u.gender, "language" to u.language,
    "user_info" to u.userInfo, "location" to u.locationJson(), "interests" to u.interests,
    "friends" to u.friends.toList(), "__last_sessionTimestamp" to u.lastSession
)

/** model.User as LoginUser/CreateUser: the caller's own record with a new token. */
private fun accountJson(u: UserRec, token: String) =
    userJson(u) + linkedMapOf("token" to token, "email" to u.email, "type" to u.type, "device_id" to u.deviceId)

/** model.Suggestion, as seen by [me]. */
private fun suggestionJson(u: UserRec, me: UserRec) = linkedMapOf(
    "_id" to u.id, "name" to u.name, "birthdate" to (u.birthdate?.toString() ?: ""), "city" to u.city,
    "language" to u.language, "avatar" to u.avatar, "distance" to shownDistance(me, u),
    "common_interests" to u.interests.count { it in me.interests }, "__created_atTimestamp" to u.createdAt,
    "location" to u.locationJson(), "interests" to u.interests, "__last_sessionTimestamp" to u.lastSession
)

/** model.DataItem for a friend request with [other]. */
private fun dataItemJson(other: UserRec, request: FriendRequest) = linkedMapOf(
    "_id" to other.id, "name" to other.name, "avatar" to other.avatar, "creation_time" to request.time
)

/** model.MyChats, as seen by [me]. */
private fun chatJson(c: ChatRec, me: UserRec): Map<String, Any?> {
    val users = c.members.mapNotNull { Store.users[it] }
    val other = if (c.isGroup) null else users.firstOrNull { it.id != me.id }
    return linkedMapOf(
        "id" to c.id, "firebase_id" to c.firebaseId, "members" to c.members, "info" to c.info,
        "user_list" to users.map { userJson(it) }, "image" to c.image, "userName" to other?.name,
        "userId" to other?.id, "is_group" to c.isGroup
    )
}

// ---------------------------------------------------------------- accounts (IAuth, IUser old base)

private fun createUser(req: Req): Reply {
    val f = req.form
    val email = f["email"]?.trim()?.lowercase() ?: ""
    if (!email.contains("@")) bad("a valid email is required")
    val password = f["password"]?.takeIf { it.isNotEmpty() }
    val facebookId = f["facebook_id"]?.takeIf { it.isNotBlank() }
    if (password == null && facebookId == null) bad("a password or a facebook_id is required")
    if (Store.userByEmail(email) != null) throw ApiError(422, "this email is already registered")
    if (facebookId != null && Store.userByFacebookId(facebookId) != null) throw ApiError(422, "this account is already registered")
    val user = UserRec(newId(), email, null, facebookId, f["type"] ?: "REGULAR", f["platform"] ?: "",
        f["mailing"] == "true", nowSeconds())
    if (password != null) user.passwordHash = hash(user.id, password)
    Store.users[user.id] = user
    return Reply(201, accountJson(user, Store.newToken(user)))
}

private fun loginUser(req: Req): Reply {
    val f = req.form
    val facebookId = f["facebook_id"]?.takeIf { it.isNotBlank() }
    val email = f["email"]?.trim()?.lowercase() ?: ""
    if (facebookId == null && email.isEmpty()) bad("an email or a facebook_id is required")
    val user = if (facebookId != null) Store.userByFacebookId(facebookId)
    else Store.userByEmail(email)?.takeIf { it.checkPassword(f["password"]) }
    user ?: throw ApiError(401, "wrong credentials")
    user.lastSession = nowSeconds()
    return Reply(200, accountJson(user, Store.newToken(user)))
}

private fun updateUser(req: Req): Reply {
    val me = req.me()
    val f = req.form
    f["birthdate"]?.let {
        me.birthdate = if (it.isBlank()) null else try {
            LocalDate.parse(it.trim(), birthdateIn)
        } catch (e: Exception) {
            bad("birthdate must be dd-MM-yyyy")
        }
        if (me.birthdate?.isAfter(LocalDate.now()) == true) bad("birthdate is in the future")
    }
    f["name"]?.let { me.name = it }
    f["city"]?.let { me.city = it }
    f["gender"]?.let { me.gender = it }
    f["language"]?.let { me.language = it }
    f["user_info"]?.let { me.userInfo = it }
    return ok("profile updated")
}

private fun changePassword(req: Req): Reply {
    val email = req.form["email"]?.trim()?.lowercase() ?: ""
    if (email.isEmpty()) bad("email is required")
    val user = Store.userByEmail(email) ?: throw ApiError(404, "no account with this email")
    Store.passwordResets.add(PasswordReset(user.id, email, nowSeconds()))
    return ok("password reset instructions sent")
}

private fun updateAvatar(req: Req): Reply {
    val me = req.me()
    me.avatar = req.form["avatar"] ?: bad("avatar is required")
    return ok("avatar updated")
}

private fun updateDeviceId(req: Req): Reply {
    val me = req.me()
    val deviceId = req.form["device_id"] ?: bad("device_id is required")
    // The app sends "null" when it signs out.
    me.deviceId = deviceId.takeUnless { it.isEmpty() || it == "null" }
    return ok("device id updated")
}

private fun reportUser(req: Req): Reply {
    val me = req.me()
    val userId = req.form["user_id"] ?: bad("user_id is required")
    if (userId == me.id) bad("you can't report yourself")
    if (userId !in Store.users) throw ApiError(404, "no such user")
    Store.reports.add(Report(me.id, userId, req.form["comment"] ?: "", nowSeconds()))
    return ok("report received")
}

private fun deleteUser(req: Req): Reply {
    val me = req.me()
    if (req.path["id"] != me.id) throw ApiError(403, "a user can only delete their own account")
    Store.deleteUser(me)
    return ok("user deleted")
}

// ---------------------------------------------------------------- profile, users, friends

private fun getMe(req: Req) = ok(data = profileJson(req.me()))

private fun getUser(req: Req): Reply {
    val me = req.me()
    val user = Store.users[req.path["user_id"]]?.takeIf { Store.visible(me, it) }
        ?: throw ApiError(404, "no such user")
    return ok(data = betaUserJson(user, me))
}

private fun setLocation(req: Req): Reply {
    val me = req.me()
    val lat = req.json.num("latitude") ?: bad("latitude is required")
    val lon = req.json.num("longitude") ?: bad("longitude is required")
    if (lat !in -90.0..90.0 || lon !in -180.0..180.0) bad("coordinates out of range")
    me.latitude = lat
    me.longitude = lon
    req.json.str("city")?.takeIf { it.isNotBlank() }?.let { me.city = it }
    return ok("location updated")
}

private fun setMyInterests(req: Req): Reply {
    val me = req.me()
    val list = req.json.get("interests")?.takeIf { it.isJsonArray }?.asJsonArray ?: bad("interests must be a list")
    val ids = list.map { e ->
        e.takeIf { it.isJsonPrimitive && it.asJsonPrimitive.isNumber }?.asInt?.takeIf { it in Store.interestIds }
            ?: bad("unknown interest $e")
    }
    me.interests.clear()
    me.interests.addAll(ids.distinct())
    return ok("interests updated")
}

private fun getCategories(req: Req): Reply {
    val cache = Store.catalogue.deepCopy()
    for (key in listOf("categories", "interests")) {
        for (item in cache.getAsJsonArray(key)) {
            val o = item.asJsonObject
            val icon = o.str("icon") ?: continue
            if (!icon.contains("://")) o.addProperty("icon", req.base + "/" + icon)
        }
    }
    return Reply(200, cache)
}

private val iconCache = HashMap<String, ByteArray>()

/** A plain square in a colour of its own for each icon the catalogue names. */
private fun getIcon(req: Req): Reply {
    val name = "icons/" + req.path["name"]
    val known = listOf("categories", "interests").any { key ->
        Store.catalogue.getAsJsonArray(key).any { it.asJsonObject.str("icon") == name }
    }
    if (!known) throw ApiError(404, "no such icon")
    val bytes = iconCache.getOrPut(name) {
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        g.color = Color.getHSBColor((name.hashCode() and 0xffff) / 65535f, 0.55f, 0.85f)
        g.fillRect(0, 0, 64, 64)
        g.dispose()
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }
    return Reply(200, null, bytes, "image/png")
}

private fun targetUser(req: Req, me: UserRec): UserRec {
    val id = req.json.str("user_id") ?: bad("user_id is required")
    if (id == me.id) bad("that is you")
    return Store.users[id] ?: throw ApiError(404, "no such user")
}

private fun getFriends(req: Req): Reply {
    val me = req.me()
    return Reply(200, me.friends.mapNotNull { Store.users[it] }.map { userJson(it) })
}

private fun sendFriendRequest(req: Req): Reply {
    val me = req.me()
    val other = targetUser(req, me)
    if (!Store.visible(me, other)) throw ApiError(404, "no such user")
    if (Store.areFriends(me, other)) return ok("already friends")
    if (Store.request(me.id, other.id) == null) Store.requests.add(FriendRequest(me.id, other.id, nowSeconds()))
    return ok("friend request sent")
}

private fun acceptDenyFriendRequest(req: Req): Reply {
    val me = req.me()
    val other = targetUser(req, me)
    val accept = req.json.get("accept")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: bad("accept is required")
    val request = Store.request(other.id, me.id)
    if (request == null) {
        if (Store.areFriends(me, other)) return ok("already friends")
        throw ApiError(404, "no such friend request")
    }
    Store.dropRequests(me.id, other.id)
    if (!accept) return ok("friend request denied")
    me.friends.add(other.id)
    other.friends.add(me.id)
    return ok("friend request accepted")
}

private fun requestList(req: Req, sent: Boolean): Reply {
    val me = req.me()
    val items = Store.requests.filter { if (sent) it.from == me.id else it.to == me.id }.sortedBy { it.time }
        .mapNotNull { r -> Store.users[if (sent) r.to else r.from]?.let { dataItemJson(it, r) } }
    return ok(data = items)
}

private fun unFriend(req: Req): Reply {
    val me = req.me()
    Store.unfriend(me, targetUser(req, me))
    return ok("friend removed")
}

private fun blockUser(req: Req): Reply {
    val me = req.me()
    val other = targetUser(req, me)
    me.blocked.add(other.id)
    Store.unfriend(me, other)
    Store.dropRequests(me.id, other.id)
    return ok("user blocked")
}

private fun unblockUser(req: Req): Reply {
    val me = req.me()
    me.blocked.remove(req.json.str("user_id") ?: bad("user_id is required"))
    return ok("user unblocked")
}

// ---------------------------------------------------------------- matches

private fun rank(me: UserRec, users: List<UserRec>) = users.sortedWith(
    compareByDescending<UserRec> { u -> u.interests.count { it in me.interests } }
        .thenBy { u -> shownDistance(me, u).takeIf { it > 0 } ?: Double.MAX_VALUE }
)

private fun candidates(me: UserRec) = Store.users.values.filter { it.id != me.id && Store.visible(me, it) }

private fun getSuggestions(req: Req): Reply {
    val me = req.me()
    val limit = (req.query["limit"] ?: "50").toIntOrNull()?.takeIf { it >= 0 } ?: bad("bad limit")
    val offset = (req.query["offset"] ?: "0").toIntOrNull()?.takeIf { it >= 0 } ?: bad("bad offset")
    val list = rank(me, candidates(me)).drop(offset).take(limit)
    return ok(data = list.map { suggestionJson(it, me) })
}

private fun getFilteredSuggestions(req: Req): Reply {
    val me = req.me()
    val lat = req.path["latitude"]!!.toDoubleOrNull()?.takeIf { it in -90.0..90.0 } ?: bad("bad latitude")
    val lon = req.path["longitude"]!!.toDoubleOrNull()?.takeIf { it in -180.0..180.0 } ?: bad("bad longitude")
    val minAge = req.path["min-age"]!!.toIntOrNull() ?: bad("bad min-age")
    val maxAge = req.path["max-age"]!!.toIntOrNull()?.takeIf { it >= minAge } ?: bad("bad max-age")
    val list = candidates(me).filter { u ->
        val age = u.age()
        age != null && age in minAge..maxAge && u.latitude != null && u.longitude != null &&
            distanceKm(lat, lon, u.latitude!!, u.longitude!!) <= FILTER_RADIUS_KM
    }
    return ok(data = rank(me, list).map { suggestionJson(it, me) })
}

// ---------------------------------------------------------------- chats

private fun myChat(me: UserRec, firebaseId: String?): ChatRec {
    if (firebaseId.isNullOrBlank()) bad("firebase_id is required")
    val chat = Store.chats[firebaseId] ?: throw ApiError(404, "no such chat")
    if (me.id !in chat.members) throw ApiError(403, "not a member of this chat")
    return chat
}

private fun getMyChats(req: Req): Reply {
    val me = req.me()
    val chats = Store.chats.values.filter { me.id in it.members }
        .sortedByDescending { maxOf(it.lastMessage, it.createdAt) }
    return ok(data = chats.map { chatJson(it, me) })
}

private fun addChat(req: Req): Reply {
    val me = req.me()
    val firebaseId = req.json.str("firebase_id")?.takeIf { it.isNotBlank() } ?: bad("firebase_id is required")
    if (firebaseId in Store.chats) throw ApiError(409, "this chat exists")
    val isGroup = req.json.get("is_group")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
    val others = (req.json.get("members")?.takeIf { it.isJsonArray }?.asJsonArray ?: JsonArray())
        .map { it.asString.trim() }.filter { it.isNotEmpty() && it != me.id }.distinct()
    if (others.isEmpty()) bad("a chat needs another member")
    if (!isGroup && others.size != 1) bad("a one-to-one chat has exactly one other member")
    others.forEach { id ->
        Store.users[id]?.takeIf { Store.visible(me, it) } ?: throw ApiError(404, "no such user $id")
    }
    Store.chats[firebaseId] = ChatRec(newId(), firebaseId, (listOf(me.id) + others).toMutableList(),
        req.json.str("info"), req.json.str("image"), isGroup, nowSeconds())
    return ok("chat created", code = 201)
}

private fun addMember(req: Req): Reply {
    val me = req.me()
    val chat = myChat(me, req.json.str("firebase_id"))
    val user = Store.users[req.json.str("user_id") ?: bad("user_id is required")] ?: throw ApiError(404, "no such user")
    if (user.id !in chat.members) chat.members.add(user.id)
    return ok("member added")
}

private fun editChat(req: Req): Reply {
    val me = req.me()
    val chat = myChat(me, req.json.str("firebase_id"))
    req.json.str("info")?.let { chat.info = it }
    req.json.str("image")?.let { chat.image = it }
    return ok("chat updated")
}

private fun leaveChat(req: Req): Reply {
    val me = req.me()
    val firebaseId = req.json.str("firebase_id")?.takeIf { it.isNotBlank() } ?: bad("firebase_id is required")
    val chat = Store.chats[firebaseId] ?: throw ApiError(404, "no such chat")
    chat.members.remove(me.id)
    if (chat.members.isEmpty()) Store.chats.remove(firebaseId)
    return ok("left the chat")
}

private fun updateLastChat(req: Req): Reply {
    val me = req.me()
    val chat = myChat(me, req.path["firebase_id"])
    if (req.form["last_message"] == "true") {
        chat.lastMessage = nowSeconds()
        chat.lastMessageBy = me.id
    }
    return ok("chat updated")
}

// ---------------------------------------------------------------- images

private fun generateUrl(req: Req): Reply {
    val me = req.me()
    val ext = when (req.json.str("file_pic_type")) {
        "png" -> "png"
        "jpeg", "jpg" -> "jpg"
        else -> bad("file_pic_type must be png or jpeg")
    }
    val size = req.json.num("file_size")?.toLong() ?: bad("file_size is required")
    if (size <= 0) bad("file_size must be positive")
    if (size / 1024 > MAX_IMAGE_KB) throw ApiError(413, "the image is too large")
    val target = req.json.str("target") ?: "avatar"
    val chatId = req.json.str("chat_firebase_id") ?: ""
    when (target) {
        "avatar" -> Unit
        "chat" -> myChat(me, chatId)
        else -> bad("target must be avatar or chat")
    }
    val name = newId() + "." + ext
    Store.uploads[name] = Upload(me.id, target, chatId, if (ext == "png") "image/png" else "image/jpeg")
    return ok("upload url", linkedMapOf("URL" to req.base + "/avatar/" + name))
}

private fun putImage(req: Req): Reply {
    val name = req.path["name"]!!
    val upload = Store.uploads[name] ?: throw ApiError(404, "no such upload url")
    if (req.body.isEmpty()) bad("the image is empty")
    if (req.body.size / 1024 > MAX_IMAGE_KB) throw ApiError(413, "the image is too large")
    Store.uploads.remove(name)
    Store.files[name] = StoredFile(upload.contentType, req.body)
    val url = req.base + "/avatar/" + name
    when (upload.target) {
        "avatar" -> Store.users[upload.userId]?.avatar = url
        "chat" -> Store.chats[upload.chatFirebaseId]?.image = url
    }
    return ok("image stored")
}

private fun getImage(req: Req): Reply {
    val file = Store.files[req.path["name"]] ?: throw ApiError(404, "no such image")
    return Reply(200, null, file.bytes, file.contentType)
}

/** IFiles.uploadFile: a multipart form whose file part is stored under /avatar/. */
private fun uploadFile(req: Req): Reply {
    val contentType = req.exchange.requestHeaders.getFirst("Content-Type") ?: ""
    val boundary = contentType.substringAfter("boundary=", "").substringBefore(";").trim('"')
    if (boundary.isEmpty()) bad("a multipart body is required")
    val text = String(req.body, Charsets.ISO_8859_1)
    for (part in text.split("--$boundary")) {
        val headerEnd = part.indexOf("\r\n\r\n")
        if (headerEnd < 0) continue
        val fileName = Regex("filename=\"([^\"]*)\"").find(part.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
        val bytes = part.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        if (bytes.isEmpty()) bad("the file is empty")
        if (bytes.size / 1024 > MAX_IMAGE_KB) throw ApiError(413, "the file is too large")
        val png = fileName.lowercase().endsWith(".png")
        val name = req.path["prefix"] + "-" + newId() + if (png) ".png" else ".jpg"
        Store.files[name] = StoredFile(if (png) "image/png" else "image/jpeg", bytes)
        val etag = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
        return Reply(200, linkedMapOf("ETag" to "\"$etag\"", "ObjectURL" to req.base + "/avatar/" + name))
    }
    bad("no file part")
}

// ---------------------------------------------------------------- routes

private val routes = listOf(
    Route("GET", "/categories", ::getCategories),
    Route("GET", "/icons/{name}", ::getIcon),
    Route("PUT", "/avatar/{name}", ::putImage),
    Route("GET", "/avatar/{name}", ::getImage),
    Route("POST", "/api/users", ::createUser),
    Route("POST", "/api/users/sessions", ::loginUser),
    Route("POST", "/api/users/password", ::changePassword),
    Route("PUT", "/api/users/{token}", ::updateUser),
    Route("PUT", "/api/users/{token}/avatar", ::updateAvatar),
    Route("PUT", "/api/users/{token}/device", ::updateDeviceId),
    Route("POST", "/api/users/{token}/reports", ::reportUser),
    Route("DELETE", "/api/users/{token}/{id}", ::deleteUser),
    Route("POST", "/api/files/{prefix}", ::uploadFile),
    Route("PUT", "/api/chats/{token}/{firebase_id}", ::updateLastChat),
    Route("GET", "/{token}/my-profile", ::getMe),
    Route("PUT", "/{token}/my-profile/interests", ::setMyInterests),
    Route("PUT", "/{token}/my-profile/location", ::setLocation),
    Route("GET", "/{token}/users/{user_id}", ::getUser),
    Route("GET", "/{token}/friends", ::getFriends),
    Route("PUT", "/{token}/block-user", ::blockUser),
    Route("PUT", "/{token}/unblock-user", ::unblockUser),
    Route("POST", "/{token}/friend-requests/new", ::sendFriendRequest),
    Route("PUT", "/{token}/friend-requests/modify", ::acceptDenyFriendRequest),
    Route("GET", "/{token}/friend-requests/sent") { requestList(it, sent = true) },
    Route("GET", "/{token}/friend-requests/received") { requestList(it, sent = false) },
    Route("PUT", "/{token}/remove-friend", ::unFriend),
    Route("GET", "/{token}/matches", ::getSuggestions),
    Route("GET", "/{token}/matches/{latitude}/{longitude}/{min-age}/{max-age}", ::getFilteredSuggestions),
    Route("GET", "/{token}/chat/my-chats", ::getMyChats),
    Route("POST", "/{token}/chat/new", ::addChat),
    Route("PUT", "/{token}/chat/add-member", ::addMember),
    Route("PUT", "/{token}/chat/edit", ::editChat),
    Route("PUT", "/{token}/chat/leave", ::leaveChat),
    Route("PUT", "/{token}/image/upload", ::generateUrl)
)
