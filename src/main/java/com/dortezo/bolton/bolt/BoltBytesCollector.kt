package com.dortezo.bolton.bolt

import java.util.HashMap

/**
 * Determines when a message is done being sent
 * */
class BoltBytesCollector(val bodyCmd : Int, val endCmd : Int) {
    /**
     * The map goes message id, then sequence byte, then packets in arrival order. Index i of a
     * list is the packet from overflow round i.
     */
    private val bodyMsgs = HashMap<Byte, HashMap<Byte, MutableList<ByteArray>>>()
    private val endMsgs = HashMap<Byte, ByteArray>()

    /**
     * Listens for input into the channel until a complete buffer is found
     * */
    suspend fun getFullMessage(listener: BoltBytesListener) : ByteArray {
        while (true) {
            collect(listener.receive())?.let {
                return it
            }
        }
    }

    fun collect(msg : ByteArray) : ByteArray? {
        // Packet layout: byte 0 is the command, byte 1 is the message id, byte 2 is the sequence
        // or count, and byte 3 onward is the payload.
        val msgID = msg[1]
        addPacket(msg)

        return getCompleteMsg(msgID)?.also {
            // Stored parts are dropped once assembled, so the id can be reused.
            deleteMsg(msgID)
        }
    }

    /**
     * Organizes the body or end message
     *
     * @param msg The message as a byte array
     * */
    private fun addPacket(msg : ByteArray) {
        val msgID = msg[1]
        val byteNum = msg[2]

        if (msg[0] == bodyCmd.toByte()) {
            // first check if we already have a section in the dict for this messageID
            if (!bodyMsgs.containsKey(msgID)) {
                bodyMsgs[msgID] = hashMapOf()
            }

            if (!bodyMsgs[msgID]!!.containsKey(byteNum)) {
                bodyMsgs[msgID]!![byteNum] = mutableListOf()
            }

            bodyMsgs[msgID]!![byteNum]!!.add(msg)
        } else { // add status, this should be the last message sent, meaning we can start waiting for our message to complete
            // Any packet that is not a body command is stored as the end packet, replacing an
            // earlier one with the same id.
            endMsgs[msgID] = msg
        }
    }


    /**
     * Builds the message from the various chunks of byte values, or returns null if the message is incomplete
     * */
    private fun getCompleteMsg(msgID: Byte) : ByteArray? {
        if (!endMsgs.containsKey(msgID)) {
            return null
        }

        val endMsg = endMsgs[msgID]
        // Byte 2 of the end packet is the number of body packets in the last round.
        val finBytes = endMsg?.get(2)?.toPositiveInt()
        val noInfo = !bodyMsgs.containsKey(msgID) || !bodyMsgs[msgID]!!.containsKey(0x00.toByte())

        if (finBytes == null || endMsg == null) {
            throw BoltBT.BoltBTException("Got incoherent sequence of messages.")
        }

        // if the fin packet says 0 and has no data set, than the endMsg just contains the status code
        if (finBytes == 0 && noInfo) {
            return endMsg
        }

        val infoMsgs = bodyMsgs[msgID] ?: return null

        // if the info msgs have not contained the first message sent, then that means they haven't handled it yet
        if (!infoMsgs.containsKey(0x00.toByte())) {
            return null
        }

        // If there were overflows, then each array will be the maximum number and we have to check if they exist yet
        val startNum = 0
        // Full rounds use sequence bytes 0..254. For example, 300 body packets give two entries at
        // sequence 0, so overflows is 1 and finBytes is 45.
        val overflows = infoMsgs[startNum.toByte()]!!.size - 1

        // This is an upper bound on the size: every packet slot is counted in full, plus the 3
        // header bytes. Only the bytes put are returned.
        val buffer = getBoltByteBuffer((overflows * 255 + finBytes + 1) * BOLT_ALLOWED_MSG_BYTES + 3)

        buffer.put(endMsg.sliceArray(0..1))
        // The header is the end packet's command and id followed by a zero byte.
        buffer.putIntBytes(0)

        for (ofws in startNum..overflows) {
            val stop = if (ofws < overflows) { 255 } else { finBytes }
            for (currBytes in 0..stop-1) {
                val currList = infoMsgs[currBytes.toByte()]

                if (currList == null || currList.size <= ofws) {
                    // A body packet is still missing, so this waits for more packets.
                    return null
                }

                val currMsg = currList[ofws]

                buffer.put(currMsg.sliceArray(3..currMsg.size-1))
            }
        }

        buffer.put(endMsg.sliceArray(3..endMsg.size-1))

        return buffer.array().copyOf(buffer.position())
    }

    /**
     * Removes a message from the dictionaries after it was listened for successfully
     *
     * @param msgID The id of the message sent over object
     * */
    private fun deleteMsg(msgID: Byte) {
        if (bodyMsgs.containsKey(msgID)) {
            bodyMsgs.remove(msgID)
        }
        if (endMsgs.containsKey(msgID)) {
            endMsgs.remove(msgID)
        }
    }
}
