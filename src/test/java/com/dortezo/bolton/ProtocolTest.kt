/*
 * Tests the Bluetooth layer and its commands directly against the simulated device, without the
 * UI. connect attaches the device to the test application and connects the shared BoltBT. Each
 * test then sends commands and checks their results, the files on the device, and the packets
 * logged in device.received, reading only from an index taken before the call.
 */
package com.dortezo.bolton

import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.bolt.BCmdGetFile
import com.dortezo.bolton.bolt.BCmdListFiles
import com.dortezo.bolton.bolt.BCmdSendFile
import com.dortezo.bolton.bolt.CMD_FILE_BODY
import com.dortezo.bolton.bolt.CMD_FILE_END
import com.dortezo.bolton.bolt.FILE_CHUNK_SIZE
import com.dortezo.bolton.bolt.gunzipBytes
import com.dortezo.bolton.bolt.gzipBytes
import com.dortezo.bolton.bolt.BoltBT
import com.dortezo.bolton.bolt.CMD_FILE_LIST_BODY
import com.dortezo.bolton.bolt.CMD_FILE_LIST_END
import com.dortezo.bolton.bolt.FILE_UUID
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.bolt.sendLongMessage
import com.dortezo.bolton.stubs.SimulatedBolt
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's Bluetooth layer and commands against the simulated bike computer. */
@RunWith(RobolectricTestRunner::class)
class ProtocolTest {
    private val device = sampleBolt()
    private val bolt = BoltBT()

    private fun connect(bike: SimulatedBolt = device): BoltBT {
        val app = RuntimeEnvironment.getApplication()
        // runBlocking turns the suspending connect into a plain call, and the test stops here
        // unless it returns true.
        assertTrue(runBlocking { bolt.connect(bike.attach(app), app, null) })
        return bolt
    }

    @Test
    fun listingOfEachBaseDirectoryAndRefusalOfAnotherDirectory() = runBlocking {
        connect()
        val listings = FileListingType.values().associateWith { type ->
            (BCmdListFiles(type.baseDirectory).send(bolt)).let { res -> assertTrue(res.success); res.files.map { it.filename } }
        }
        // BCmdListFiles returns maps, notes.txt, rides, an order that BrowseTest's screen does not
        // keep.
        assertEquals(listOf("maps", "notes.txt", "rides"), listings[FileListingType.USB])
        assertEquals(listOf("STRAVA"), listings[FileListingType.INTERNAL_ROUTES])
        assertEquals(listOf("0"), listings[FileListingType.INTERNAL_PLANS])
        // The device answers for no directory here, which is not the one asked for.
        val missing = BCmdListFiles("/sdcard/missing/").send(bolt)
        assertFalse(missing.success)
        // A failed listing carries no files.
        assertTrue(missing.files.isEmpty())
    }

    @Test
    fun sendLongMessageFraming() = runBlocking {
        connect()
        val message = ByteArray(40) { it.toByte() }
        val before = device.received.size
        // A 40-byte message with a 3-byte header (command, the 7 passed in, packet index) in
        // 20-byte packets carries 17 bytes per packet: 17 + 17 + 6 = 40, so the sizes are 20, 20,
        // 9, and only the last packet uses the end command.
        sendLongMessage(bolt, FILE_UUID, CMD_FILE_LIST_BODY, CMD_FILE_LIST_END, 7, message)
        val packets = device.received.drop(before).filter { it.first == FILE_UUID }.map { it.second }
        assertEquals(listOf(20, 20, 9), packets.map { it.size })
        assertEquals(listOf(CMD_FILE_LIST_BODY, CMD_FILE_LIST_BODY, CMD_FILE_LIST_END), packets.map { it[0].toInt() })
        assertEquals(listOf(7, 7, 7), packets.map { it[1].toInt() })
        assertEquals(listOf(0, 1, 2), packets.map { it[2].toInt() })
        assertArrayEquals(message, packets.flatMap { it.drop(3) }.toByteArray())
    }

