/*
 * Base for commands sent to a BoltBT, each reporting success through a result.
 */
package com.dortezo.bolton.bolt

abstract class BoltCommand {
    @Throws(BoltBT.BoltBTException::class)
    abstract suspend fun send(bolt: BoltBT) : BoltCommandResult

    open class BoltCommandResult(
        val success : Boolean,
    ) {

    }
}
