// Stand-in for the Firebase Realtime Database (not served here): one tree of values in this
// process. Values are Map<String, Any> / String / Long / Double / Boolean; writes replace the maps
// along their path (older trees are never changed), so each listener's old and new values can be
// compared. Listeners are called on the main thread.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper

class FirebaseDatabase private constructor() {

    private val lock = Any()
    private var root: Any? = null
    private val valueListeners = ArrayList<Pair<List<String>, ValueEventListener>>()
    private val childListeners = ArrayList<Pair<List<String>, ChildEventListener>>()

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, splitPath(path))

    internal fun write(path: List<String>, value: Any?) = synchronized(lock) {
        val old = root
        root = put(old, path, 0, value)
        for ((at, listener) in valueListeners) {
            val before = valueAt(old, at)
            val after = valueAt(root, at)
            if (before != after) post { listener.onDataChange(DataSnapshot(at.lastOrNull(), after)) }
        }
        for ((at, listener) in childListeners) {
            val before = valueAt(old, at) as? Map<*, *> ?: emptyMap<String, Any>()
            val after = valueAt(root, at) as? Map<*, *> ?: emptyMap<String, Any>()
            if (before != after) postChildEvents(listener, before, after)
        }
    }

    internal fun addValueListener(path: List<String>, listener: ValueEventListener, keep: Boolean) =
        synchronized(lock) {
            if (keep) valueListeners.add(path to listener)
            val value = valueAt(root, path)
            post { listener.onDataChange(DataSnapshot(path.lastOrNull(), value)) }
        }

    internal fun addChildListener(path: List<String>, listener: ChildEventListener) = synchronized(lock) {
        childListeners.add(path to listener)
        postChildEvents(listener, emptyMap<String, Any>(), valueAt(root, path) as? Map<*, *> ?: emptyMap<String, Any>())
    }

    internal fun removeChildListener(listener: ChildEventListener) = synchronized(lock) {
        childListeners.removeAll { it.second === listener }
    }

    private fun postChildEvents(listener: ChildEventListener, before: Map<*, *>, after: Map<*, *>) {
        for (key in sortedKeys(before)) {
            if (!after.containsKey(key)) {
                val snapshot = DataSnapshot(key, before[key])
                postChild(listener) { listener.onChildRemoved(snapshot) }
            }
        }
        var previous: String? = null
        for (key in sortedKeys(after)) {
            val snapshot = DataSnapshot(key, after[key])
            val previousChildName = previous
            if (!before.containsKey(key)) postChild(listener) { listener.onChildAdded(snapshot, previousChildName) }
            else if (before[key] != after[key]) postChild(listener) { listener.onChildChanged(snapshot, previousChildName) }
            previous = key
        }
    }

    /** A listener removed before the main thread gets to its event no longer receives it. */
    private fun postChild(listener: ChildEventListener, event: () -> Unit) = post {
        val registered = synchronized(lock) { childListeners.any { it.second === listener } }
        if (registered) event()
    }

    private fun post(event: () -> Unit) {
        Handler(Looper.getMainLooper()).post(event)
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

internal fun splitPath(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

internal fun valueAt(tree: Any?, path: List<String>): Any? {
    var node = tree
    for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
    return node
}

/** A copy of node with value at the keys of path from index i on; maps left empty are dropped, as the database keeps no empty nodes. */
private fun put(node: Any?, path: List<String>, i: Int, value: Any?): Any? {
    if (i == path.size) return value
    val map = HashMap<String, Any?>()
    (node as? Map<*, *>)?.forEach { (k, v) -> map[k as String] = v }
    val child = put(map[path[i]], path, i + 1, value)
    if (child == null) map.remove(path[i]) else map[path[i]] = child
    return if (map.isEmpty()) null else map
}

/** The database's child order: keys that are whole numbers first, by value, then the others as text. */
internal fun sortedKeys(map: Map<*, *>): List<String> = map.keys.map { it as String }.sortedWith(
    compareBy<String>({ asIndex(it) == null }, { asIndex(it) }, { it })
)

internal fun asIndex(key: String): Long? =
    if (key.isNotEmpty() && key.length < 19 && key.all { it in '0'..'9' }) key.toLong() else null
