// Stand-in for the Firebase Realtime Database's DatabaseReference (not served here): a path in the
// in-process tree of FirebaseDatabase. setValue stores an object as Gson's JSON tree turned into
// maps and primitives (property names are the keys); ServerValue.TIMESTAMP inside it becomes the
// current time in ms.
package com.google.firebase.database

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.gson.Gson
import com.google.gson.JsonElement
import java.security.SecureRandom

class DatabaseReference internal constructor(
    private val db: FirebaseDatabase,
    private val path: List<String>
) {

    fun child(pathString: String): DatabaseReference = DatabaseReference(db, path + splitPath(pathString))

    /** A child at a new key; keys made later sort after earlier ones. */
    fun push(): DatabaseReference = child(PushKey.next())

    fun setValue(value: Any?): Task<Void> {
        db.write(path, if (value == null) null else toTree(Gson().toJsonTree(value)))
        return Tasks.forResult(null)
    }

    fun removeValue(): Task<Void> = setValue(null)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        db.addValueListener(path, listener, keep = true)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        db.addValueListener(path, listener, keep = false)
    }

    fun addChildEventListener(listener: ChildEventListener): ChildEventListener {
        db.addChildListener(path, listener)
        return listener
    }

    fun removeEventListener(listener: ChildEventListener) {
        db.removeChildListener(listener)
    }

    private fun toTree(json: JsonElement): Any? = when {
        json.isJsonObject -> {
            val obj = json.asJsonObject
            val sv = obj.get(".sv")
            if (obj.size() == 1 && sv != null && sv.isJsonPrimitive && sv.asString == "timestamp") {
                System.currentTimeMillis()
            } else {
                val map = HashMap<String, Any>()
                for ((key, child) in obj.entrySet()) toTree(child)?.let { map[key] = it }
                if (map.isEmpty()) null else map
            }
        }
        json.isJsonArray -> {
            val map = HashMap<String, Any>()
            json.asJsonArray.forEachIndexed { i, child -> toTree(child)?.let { map[i.toString()] = it } }
            if (map.isEmpty()) null else map
        }
        json.isJsonPrimitive -> {
            val p = json.asJsonPrimitive
            when {
                p.isBoolean -> p.asBoolean
                p.isNumber -> p.asBigDecimal.let { n ->
                    try {
                        n.longValueExact()
                    } catch (e: ArithmeticException) {
                        n.toDouble()
                    }
                }
                else -> p.asString
            }
        }
        else -> null
    }
}

/** Push keys: 8 characters of time in ms, 4 of a counter within the same ms, 8 random ones, in an alphabet in ASCII order. */
private object PushKey {
    private const val CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
    private val random = SecureRandom()
    private var lastTime = 0L
    private var counter = 0L

    @Synchronized
    fun next(): String {
        val now = System.currentTimeMillis()
        if (now > lastTime) {
            lastTime = now
            counter = 0
        } else {
            counter++
        }
        val key = StringBuilder(encode(lastTime, 8)).append(encode(counter, 4))
        repeat(8) { key.append(CHARS[random.nextInt(CHARS.length)]) }
        return key.toString()
    }

    private fun encode(value: Long, length: Int): String {
        val chars = CharArray(length)
        var v = value
        for (i in length - 1 downTo 0) {
            chars[i] = CHARS[(v % CHARS.length).toInt()]
            v /= CHARS.length
        }
        return String(chars)
    }
}
