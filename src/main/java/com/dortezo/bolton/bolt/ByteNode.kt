package com.dortezo.bolton.bolt

/**
 * more simple bytes container node to be used with the byte container
 */
internal class ByteNode {
    val listeners = mutableListOf<BoltBytesListener>()
    /**
     * This is a prefix tree: each child is keyed by the next byte of a prefix.
     */
    val children = hashMapOf<Byte, ByteNode>()

    /**
     * is this node empty
     */
    val isEmpty get() = listeners.isEmpty() && children.isEmpty()

    /**
     * add a listener to the container
     * @param listener the listener to add
     * @param prefix the prefix to listen to
     * @param index byte index
     */
    fun registerListener(listener: BoltBytesListener, prefix: ByteArray, index: Int) {
        // Each level takes one prefix byte and creates nodes where none exist. An empty prefix
        // registers at the root, so that listener receives every message.
        if (index < prefix.size) {
            val b = prefix[index]
            if (!children.containsKey(b))
                children[b] = ByteNode()
            val child = children[b]
            child?.registerListener(listener, prefix, index + 1)
        } else {
            // Registering the same listener twice adds it twice, and each unregister removes only
            // one of those entries.
            listeners.add(listener)
        }
    }

    /**
     * remove a listener from the container
     * @param listener the listener to remove
     * @param prefix the prefix the listener listens to
     * @param index byte index
     */
    fun unregisterListener(listener: BoltBytesListener, prefix: ByteArray, index: Int) {
        if (index < prefix.size) {
            val b = prefix[index]
            if (children.containsKey(b)) {
                val next = children[b]
                next?.unregisterListener(listener, prefix, index + 1)
                // Empty children are pruned so that isEmpty stays accurate further up the tree.
                if (next?.isEmpty == true)
                    children.remove(b)
            }
        } else {
            listeners.remove(listener)
        }
    }

    /**
     * send a payload to the listening parties
     * @param msg the message to send
     * @param index the index to start comparing at during traversal
     */
    fun distribute(msg: ByteArray, index: Int) {
        // Every listener whose prefix starts the message receives it, shortest prefix first. For
        // example, the message [1,2,5] reaches the prefixes [1] and [1,2].
        for (l in listeners)
            l.trySend(msg = msg)
        if (index < msg.size) {
            val b = msg[index]
            val next = children[b]
            next?.distribute(msg, index + 1)
        }
    }
}
