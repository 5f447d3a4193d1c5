/*
 * Byte-level helpers for a Bolt protocol: they build byte arrays and ByteBuffers in BOLT_ENDIAN
 * order, write and read BOLT_ENCODING strings, match expected byte sequences, split long payloads
 * into numbered chunks sent through BoltBT, and gzip or gunzip byte ranges. The ByteBuffer
 * extensions advance the buffer's position, so calls must follow the field order of the message.
 */
package com.dortezo.bolton.bolt

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

fun byteArrayOfInts(vararg ints: Int): ByteArray {
    // Each Int keeps only its low 8 bits, so 0x1FF becomes 0xFF.
    return ByteArray(ints.size) { pos -> ints[pos].toByte() }
}

fun getBoltByteBuffer(capacity: Int): ByteBuffer {
    return getBoltByteBuffer(ByteArray(capacity))
}

fun getBoltByteBuffer(bytes: ByteArray): ByteBuffer {
    return ByteBuffer.wrap(bytes).order(BOLT_ENDIAN)
}
fun getBoltByteBuffer(bytes: ByteArray, offset: Int, capacity: Int): ByteBuffer {
    return ByteBuffer.wrap(bytes, offset, capacity).order(BOLT_ENDIAN)
}
fun ByteBuffer.putIntBytes(vararg ints: Int) {
    for(int in ints)
        put(int.toByte())
}

fun getStringEncodedSize(string: String): Int {
    return string.toByteArray(BOLT_ENCODING).size
}
fun ByteBuffer.putBoltString(string: String) {
    put(string.toByteArray(BOLT_ENCODING))
}
/**
 * The terminating zero byte is consumed but not included; without one before the limit, get()
 * throws BufferUnderflowException.
 */
fun ByteBuffer.getBoltNullString(): String {
    val bytes = mutableListOf<Byte>()
    var nextByte = get()
    while (nextByte != 0.toByte()) {
        bytes += nextByte
        nextByte = get()
    }
    return String(bytes.toByteArray(), BOLT_ENCODING)
}

/**
 * Bytes are consumed while comparing, so after a mismatch the position sits just past the
 * differing byte.
 */
fun ByteBuffer.getSequence(vararg ints: Int): Boolean {
    for(int in ints) {
        if(get() != int.toByte()) {
            return false
        }
    }
    return true
}

/**
 * putInt writes 4 bytes, so a width below 4 overflows and a larger width leaves trailing zeros.
 */
fun intToByteArray(value: Int, width: Int): ByteArray {
        return getBoltByteBuffer(ByteArray(width))
            .putInt(value)
            .array()
}

/**
 * An empty msg sends nothing, and the chunk number wraps after 255 because it is stored in one
 * byte.
 */
suspend fun sendLongMessage(bolt: BoltBT, uuid: UUID, bodyCmd: Int, endCmd: Int, msgID: Int, msg: ByteArray) {
    ByteArrayInputStream(msg).also {
        var totalReadBytes = 0
        var chunkNum = 0
        while (totalReadBytes < msg.size) {
            // 3-byte header: command, message id, chunk number
            val buf = ByteArray(3 + BOLT_ALLOWED_MSG_BYTES)
            val readBytes = it.read(buf, 3, BOLT_ALLOWED_MSG_BYTES)
            if(readBytes > -1) {
                totalReadBytes += readBytes

                // Only the chunk that brings the total to msg.size gets endCmd, so with msg.size
                // equal to 2 × BOLT_ALLOWED_MSG_BYTES the second full chunk carries it.
                buf[0] = if (totalReadBytes >= msg.size) endCmd.toByte() else bodyCmd.toByte()
                buf[1] = msgID.toByte()
                buf[2] = chunkNum.toByte()
                chunkNum++

                if (readBytes == BOLT_ALLOWED_MSG_BYTES)
                    bolt.sendMessage(uuid, buf)
                else
                    bolt.sendMessage(uuid, buf.sliceArray(0..2+readBytes))
            }
        }
    }
}

@Throws(IOException::class)
fun readableBytes(bytes: ByteArray): String {
    return bytes.joinToString(" ") { "%02x".format(it) }
}

fun gzipBytes(bytes: ByteArray, offset: Int, limit: Int) : ByteArray {
    return ByteArrayOutputStream(bytes.size).use { bos ->
        if(limit > 0)
            // A limit of zero or less yields an empty array rather than a gzip stream.
            GZIPOutputStream(bos).use { gis -> gis.write(bytes, offset, limit) }
        bos.toByteArray()
    }
}

@Throws(IOException::class)
fun gunzipBytes(bytes: ByteArray, offset: Int, limit: Int) : ByteArray {
    return if (limit <= 0) ByteArray(0) else ByteArrayInputStream(bytes, offset, limit).use { bis ->
        GZIPInputStream(bis).use { gis ->
            val buffer = ByteArray(FILE_CHUNK_SIZE)
            var unzipped = ByteArray(0)
            var len = 0
            do {
                len = gis.read(buffer, 0, FILE_CHUNK_SIZE)
                if(len >= 0) {
                    // A read can return fewer bytes before the end, so only len bytes are appended
                    // each time.
                    unzipped += if(len < FILE_CHUNK_SIZE)
                        buffer.sliceArray(0..len - 1)
                    else
                        buffer
                }
            } while(len >= 0)
            unzipped
        }
    }
}

/**
 * For example, -1 becomes 255.
 */
fun Byte.toPositiveInt() : Int { val int = this.toInt(); return if(int < 0) 256 + int else int}
