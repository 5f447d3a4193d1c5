/*
 * Sends a file from an input stream over a BoltBT connection by reading it in FILE_CHUNK_SIZE
 * chunks, gzipping each one and sending it as a long message under a single message ID. Reading
 * one chunk ahead decides whether the multi-chunk info message is sent and which chunk is flagged
 * as last. After each chunk, the helper waits on a registered listener for the file response, then
 * reports the bytes read so far through progressCallback. At the end it sends a done message and
 * reads the result byte from the device's reply.
 */
package com.dortezo.bolton.bolt

import java.io.IOException
import java.io.InputStream
import kotlinx.coroutines.channels.ClosedReceiveChannelException

/**
 * progressCallback receives the running count of bytes read from inFile, not the compressed size.
 */
class BCmdSendFile(val inFile: InputStream, val outFileName: String, val progressCallback: (Int) -> Unit = {}) : BoltCommand()
{
    class BCmdResSendFile(success: Boolean, val outFileName: String) : BoltCommandResult(success)

    override suspend fun send(bolt: BoltBT) : BCmdResSendFile
    = SendFileHelper(bolt).sendFile().let { BCmdResSendFile(it, outFileName) }

    private inner class SendFileHelper(val bolt: BoltBT)
    {
        /**
         * Taken once per helper, so every message of one transfer carries the same ID.
         */
        val msgID = bolt.nextMessageID
        var thisChunk = ByteArray(FILE_CHUNK_SIZE)
        var thisSize = 0
        var nextChunk = ByteArray(FILE_CHUNK_SIZE)
        var totalThisSize = 0
        var done = false

        suspend fun sendFile() : Boolean
        {
            var listener : BoltBytesListener? = null
            var listener2 : BoltBytesListener? = null
            try
            {
                // Registered before anything is sent, and it only matches CMD_FILE_RESPONSE frames
                // for this msgID.
                listener = BoltBytesListener(bolt, FILE_UUID, listOf(byteArrayOfInts(CMD_FILE_RESPONSE, msgID)))
                listener.register()

                sendFileName()
                thisSize = inFile.read(thisChunk)
                var nextSize = inFile.read(nextChunk)
                // A positive second read means the file spans at least two chunks, so the device
                // is told before the first chunk goes out.
                if (nextSize > 0) // 2 or more chunks
                {
                    sendMultipleChunksMsg()
                }
                totalThisSize += thisSize
                if (nextSize > 0)
                {
                    sendThisChunk()
                    listener.receive()
                }
                // Each pass promotes the read-ahead chunk to current, so the loop exits still
                // holding one unsent chunk for the last-chunk send.
                while (nextSize > 0)
                {
                    sendProgress()
                    thisChunk = nextChunk
                    thisSize = nextSize
                    totalThisSize += nextSize
                    // A fresh array is needed because thisChunk now points at the old nextChunk
                    // buffer.
                    nextChunk = ByteArray(FILE_CHUNK_SIZE)
                    nextSize = inFile.read(nextChunk)

                    if (nextSize <= 0)
                        break

                    sendThisChunk()
                    listener.receive()
                }
                // A file that fits in one chunk arrives here directly, so its only chunk is sent
                // as the last one.
                sendThisChunk(true) // last chunk
                listener.receive()

                sendProgress()
                // Registered before the done message is sent, matching the reply's CMD_FILE_DONE,
                // 0, msgID prefix.
                listener2 = BoltBytesListener(bolt, FILE_UUID, listOf(byteArrayOfInts(CMD_FILE_DONE, 0, msgID)))
                listener2.register()
                sendEndOfChunksMessage()

                // A zero at index 3 of the reply counts as success.
                return listener2.receive().let { it[3] == 0x00.toByte() }
            }
            catch (cc: ClosedReceiveChannelException)
            {
                return false
            }
            catch (ioex: IOException)
            {
                return false
            }
            finally
            {
                listener?.close()
                listener2?.close()
            }
        }

        private suspend fun sendFileName()
        {
            // The 7 bytes are the two leading bytes plus the five trailing zeros around the
            // encoded name.
            val len = 7 + getStringEncodedSize(outFileName)
            val nameBuffer = getBoltByteBuffer(len)
            nameBuffer.putIntBytes(0x00, 0x02)
            nameBuffer.putBoltString(outFileName)
            nameBuffer.putIntBytes(0x00, 0x00, 0x00, 0x00, 0x00)
            sendLongMessage(bolt, FILE_UUID, CMD_FILE_NAME_BODY, CMD_FILE_NAME_END, msgID, nameBuffer.array())
        }

        private suspend fun sendMultipleChunksMsg()
        {
            val multipleChunksMsg = byteArrayOfInts(CMD_FILE_INFO, msgID, 0x00, 0x01, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00)
            bolt.sendMessage(FILE_UUID, multipleChunksMsg)
        }

        private suspend fun sendEndOfChunksMessage()
        {
            val endMsg = byteArrayOfInts(CMD_FILE_DONE, 0x00, msgID)
            bolt.sendMessage(FILE_UUID, endMsg)
        }

        private suspend fun sendThisChunk(isLast: Boolean = false)
        {
            val zipped = gzipBytes(thisChunk, 0, thisSize)
            val chunkBuffer = getBoltByteBuffer(4 + zipped.size)
            if (isLast)
                // With a chunk size of 4096 and 10000 bytes in total, the header holds 1808; an
                // exact multiple of the chunk size gives 0.
                chunkBuffer.putInt(totalThisSize % FILE_CHUNK_SIZE)
            else
                chunkBuffer.put(byteArrayOfInts(0x00, 0x01, 0x00, 0x00))
            chunkBuffer.put(zipped)
            sendLongMessage(bolt, FILE_UUID, CMD_FILE_BODY, CMD_FILE_END, msgID, chunkBuffer.array())
        }

        private fun sendProgress()
        {
            progressCallback(totalThisSize)
        }
    }
}
