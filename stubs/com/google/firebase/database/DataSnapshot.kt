// Stand-in for the Firebase Realtime Database's DataSnapshot (not served here): an unchanging value
// read from the in-process tree. getValue(Class) turns it into the class with Gson, so classes
// without a no-arg constructor work too.
package com.google.firebase.database

import com.google.gson.GsonBuilder
import com.google.gson.ToNumberPolicy

class DataSnapshot internal constructor(val key: String?, private val tree: Any?) {

    /** The stored value; a node whose keys are exactly 0..n-1 reads as a List, as the database does. */
    val value: Any?
        get() = plain(tree)

    val children: Iterable<DataSnapshot>
        get() = (tree as? Map<*, *>)?.let { map -> sortedKeys(map).map { DataSnapshot(it, map[it]) } } ?: emptyList()

    fun exists(): Boolean = tree != null

    fun child(path: String): DataSnapshot {
        val keys = splitPath(path)
        return DataSnapshot(keys.lastOrNull() ?: key, valueAt(tree, keys))
    }

    fun <T> getValue(valueType: Class<T>): T? =
        if (tree == null) null else gson.fromJson(gson.toJsonTree(plain(tree)), valueType)

    private fun plain(node: Any?): Any? {
        if (node !is Map<*, *>) return node
        val keys = sortedKeys(node)
        return if (keys.withIndex().all { (i, k) -> asIndex(k) == i.toLong() }) keys.map { plain(node[it]) }
        else keys.associateWith { plain(node[it]) }
    }

    private companion object {
        // Whole numbers read into Any-typed properties stay Long, as the database returns them.
        val gson = GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create()
    }
}