    /** The body messages (CMD_FILE_BODY .. CMD_FILE_END) that the app wrote, reassembled. */
    private fun sentChunks(from: Int): List<ByteArray> {
        val chunks = mutableListOf<ByteArray>()
        var current = ByteArray(0)
        for ((uuid, packet) in device.received.drop(from)) {
            if (uuid != FILE_UUID || (packet[0].toInt() != CMD_FILE_BODY && packet[0].toInt() != CMD_FILE_END)) continue
            current += packet.copyOfRange(3, packet.size)
            if (packet[0].toInt() == CMD_FILE_END) chunks.add(current).also { current = ByteArray(0) }
        }
        return chunks
    }

    @Test
    fun sendFileChunksWithTheLastChunkHeader() = runBlocking {
        connect()
        // Two full chunks and 100 bytes give three chunks with 100 in the last header. 100 bytes
        // give one chunk with 100. Exactly two full chunks give two chunks with 0, so the last
        // header holds size modulo FILE_CHUNK_SIZE.
        for ((size, lastHeader) in listOf(2 * FILE_CHUNK_SIZE + 100 to 100, 100 to 100, 2 * FILE_CHUNK_SIZE to 0)) {
            val content = ByteArray(size) { (it * 31).toByte() }
            val before = device.received.size
            val progress = mutableListOf<Int>()
            val result = BCmdSendFile(ByteArrayInputStream(content), "/sdcard/s$size.bin") { progress.add(it) }.send(bolt)
            assertTrue(result.success)
            assertArrayEquals(content, device.file("/sdcard/s$size.bin"))
            val chunks = sentChunks(before)
            // Rounds up: 2 * FILE_CHUNK_SIZE + 100 gives 3.
            assertEquals((size + FILE_CHUNK_SIZE - 1) / FILE_CHUNK_SIZE, chunks.size)
            // Every chunk but the last starts with the same four bytes 0, 1, 0, 0.
            for (chunk in chunks.dropLast(1)) assertArrayEquals(byteArrayOf(0, 1, 0, 0), chunk.copyOf(4))
            assertEquals(lastHeader, ByteBuffer.wrap(chunks.last(), 0, 4).order(ByteOrder.LITTLE_ENDIAN).int)
            // The last progress report is the full size.
            assertEquals(size, progress.last())
        }
        // A directory that is not on the device: the done reply fails.
        assertFalse(BCmdSendFile(ByteArrayInputStream(ByteArray(10)), "/sdcard/none/x.bin").send(bolt).success)
    }

    @Test
    fun getFileUnzipsEveryChunkAndReportsSizes() = runBlocking {
        connect()
        // One size spanning several chunks, one of exactly one chunk, and a single byte.
        for (size in listOf(10_000, FILE_CHUNK_SIZE, 1)) {
            val content = ByteArray(size) { (it % 253).toByte() }
            device.addFile("/sdcard/g$size.bin", content)
            val out = ByteArrayOutputStream()
            val progress = mutableListOf<Pair<Int, Int>>()
            assertTrue(BCmdGetFile("/sdcard/g$size.bin", out) { got, total -> progress.add(got to total) }.send(bolt).success)
            assertArrayEquals(content, out.toByteArray())
            // One pair per chunk, holding the bytes so far and the total: a 1-byte file gives [(1,
            // 1)], and 10,000 bytes end with (10000, 10000).
            assertEquals((1..(size + FILE_CHUNK_SIZE - 1) / FILE_CHUNK_SIZE).map { minOf(it * FILE_CHUNK_SIZE, size) to size }, progress)
        }
        assertFalse(BCmdGetFile("/sdcard/none.bin", ByteArrayOutputStream()).send(bolt).success)
        // An empty gzip round trip gives back an empty array.
        assertEquals(0, gunzipBytes(gzipBytes(ByteArray(5), 0, 0), 0, 0).size)
    }
}
