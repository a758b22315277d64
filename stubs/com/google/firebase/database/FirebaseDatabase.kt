// Stand-in for the Firebase Realtime Database, client and server, which can't be had here: one
// in-memory tree per process, shared by every reference, with only the members the app calls.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import java.util.TreeMap

class FirebaseDatabase private constructor() {
    val reference = DatabaseReference(emptyList())

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance() = instance
    }
}

/** The stored tree: a node with children is a TreeMap of them, anything else a leaf value. */
internal object Tree {
    private val root = TreeMap<String, Any>()
    private val watchers = ArrayList<Watcher>()
    private var pushes = 0L

    fun get(path: List<String>): Any? = copy(path.fold(root as Any?) { node, key -> (node as? Map<*, *>)?.get(key) })

    fun copy(node: Any?): Any? =
        if (node is Map<*, *>) node.entries.associateTo(TreeMap<String, Any?>()) { it.key as String to copy(it.value) } else node

    fun set(path: List<String>, value: Any?) {
        if (path.isEmpty()) {
            if (value == null) root.clear()
        } else {
            put(root, path, value)
        }
        for (watcher in watchers.toList()) {
            val snapshot = watcher.query.snapshot()
            if (snapshot.value != watcher.last) watcher.deliver(snapshot)
        }
    }

    private fun put(node: TreeMap<String, Any>, path: List<String>, value: Any?) {
        val key = path[0]
        if (path.size == 1) {
            if (value == null) node.remove(key) else node[key] = value
            return
        }
        @Suppress("UNCHECKED_CAST")
        var child = node[key] as? TreeMap<String, Any>
        if (child == null) {
            if (value == null) return
            child = TreeMap()
            node[key] = child
        }
        put(child, path.drop(1), value)
        if (child.isEmpty()) node.remove(key)
    }

    /** Keys of fixed length that sort in the order they were made. */
    fun pushKey() = "-%013d%06d".format(System.currentTimeMillis(), pushes++)

    fun watch(query: Query, listener: ValueEventListener) =
        Watcher(query, listener).also { watchers.add(it) }.deliver(query.snapshot())

    /** A removed listener hears nothing more, not even a callback already on its way. */
    fun unwatch(path: List<String>, listener: ValueEventListener) =
        watchers.removeAll { it.query.path == path && it.listener === listener }

    /** Callbacks run on the main thread, after the call that caused them. */
    fun post(listener: ValueEventListener, snapshot: DataSnapshot, live: () -> Boolean = { true }) {
        Handler(Looper.getMainLooper()).post { if (live()) listener.onDataChange(snapshot) }
    }

    class Watcher(val query: Query, val listener: ValueEventListener) {
        var last: Any? = null

        fun deliver(snapshot: DataSnapshot) {
            last = snapshot.value
            post(listener, snapshot) { this in watchers }
        }
    }
}

open class Query internal constructor(
    internal val path: List<String>,
    private val orderBy: String? = null,
    private val equal: Any? = null
) {
    fun orderByChild(name: String) = Query(path, name)

    fun equalTo(value: String) = Query(path, orderBy, value)

    internal fun snapshot(): DataSnapshot {
        var value = Tree.get(path)
        if (orderBy != null && equal != null && value is Map<*, *>) {
            value = value.filterValues { (it as? Map<*, *>)?.get(orderBy) == equal }.ifEmpty { null }
        }
        return DataSnapshot(path.lastOrNull(), value)
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = Tree.post(listener, snapshot())

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        Tree.watch(this, listener)
        return listener
    }

    fun removeEventListener(listener: ValueEventListener) {
        Tree.unwatch(path, listener)
    }
}

class DatabaseReference internal constructor(path: List<String>) : Query(path) {
    val key: String? get() = path.lastOrNull()

    fun child(path: String): DatabaseReference {
        if (path.any { it in ".#$[]" }) throw DatabaseException("Invalid path $path: it must not contain '.', '#', '$', '[' or ']'")
        return DatabaseReference(this.path + path.split('/').filter { it.isNotEmpty() })
    }

    fun push() = child(Tree.pushKey())

    fun setValue(value: Any?) = Tree.set(path, value)
}

/** What a node held when it was read: its key and its value, a leaf or a Map of its children. */
class DataSnapshot internal constructor(val key: String?, val value: Any?) {
    val children: Iterable<DataSnapshot>
        get() = (value as? Map<*, *>)?.map { DataSnapshot(it.key as String, it.value) } ?: emptyList()

    val childrenCount: Long get() = children.count().toLong()

    fun child(path: String): DataSnapshot {
        val keys = path.split('/').filter { it.isNotEmpty() }
        return DataSnapshot(keys.last(), keys.fold(value) { node, key -> (node as? Map<*, *>)?.get(key) })
    }
}

interface ValueEventListener {
    fun onDataChange(data: DataSnapshot)

    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError

class DatabaseException(message: String) : RuntimeException(message)
