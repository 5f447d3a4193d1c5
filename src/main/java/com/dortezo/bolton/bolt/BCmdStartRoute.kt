/*
 * Sends a start-route request for one file and waits for the device's reply. It registers a
 * listener keyed on the response command and this message ID, sends the payload through
 * sendLongMessage, and lets the first matching notification decide success.
 */
package com.dortezo.bolton.bolt

import kotlinx.coroutines.channels.ClosedReceiveChannelException

class BCmdStartRoute(
    val directoryCode : Short,
    val filename : String,
    val forwards : Boolean = true,
) : BoltCommand() {
    class BCmdResStartRoute(
        success : Boolean,
        val directoryCode : Short,
        val filename : String,
        val forwards : Boolean,
    ) : BoltCommandResult(success)

    override suspend fun send(bolt: BoltBT): BCmdResStartRoute {
        val msgID = bolt.nextMessageID
        val bytes = byteArrayOfInts(CMD_START_ROUTE_RES, msgID)
        val listener = BoltBytesListener(bolt, CONFIG_UUID, listOf(bytes))
        
        return try {
            listener.register()

            // Size 10 covers three lead bytes, the two-byte directory code and five trailing zero
            // bytes, with the encoded filename between them.
            val buffer = getBoltByteBuffer(10 + getStringEncodedSize(filename))
            buffer.putIntBytes(0, (if (forwards) START_ROUTE_FORWARD else START_ROUTE_BACKWARD), 0)
            buffer.putShort(directoryCode)
            buffer.putBoltString(filename)
            buffer.putIntBytes(0, 0, 0, 0, 0)

            sendLongMessage(bolt, CONFIG_UUID, CMD_START_ROUTE_BODY, CMD_START_ROUTE_END, msgID, buffer.array())

            val response = listener.receive()
            // The result counts as a success only when the reply's last byte is zero.
            val success = response.last() == 0x00.toByte()

            BCmdResStartRoute(success, directoryCode, filename, forwards)
        } catch (ex : ClosedReceiveChannelException) {
            BCmdResStartRoute(false, directoryCode, filename, forwards)
        } finally {
            listener.close()
        }
    }

}
