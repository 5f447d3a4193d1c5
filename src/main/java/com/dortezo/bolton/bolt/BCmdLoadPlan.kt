/*
 * Asks the bolt to load a plan file from a directory code over CONFIG_UUID and reports whether the
 * single reply signals success. send only wraps doSend with the request's own fields. doSend
 * registers the listener before sending and closes it on every path.
 */
package com.dortezo.bolton.bolt

import kotlinx.coroutines.channels.ClosedReceiveChannelException

class BCmdLoadPlan(val directoryCode: Byte, val filename: String) : BoltCommand() {

	override suspend fun send(bolt: BoltBT): BCmdResLoadPlan
	{
		val respSuccess = doSend(bolt)
		return BCmdResLoadPlan(respSuccess, directoryCode, filename)
	}

	private suspend fun doSend(bolt: BoltBT): Boolean
	{
		val messageID = bolt.nextMessageID
		val resListener = BoltBytesListener(bolt, CONFIG_UUID,
			listOf(
				byteArrayOfInts(CMD_LOAD_PLAN_RES, messageID)
			)
		)

		try
		{
			resListener.register()

			// For example, a name ending in PLAN_FILE_EXT is sent without it, and a name without
			// the extension is sent unchanged.
			val planFile = filename.removeSuffix(PLAN_FILE_EXT)

			val buf = getBoltByteBuffer(3 + getStringEncodedSize(planFile))
			buf.putIntBytes(0)
			buf.put(directoryCode)
			buf.putBoltString(planFile)
			buf.putIntBytes(0)
			sendLongMessage(bolt, CONFIG_UUID, CMD_LOAD_PLAN_BODY, CMD_LOAD_PLAN_END, messageID, buf.array())
			val bytes = resListener.receive()
			// Success means the last byte of the reply is zero.
			return bytes.last() == 0x00.toByte()

		}
		catch (e: ClosedReceiveChannelException)
		{
			// A closed channel counts as a failed load.
			return false
		}
		finally
		{
			resListener.close()
		}
	}

	class BCmdResLoadPlan(success: Boolean, val directoryCode: Byte, val filename: String) : BoltCommandResult(success)
}
