/*
 * Requests a directory listing from the bolt over FILE_UUID and turns the reply into file entries.
 * send registers a listener for the reply frames tagged with this message ID, sends the request,
 * collects the full reply and parses it, then sends a final message. A mismatched header, a
 * truncated reply or a closed channel gives an unsuccessful result with an empty list.
 */
package com.dortezo.bolton.bolt

import java.nio.BufferUnderflowException
import kotlinx.coroutines.channels.ClosedReceiveChannelException

class BCmdListFiles(val dirname: String) : BoltCommand() {

	override suspend fun send(bolt: BoltBT): BCmdResListFiles
	{
		val messageID = bolt.nextMessageID
		val buf = getBoltByteBuffer(6 + getStringEncodedSize(dirname))
		buf.putIntBytes(0, FILE_LISTING_ALL_CHECK, 0)
		buf.putBoltString(dirname)
		buf.putIntBytes(0, 1)

		val resListener = BoltBytesListener(bolt, FILE_UUID,
			listOf(
				byteArrayOfInts(CMD_FILE_LIST_RES_BODY, messageID),
				byteArrayOfInts(CMD_FILE_LIST_RES_END, messageID)
			)
		)

		try
		{
			// The listener is registered before the request goes out, so reply frames that arrive
			// straight after sending are still matched.
			resListener.register()
			sendLongMessage(bolt, FILE_UUID, CMD_FILE_LIST_BODY, CMD_FILE_LIST_END, messageID, buf.array())
			val msg = collector.getFullMessage(resListener)
			val entryList = parseListing(msg)
			// This message is sent after parsing, whether or not the parse succeeded.
			bolt.sendMessage(FILE_UUID, byteArrayOfInts(3, 0x00))
			return if (entryList != null)
				BCmdResListFiles(true, entryList)
			else
				BCmdResListFiles(false, emptyList())
		}
		catch (e: ClosedReceiveChannelException)
		{
		}
		finally
		{
			resListener.close()
		}
		// This is reached only when the receive channel closed; that exception is swallowed here.
		return BCmdResListFiles(false, emptyList())
	}

	private val collector = BoltBytesCollector(
		CMD_FILE_LIST_RES_BODY, CMD_FILE_LIST_RES_END
	)

	private fun parseListing(msg: ByteArray): List<BoltFileEntry>?
	{
		try
		{
			val buf =  getBoltByteBuffer(msg)
			// The reply begins with three bytes that carry no listing data.
			repeat(3) {
				buf.get()//SPACE TO SKIP
			}
			// The header and the echoed directory name must match the request, or the reply is
			// rejected as null.
			if (!buf.getSequence(0, FILE_LISTING_ALL_CHECK, 0))
				return null
			if (!buf.getBoltNullString().startsWith(dirname))
				return null
			// The count is a signed short, so a negative value makes the loop below run zero
			// times.
			val size = buf.short;	//# of file entries
			val entries = ArrayList<BoltFileEntry>()
			repeat(size.toInt()) {
				val type = buf.get()
				val name = buf.getBoltNullString()	//filename
				val time = (buf.int and 0xffffffff.toInt())	//timestamp
				val sizeBytes = (buf.int and 0xffffffff.toInt())	//size
				// Entries of this type carry an extra digest string, which is read and discarded
				// to keep the buffer aligned on the next entry.
				if (type == FILE_LIST_FORMAT_CHECK)
				{
					buf.getBoltNullString()	//digest
				}
				val isDir = type == FILE_LIST_FORMAT_DIR
				entries.add(BoltFileEntry(name, isDir, sizeBytes, time))
			}
			return entries
		}
		catch (e: BufferUnderflowException)
		{
			// A reply shorter than its declared entries ends up here and counts as failure.
			return null
		}
	}

	class BoltFileEntry(val filename: String, val isDirectory: Boolean, val size: Int, val timestamp: Int)

	class BCmdResListFiles(success: Boolean, val files : List<BoltFileEntry>) : BoltCommand.BoltCommandResult(success)
}
