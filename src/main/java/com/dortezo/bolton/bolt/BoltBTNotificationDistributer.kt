package com.dortezo.bolton.bolt

import java.util.ArrayList
import java.util.HashMap
import java.util.UUID

/**
 * Handles distributing notifications to the listeners
 * structure that allows it to quickly decide which listeners to sort based on the notification recieved
 * */
internal class BoltBTNotificationDistributer {

    private var handlingNotification = false
    val distributionTree = HashMap<UUID, ByteNode>()
    private val pendingUnregistrations = ArrayList<BoltBytesListener>()

    /**
     * Sends the notification value to all BoltBytesListeners which are currently
     * expecting this variable.
     *
     * @param uuid     The uuid of the GATT characteristic sending this notification
     * @param msg      The array of bytes representing the bytes sent within the notification
     */
    fun handleNotification(
        uuid: UUID,
        msg: ByteArray
    ) {
        // While this flag is set, unregistrations are queued. A listener whose trySend fails
        // closes and unregisters itself in the middle of distribute, and this keeps the tree from
        // changing while it is being walked.
        handlingNotification = true
        distributionTree[uuid]?.distribute(msg, 0)
        handlingNotification = false
        // This runs only after the flag is cleared, so the queued listeners are removed once the
        // walk is done.
        clearUnregistrations()
    }

    /**
     * Registers the listener in the distribution tree for each of its prefixes
     *
     * @param listener The listener who registered to be invoked
     */
    fun registerListener(listener: BoltBytesListener) {
        // create a new responder tree if it wasn't already in the distribution tree
        if (!distributionTree.containsKey(listener.uuid)) {
            distributionTree[listener.uuid] = ByteNode()
        }
        for(prefix in listener.prefixes) {
            distributionTree[listener.uuid]?.registerListener(listener, prefix, 0)
        }
    }

    /**
     * If we are handling a notification, we don't want to unregister in the middle of it
     *
     * @param listener The listener who registered to be invoked
     */
    fun unregisterListener(listener: BoltBytesListener) {
        if (!handlingNotification) {
            doUnregisterListener(listener)
        } else {
            addPendingUnregister(listener)
        }
    }

    /**
     * Removes the listener from the distribution tree in order to stop updates from notifications
     * @param listener The listener no longer receiving callbacks
     */
    private fun doUnregisterListener(listener : BoltBytesListener) {
        val node = distributionTree[listener.uuid]
        for (prefix in listener.prefixes) {
            node?.unregisterListener(listener, prefix, 0)
        }
        // if the node has become empty it can be removed
        if (node?.isEmpty == true) {
            // The root for a uuid is dropped once its last listener is gone, so the map holds no
            // empty trees.
            distributionTree.remove(listener.uuid)
        }
    }

    /**
     * Adds a listener to be removed after the notification has completed
     *
     * @param listener The listener to be removed
     * */
    private fun addPendingUnregister(listener: BoltBytesListener) {
        pendingUnregistrations.add(listener)
    }

    /**
     * Removes any listeners listed as pending unregisters
     * */
    private fun clearUnregistrations() {
        // This never removes anything while a notification is still being distributed.
        if (handlingNotification) return
        pendingUnregistrations.forEach {
            doUnregisterListener(it)
        }
        pendingUnregistrations.clear()
    }
}
