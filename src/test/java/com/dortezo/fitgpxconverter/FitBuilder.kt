/*
 * Builds FIT files byte by byte for the converter tests. define writes a definition record and
 * remembers the local type's byte order and fields; data writes a record laid out by that
 * remembered definition; build adds the header in front and the CRC at the end. A local type must
 * be defined before data uses it, and defining it again changes the layout for later data. ride
 * puts a fixed sample ride together from these calls.
 */
package com.dortezo.fitgpxconverter

import java.io.ByteArrayOutputStream

/** Writes FIT files for the tests: a 14-byte header, definition and data messages, the CRC. */
class FitBuilder {
    /**
     * The base type byte is written as given.
     */
    class Field(val number: Int, val size: Int, val baseType: Int)

    private val data = ByteArrayOutputStream()
    /**
     * Local message number to its byte order and fields, read back by data.
     */
    private val definitions = HashMap<Int, Pair<Boolean, List<Field>>>()

    fun define(local: Int, global: Int, vararg fields: Field, bigEndian: Boolean = false) = apply {
        /**
         * Bit 0x40 marks a definition record header; the low bits hold the local number. Next come
         * a reserved zero, the architecture byte (1 for big-endian), the global number, the field
         * count and three bytes per field.
         */
        data.write(0x40 or local)
        data.write(0)
        data.write(if (bigEndian) 1 else 0)
        write(global.toLong(), 2, bigEndian)
        data.write(fields.size)
        for (field in fields) {
            data.write(field.number)
            data.write(field.size)
            data.write(field.baseType)
        }
        definitions[local] = bigEndian to fields.toList()
    }

    /** A data message; [timeOffset] makes its header a compressed-timestamp one. */
    fun data(local: Int, vararg values: Long, timeOffset: Int? = null) = apply {
        // A compressed-timestamp header sets bit 7, puts the local type in bits 5–6 and the offset
        // in the low 5 bits; local 1 with offset 5 gives 0x80 | 0x20 | 5 = 0xA5.
        data.write(if (timeOffset == null) local else 0x80 or (local shl 5) or timeOffset)
        // Throws if the local type was never defined or if fewer values than fields are given.
        val (bigEndian, fields) = definitions[local]!!
        fields.forEachIndexed { i, field -> write(values[i], field.size, bigEndian) }
    }

    private fun write(value: Long, size: Int, bigEndian: Boolean) {
        // Takes the low size bytes, least significant first: 2600 (0x0A28) in 2 bytes gives 0x28,
        // 0x0A, or 0x0A, 0x28 big-endian; -5 in 1 byte gives 0xFB.
        val bytes = (0 until size).map { (value shr (8 * it)).toInt() and 0xff }
        (if (bigEndian) bytes.reversed() else bytes).forEach { data.write(it) }
    }

    fun build(): ByteArray {
        val body = data.toByteArray()
        // Header of length 14, two version fields, the body size little-endian, the ".FIT" tag and
        // a zero header CRC.
        val header = byteArrayOf(14, 0x20, 0x52, 0x08) + le(body.size, 4) + ".FIT".toByteArray() + byteArrayOf(0, 0)
        val file = header + body
        // The file CRC covers header and body and is appended little-endian.
        return file + le(crc(file), 2)
    }

    companion object {
        val TIMESTAMP = Field(253, 4, 0x86)
        fun le(value: Int, size: Int) = ByteArray(size) { (value shr (8 * it)).toByte() }
        /**
         * Degrees times 2^31 / 180, truncated: 90° gives 2^30 = 1,073,741,824.
         */
        fun semicircles(degrees: Double) = (degrees * (1L shl 31) / 180.0).toLong()

        private val table = intArrayOf(0x0000, 0xCC01, 0xD801, 0x1400, 0xF001, 0x3C00, 0x2800, 0xE401,
            0xA001, 0x6C00, 0x7800, 0xB401, 0x5000, 0x9C01, 0x8801, 0x4400)

        /** The FIT file CRC-16 over [bytes]. */
        fun crc(bytes: ByteArray): Int {
            // Starts from 0, so empty input gives 0; each byte feeds its low nibble, then its high
            // one, and each step shifts the CRC right 4 bits and XORs in two table entries.
            var crc = 0
            for (b in bytes) {
                for (nibble in listOf(b.toInt() and 0xf, (b.toInt() shr 4) and 0xf)) {
                    val tmp = table[crc and 0xf]
                    crc = ((crc shr 4) and 0x0fff) xor tmp xor table[nibble]
                }
            }
            return crc
        }

        /** A ride: records with every value, a compressed-header record, a timer event and a lap. */
        fun ride(records: Int = 3): ByteArray {
            // Locals 0 and 1 are both record messages (global 20), local 1 holding only a position
            // for the compressed-header record; local 2 is an event (21) and local 3 a lap (19).
            val b = FitBuilder()
                .define(0, 20, TIMESTAMP, Field(0, 4, 0x85), Field(1, 4, 0x85), Field(2, 2, 0x84), Field(6, 2, 0x84),
                    Field(3, 1, 0x02), Field(4, 1, 0x02), Field(7, 2, 0x84), Field(13, 1, 0x01))
                .define(1, 20, Field(0, 4, 0x85), Field(1, 4, 0x85))
                .define(2, 21, TIMESTAMP, Field(0, 1, 0x00), Field(1, 1, 0x00))
                .define(3, 19, TIMESTAMP, Field(2, 4, 0x86), Field(5, 4, 0x85), Field(6, 4, 0x85), Field(7, 4, 0x86))
            for (i in 0 until records) {
                // Each record is one second later and 0.001° further north; the other values stay
                // fixed.
                b.data(0, 1_000_000_000L + i, semicircles(51.5 + i / 1000.0), semicircles(-0.12), 2600, 5000, 140, 90, 250, 21)
            }
            // No timestamp field: the time comes from offset 5 against the last full timestamp.
            b.data(1, semicircles(51.6), semicircles(-0.13), timeOffset = 5)
            b.data(2, 1_000_000_010L, 0, 0)
            b.data(0, 1_000_000_020L, semicircles(51.7), semicircles(-0.14), 2650, 6000, 150, 95, 300, 19)
            // FitTest expects this lap's 30_000 to read as a duration of 30 seconds.
            b.data(3, 1_000_000_030L, 1_000_000_000L, semicircles(51.7), semicircles(-0.14), 30_000)
            return b.build()
        }
    }
}
