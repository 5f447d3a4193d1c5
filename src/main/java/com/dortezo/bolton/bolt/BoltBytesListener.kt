/*
 * Queues notification bytes for one suspended reader. Matching notifications are pushed in with
 * trySend onto an unbounded channel, and receive returns them in order. Close does its work only
 * once: it unregisters the listener and closes the channel, so a later trySend returns false and
 * receive throws once the channel is drained.
 */
package com.dortezo.bolton.bolt

import java.io.Closeable
import java.util.UUID

import kotlinx.coroutines.channels.Channel

class BoltBytesListener(
    val bolt : BoltBT,
    val uuid : UUID,
    val prefixes : List<ByteArray>
) : Closeable {
    private val channel = Channel<ByteArray>(Channel.UNLIMITED)
    private var isOpen = true

    suspend fun register() {
        bolt.registerListener(this)
    }

    override fun close() {
        if (isOpen) {
            isOpen = false
            bolt.unregisterListener(this)
            channel.close()
        }
    }

    fun trySend(msg: ByteArray) : Boolean {
        if (!isOpen) {
            return false
        }

        val result = channel.trySend(msg)

        if (result.isFailure) {
            close()
        }

        return !result.isFailure
    }

    suspend fun receive() : ByteArray {
        return channel.receive()
    }
}
