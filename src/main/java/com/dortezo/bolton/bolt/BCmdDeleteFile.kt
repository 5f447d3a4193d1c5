package com.dortezo.bolton.bolt

import kotlinx.coroutines.channels.ClosedReceiveChannelException

class BCmdDeleteFile(val filename: String) : BoltCommand()
{
    class BCmdResDeleteFile(success: Boolean, val filename: String) : BoltCommandResult(success)

    override suspend fun send(bolt: BoltBT): BCmdResDeleteFile
    {
        var listener: BoltBytesListener? = null
        // Stays false if the channel closes before the ack arrives, so that case returns an
        // unsuccessful result instead of throwing.
        var actuallyWorked = false

        try
        {
            val msgID = bolt.nextMessageID
            // Only replies starting with CMD_FILE_INFO and this message ID reach the listener.
            val acceptData = listOf(byteArrayOfInts(CMD_FILE_INFO, msgID))

            val l = BoltBytesListener(bolt, FILE_UUID, acceptData)
            listener = l // we want to assign it & register it in order to ensure it is killed even if the coroutine is cancelled prior
            l.register()

            // action header, file name, then zero padding
            val actionBuf = getBoltByteBuffer(7 + getStringEncodedSize(this.filename))
            // These two bytes and the five padding bytes make up the 7 added to the name's size.
            actionBuf.putIntBytes(0x0, FILE_ACTION_DEL)
            actionBuf.putBoltString(this.filename)
            actionBuf.putIntBytes(0x0, 0x0, 0x0, 0x0, 0x0)
            sendLongMessage(bolt, uuid=FILE_UUID, CMD_FILE_NAME_BODY, CMD_FILE_NAME_END,
                            msgID=msgID, msg=actionBuf.array())

            l.receive() // should receive the ack

            // all went well (we sent the deletion command, got an ack)
            actuallyWorked = true
        }
        catch (ce: ClosedReceiveChannelException){}
        finally { listener?.close() }

        // return. set false if something went wrong
        return BCmdResDeleteFile(actuallyWorked, this.filename)
    }
}
