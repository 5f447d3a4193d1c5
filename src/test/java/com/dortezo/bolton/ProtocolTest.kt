package com.dortezo.bolton

import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.bolt.BCmdListFiles
import com.dortezo.bolton.bolt.BoltBT
import com.dortezo.bolton.bolt.CMD_FILE_LIST_BODY
import com.dortezo.bolton.bolt.CMD_FILE_LIST_END
import com.dortezo.bolton.bolt.FILE_UUID
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.bolt.sendLongMessage
import com.dortezo.bolton.stubs.SimulatedBolt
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
        assertTrue(runBlocking { bolt.connect(bike.attach(app), app, null) })
        return bolt
    }

    @Test
    fun listingOfEachBaseDirectoryAndRefusalOfAnotherDirectory() = runBlocking {
        connect()
        val listings = FileListingType.values().associateWith { type ->
            (BCmdListFiles(type.baseDirectory).send(bolt)).let { res -> assertTrue(res.success); res.files.map { it.filename } }
        }
        assertEquals(listOf("maps", "notes.txt", "rides"), listings[FileListingType.USB])
        assertEquals(listOf("STRAVA"), listings[FileListingType.INTERNAL_ROUTES])
        assertEquals(listOf("0"), listings[FileListingType.INTERNAL_PLANS])
        // The device answers for no directory here, which is not the one asked for.
        val missing = BCmdListFiles("/sdcard/missing/").send(bolt)
        assertFalse(missing.success)
        assertTrue(missing.files.isEmpty())
    }

    @Test
    fun sendLongMessageFraming() = runBlocking {
        connect()
        val message = ByteArray(40) { it.toByte() }
        val before = device.received.size
        sendLongMessage(bolt, FILE_UUID, CMD_FILE_LIST_BODY, CMD_FILE_LIST_END, 7, message)
        val packets = device.received.drop(before).filter { it.first == FILE_UUID }.map { it.second }
        assertEquals(listOf(20, 20, 9), packets.map { it.size })
        assertEquals(listOf(CMD_FILE_LIST_BODY, CMD_FILE_LIST_BODY, CMD_FILE_LIST_END), packets.map { it[0].toInt() })
        assertEquals(listOf(7, 7, 7), packets.map { it[1].toInt() })
        assertEquals(listOf(0, 1, 2), packets.map { it[2].toInt() })
        assertArrayEquals(message, packets.flatMap { it.drop(3) }.toByteArray())
    }
}
