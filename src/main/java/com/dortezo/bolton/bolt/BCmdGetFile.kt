/*
 * Downloads a named file over the Bolt connection and writes its contents to an output stream. It
 * registers a listener for this message ID, sends the filename request, and reads an info reply
 * that carries the file size. It then collects and gunzips body chunks until that many bytes are
 * written, and finally expects a done message.
 */
package com.dortezo.bolton.bolt

import java.io.IOException
import java.io.OutputStream
import kotlinx.coroutines.channels.ClosedReceiveChannelException

class BCmdGetFile(
    val inFilename: String,
    val outFile: OutputStream,
    val progressCallback: (bytesReceived: Int, fileSize: Int) -> Unit = { _, _ -> }
) : BoltCommand() {
    val collector = BoltBytesCollector(CMD_FILE_BODY, CMD_FILE_END)

    override suspend fun send(bolt: BoltBT): BCmdResGetFile {
        val result = doSend(bolt)
        return BCmdResGetFile(result, inFilename)
    }

    private suspend fun doSend(bolt: BoltBT): Boolean {
        var fileListener: BoltBytesListener? = null
        val msgID = bolt.nextMessageID

        // The extra 7 bytes hold the two leading values and the five trailing zero values written
        // around the string.
        val inputBuffer = getBoltByteBuffer(getStringEncodedSize(inFilename) + 7)
        inputBuffer.putIntBytes(0, FILE_ACTION_GET)
        inputBuffer.putBoltString(inFilename)
        inputBuffer.putIntBytes(0,0,0,0,0)

        try {
            fileListener = getFileListener(bolt, msgID)
            // Registering before the request is sent means replies that arrive right away are not
            // lost.
            fileListener.register()

            sendLongMessage(bolt, FILE_UUID, CMD_FILE_NAME_BODY, CMD_FILE_NAME_END, msgID, inputBuffer.array())

            val infoMess = fileListener.receive() //receive file info
            if (infoMess[0] != CMD_FILE_INFO.toByte()) { return false }
            // The file size is the 4 bytes at offset 7 of the info reply; a size of zero counts as
            // failure.
            val fileSize = getBoltByteBuffer(infoMess, 7, 4).int
            if (fileSize == 0) { return false }

            var bytesCopied = 0
            // Progress is counted in decompressed bytes, so with a size of 1000 and chunks of 400,
            // 400 and 200, the loop ends after the third chunk.
            while (bytesCopied < fileSize) {
                val message = collector.getFullMessage(fileListener)

                // file body payload is gzip-compressed after a 7-byte header
                val bytes = gunzipBytes(message, 7, message.size - 7)
                outFile.write(bytes)

                bytesCopied += bytes.size
                notifyProgress(bytesCopied, fileSize)
            }

            val doneMess = fileListener.receive() //receive file done
            return (doneMess[0] == CMD_FILE_DONE.toByte())
        } catch (e: ClosedReceiveChannelException) {
            return false
        } catch (e: IOException) {
            return false
        } finally {
            // Runs on every exit, including the early false returns, so the listener is always
            // closed.
            fileListener?.close()
        }
    }

    class BCmdResGetFile(success: Boolean, val inFilename: String) : BoltCommandResult(success)

    private fun getFileListener(bolt: BoltBT, msgID: Int): BoltBytesListener {
        val cmds = listOf(
            byteArrayOfInts(CMD_FILE_INFO, msgID),
            byteArrayOfInts(CMD_FILE_DONE, 0, msgID),
            byteArrayOfInts(CMD_FILE_BODY, msgID),
            byteArrayOfInts(CMD_FILE_END, msgID)
        )
        return BoltBytesListener(bolt, FILE_UUID, cmds)
    }

    private fun notifyProgress(bytesReceived: Int, fileSize: Int) {
        progressCallback(bytesReceived, fileSize)
    }
}
