/*
 * Stand-in: the in-memory store of the API server replacement (ApiServer.kt). The app's REST API
 * can't be had; this keeps its accounts, tokens, friend requests, chats, reports, password-reset
 * requests and uploaded images for as long as the process runs. Tests read it directly.
 */
package apiserver

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.time.LocalDate
import java.util.UUID

class UserRec(
    val id: String,
    var email: String,
    var passwordHash: String?,
    var facebookId: String?,
    val type: String,
    val platform: String,
    val mailing: Boolean,
    val createdAt: Long
) {
    var name = ""
    var birthdate: LocalDate? = null
    var city = ""
    var gender = ""
    var language = ""
    var userInfo = ""
    var avatar = ""
    var deviceId: String? = null
    var latitude: Double? = null
    var longitude: Double? = null
    val interests = ArrayList<Int>()
    val friends = LinkedHashSet<String>()
    val blocked = LinkedHashSet<String>()
    var lastSession = createdAt

    fun checkPassword(password: String?) =
        password != null && passwordHash != null && passwordHash == hash(id, password)
}

class FriendRequest(val from: String, val to: String, val time: Long)

class ChatRec(
    val id: String,
    val firebaseId: String,
    val members: MutableList<String>,
    var info: String?,
    var image: String?,
    val isGroup: Boolean,
    val createdAt: Long
) {
    var lastMessage = 0L
    var lastMessageBy: String? = null
}

class Report(val from: String, val about: String, val comment: String, val time: Long)

class PasswordReset(val userId: String, val email: String, val time: Long)

/** An upload URL handed out by generateUrl and not used yet. */
class Upload(val userId: String, val target: String, val chatFirebaseId: String, val contentType: String)

class StoredFile(val contentType: String, val bytes: ByteArray)

object Store {
    val users = LinkedHashMap<String, UserRec>()
    /** token -> user id */
    val tokens = HashMap<String, String>()
    val requests = ArrayList<FriendRequest>()
    /** firebase_id -> chat */
    val chats = LinkedHashMap<String, ChatRec>()
    val reports = ArrayList<Report>()
    val passwordResets = ArrayList<PasswordReset>()
    /** file name -> pending upload */
    val uploads = HashMap<String, Upload>()
    /** file name -> stored bytes, served under /avatar/ */
    val files = HashMap<String, StoredFile>()

    /** The interests catalogue shipped as apiserver/interests.json. */
    val catalogue: JsonObject by lazy {
        val stream = Store::class.java.classLoader.getResourceAsStream("apiserver/interests.json")
            ?: error("apiserver/interests.json is not on the class path")
        stream.reader(Charsets.UTF_8).use { JsonParser.parseReader(it).asJsonObject }
    }

    val interestIds: Set<Int> by lazy { catalogue.getAsJsonArray("interests").map { it.asJsonObject["id"].asInt }.toSet() }

    fun clear() {
        users.clear(); tokens.clear(); requests.clear(); chats.clear(); reports.clear()
        passwordResets.clear(); uploads.clear(); files.clear()
    }

    fun userByEmail(email: String) = users.values.firstOrNull { it.email == email }

    fun userByFacebookId(facebookId: String) = users.values.firstOrNull { it.facebookId == facebookId }

    fun newToken(user: UserRec): String = newId(32).also { tokens[it] = user.id }

    fun areFriends(a: UserRec, b: UserRec) = b.id in a.friends

    /** Neither has blocked the other. */
    fun visible(a: UserRec, b: UserRec) = b.id !in a.blocked && a.id !in b.blocked

    fun request(from: String, to: String) = requests.firstOrNull { it.from == from && it.to == to }

    fun dropRequests(a: String, b: String) =
        requests.removeAll { (it.from == a && it.to == b) || (it.from == b && it.to == a) }

    fun unfriend(a: UserRec, b: UserRec) {
        a.friends.remove(b.id)
        b.friends.remove(a.id)
    }

    fun deleteUser(user: UserRec) {
        users.remove(user.id)
        tokens.values.removeAll { it == user.id }
        requests.removeAll { it.from == user.id || it.to == user.id }
        users.values.forEach { it.friends.remove(user.id); it.blocked.remove(user.id) }
        chats.values.forEach { it.members.remove(user.id) }
        chats.values.removeAll { it.members.isEmpty() }
        uploads.values.removeAll { it.userId == user.id }
    }
}

fun newId(length: Int = 24) = (UUID.randomUUID().toString() + UUID.randomUUID().toString()).replace("-", "").take(length)

fun hash(salt: String, password: String): String =
    MessageDigest.getInstance("SHA-256").digest("$salt:$password".toByteArray()).joinToString("") { "%02x".format(it) }

fun nowSeconds() = System.currentTimeMillis() / 1000
