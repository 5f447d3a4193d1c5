/*
 * Tests the conversion of FIT data made by FitBuilder into GPX through two paths.
 * FITGPXOutputStream takes FIT bytes written to it, and FITGPXInputStream yields GPX when read;
 * both must give identical text. Further tests cover record field decoding, compressed timestamps,
 * per-definition byte order and error messages. GPXWriter's escaping and segments get their own
 * test, as do CircleBufferInputStream and CRCCheckerInputStream. Assertions match exact
 * substrings, so GPX indentation and number formats are part of what is checked.
 */
package com.dortezo.fitgpxconverter

import com.dortezo.fitgpxconverter.FitBuilder.Companion.TIMESTAMP
import com.dortezo.fitgpxconverter.FitBuilder.Companion.semicircles
import com.dortezo.fitgpxconverter.FitBuilder.Field
import com.dortezo.fitgpxconverter.util.CRCCheckerInputStream
import com.dortezo.fitgpxconverter.util.CircleBufferInputStream
import com.dortezo.fitgpxconverter.util.GPXWriter
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.StringWriter
import java.time.Instant
import java.time.OffsetDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FitTest {
    /**
     * use closes the converter before the text is read, so it can finish its output.
     */
    private fun viaOutput(fit: ByteArray) =
        ByteArrayOutputStream().also { FITGPXOutputStream(it).use { out -> out.write(fit) } }.toString(Charsets.UTF_8)

    private fun viaInput(fit: ByteArray) = FITGPXInputStream(ByteArrayInputStream(fit)).use { it.readBytes() }.toString(Charsets.UTF_8)

    /**
     * Adds the offset from FIT's epoch to the Unix epoch and formats the result as Instant's ISO
     * text; 1_000_000_000 becomes epoch second 1_631_065_600.
     */
    private fun time(fitSeconds: Long) = "<time>${Instant.ofEpochSecond(fitSeconds + 631_065_600)}</time>"

    /** Job 7: records, laps and events become a GPX track with lap waypoints, through both streams. */
    @Test
    fun rideConvertsToGpxTrackWithLapWaypoint() {
        val fit = FitBuilder.ride()
        val gpx = viaOutput(fit)
        // Both stream directions must give the same text.
        assertEquals(gpx, viaInput(fit))

        // Coordinates print with six decimals; the expected values follow the FIT scales: altitude
        // 2600 / 5 − 500 = 20 m, speed 5000 / 1000 = 5 m/s.
        val first = gpx.substringAfter("<trkpt lat=\"51.500000\" lon=\"-0.120000\">").substringBefore("</trkpt>")
        for (part in listOf(time(1_000_000_000), "<ele>20.000</ele>", "<speed>5.000000</speed>", "<power>250</power>",
                "<gpxtpx:atemp>21</gpxtpx:atemp>", "<gpxtpx:hr>140</gpxtpx:hr>", "<gpxtpx:cad>90</gpxtpx:cad>")) {
            assertTrue(part, first.contains(part))
        }
        // The compressed header's offset replaces the low 5 bits of the last full timestamp.
        assertTrue(gpx.substringAfter("<trkpt lat=\"51.600000\" lon=\"-0.130000\">").startsWith("\n    ${time(1_000_000_005)}"))
        // The timer event starts a new segment for the next trackpoint.
        assertTrue(gpx.contains("  </trkseg>\n  <trkseg>\n   <trkpt lat=\"51.700000\" lon=\"-0.140000\">"))
        // The lap waypoint follows the closed track.
        val lap = gpx.substringAfter(" </trk>\n").substringBefore("</gpx>")
        assertTrue(lap, lap.startsWith(" <wpt lat=\"51.700000\" lon=\"-0.140000\">\n  <name>LAP001</name>"))
        // A lap value of 30_000 becomes PT30S.
        assertTrue(lap, lap.contains("<desc>LAP001 Duration PT30S</desc>") && lap.contains(time(1_000_000_030)))
    }

    @Test
    fun recordFieldsFollowTheirTypes() {
        // Fields 78 and 73 carry 0xffffffff, the invalid 32-bit value, and field 13 is a signed
        // byte set to -5.
        val fit = FitBuilder()
            .define(0, 20, TIMESTAMP, Field(0, 4, 0x85), Field(1, 4, 0x85), Field(2, 2, 0x84), Field(78, 4, 0x86),
                Field(6, 2, 0x84), Field(73, 4, 0x86), Field(13, 1, 0x01))
            .define(1, 20, Field(0, 4, 0x85), Field(1, 4, 0x85))
            .data(0, 1_000_000_030L, semicircles(10.0), semicircles(20.0), 2600, 0xffffffffL, 5000, 0xffffffffL, -5)
            .data(1, semicircles(11.0), semicircles(21.0), timeOffset = 2)
            .data(1, semicircles(12.0), semicircles(22.0), timeOffset = 1)
            .build()
        val gpx = viaOutput(fit)
        // Invalid 32-bit altitude and speed leave the 16-bit values; the temperature is signed.
        val first = gpx.substringAfter("<trkpt lat=\"10.000000\" lon=\"20.000000\">").substringBefore("</trkpt>")
        for (part in listOf(time(1_000_000_030), "<ele>20.000</ele>", "<speed>5.000000</speed>", "<gpxtpx:atemp>-5</gpxtpx:atemp>")) {
            assertTrue(first, first.contains(part))
        }
        // A compressed offset below the last low bits rolls over, and each result is the next base.
        assertTrue(gpx, gpx.contains("<trkpt lat=\"11.000000\" lon=\"21.000000\">\n    ${time(1_000_000_034)}"))
        assertTrue(gpx, gpx.contains("<trkpt lat=\"12.000000\" lon=\"22.000000\">\n    ${time(1_000_000_065)}"))
    }

    @Test
    fun badInputFailsWithItsError() {
        val fit = FitBuilder.ride()
        // A first byte of 10 is not the header length the parser accepts.
        val badHeader = fit.copyOf().also { it[0] = 10 }
        // Changing only the last CRC byte leaves the data readable, so the CRC check is what
        // fails.
        val badCrc = fit.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        // Dropping the last 10 bytes ends the input before the announced data size is reached.
        val truncated = fit.copyOf(fit.size - 10)
        // Both paths must raise the same exception types and messages.
        for (convert in listOf(::viaOutput, ::viaInput)) {
            assertEquals("Bad header", assertThrows(FITParser.FITConversionException::class.java) { convert(badHeader) }.message)
            assertThrows(CRCCheckerInputStream.CRCException::class.java) { convert(badCrc) }
            assertEquals("OutputStream closed before end of data",
                assertThrows(FITParser.FITConversionException::class.java) { convert(truncated) }.message)
        }
    }

    @Test
    fun eachDefinitionKeepsItsOwnByteOrder() {
        val position = arrayOf(Field(0, 4, 0x85), Field(1, 4, 0x85))
        val fit = FitBuilder()
            .define(0, 20, TIMESTAMP, *position)
            .define(1, 20, TIMESTAMP, *position, bigEndian = true)
            .data(1, 1_000_000_000L, semicircles(10.0), semicircles(20.0))
            .data(0, 1_000_000_001L, semicircles(-30.0), semicircles(40.0))
            .build()
        // Records are written interleaved, local 1 first, and each is still decoded with its own
        // byte order, including the negative latitude.
        val gpx = viaOutput(fit)
        assertTrue(gpx, gpx.contains("<trkpt lat=\"10.000000\" lon=\"20.000000\">\n    ${time(1_000_000_000)}"))
        assertTrue(gpx, gpx.contains("<trkpt lat=\"-30.000000\" lon=\"40.000000\">\n    ${time(1_000_000_001)}"))
    }

    @Test
    fun gpxWriterEscapesTextAndBreaksSegments() {
        val text = StringWriter()
        // Closing the writer through use writes the closing tags checked below.
        GPXWriter(text).use { writer ->
            writer.writeTrackpoint(Waypoint().apply { lat = 1.0; lon = 2.0 })
            // isNewTrkseg closes the open segment and starts a new one before this point.
            writer.writeTrackpoint(Waypoint().apply { lat = 3.0; lon = 4.0; isNewTrkseg = true })
            // Unset coordinates print as 0.000000; the shortname fills name, cmt and desc, each
            // escaped, and the +02:00 time prints in UTC.
            writer.writeWaypoint(Waypoint().apply { shortname = "Tom & <Jerry>"; timestamp = OffsetDateTime.parse("2024-05-01T12:00:00+02:00") })
        }
        val gpx = text.toString()
        assertTrue(gpx.contains("</trkpt>\n  </trkseg>\n  <trkseg>\n   <trkpt lat=\"3.000000\" lon=\"4.000000\">"))
        assertTrue(gpx.contains("<name>Tom &amp; &lt;Jerry&gt;</name>"))
        assertTrue(gpx.endsWith(" </trk>\n <wpt lat=\"0.000000\" lon=\"0.000000\">\n  <name>Tom &amp; &lt;Jerry&gt;</name>\n" +
            "  <cmt>Tom &amp; &lt;Jerry&gt;</cmt>\n  <desc>Tom &amp; &lt;Jerry&gt;</desc>\n  <time>2024-05-01T10:00:00Z</time>\n </wpt>\n</gpx>\n"))
    }

    @Test
    fun circleBufferMarkResetAndOverwrite() {
        // The capacity is how many unread bytes fit; a bulk write of 5 is refused further down.
        val buffer = CircleBufferInputStream(4)
        buffer.write(byteArrayOf(1, 2))
        buffer.mark(0)
        assertEquals(listOf(1, 2), listOf(buffer.read(), buffer.read()))
        buffer.reset()
        assertEquals(1, buffer.read())
        // With the buffer empty and no EOF marked, read throws instead of returning -1.
        assertThrows(IOException::class.java) { buffer.read(); buffer.read() }
        buffer.write(byteArrayOf(3, 4, 5))
        buffer.write(6) // wraps onto the marked slot
        // The byte 6 landed on the marked slot, so the mark is gone.
        assertThrows(IOException::class.java) { buffer.reset() }
        // Bytes 3, 4, 5 and 6 are unread, a full buffer.
        assertEquals(4, buffer.available())
        buffer.markEOF()
        // After markEOF, reads return -1 once the buffered bytes run out.
        assertEquals(listOf(3, 4, 5, 6, -1), List(5) { buffer.read() })
        // A bulk write may not take the slot that is kept empty.
        assertThrows(IOException::class.java) { CircleBufferInputStream(4).write(ByteArray(5)) }

        // A mark taken with everything read survives the next writes; a bulk write over it drops it.
        val marked = CircleBufferInputStream(4)
        marked.write(1)
        marked.read()
        marked.mark(0)
        marked.write(2)
        marked.write(3)
        assertEquals(listOf(2, 3), listOf(marked.read(), marked.read()))
        marked.reset()
        assertEquals(listOf(2, 3), listOf(marked.read(), marked.read()))
        // This bulk write covers the marked position, so reset fails.
        marked.write(byteArrayOf(4, 5, 6, 7))
        assertThrows(IOException::class.java) { marked.reset() }
    }

    @Test
    fun crcCheckerCountsReplayedBytesOnce() {
        val fit = FitBuilder.ride()
        // It reads 20 bytes, marks, reads 30 more, resets and then reads everything; the 30
        // replayed bytes must enter the CRC only once for close to succeed.
        val checker = CRCCheckerInputStream(ByteArrayInputStream(fit))
        checker.readNBytes(20)
        checker.mark(100)
        checker.readNBytes(30)
        checker.reset()
        checker.readAllBytes()
        checker.close()
        // Changing one byte in the body is only detected when the stream is closed, not while it
        // is read.
        val bad = CRCCheckerInputStream(ByteArrayInputStream(fit.copyOf().also { it[20] = (it[20] + 1).toByte() }))
        bad.readAllBytes()
        assertThrows(CRCCheckerInputStream.CRCException::class.java) { bad.close() }
    }
}
