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
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class FitTest {
    private fun viaOutput(fit: ByteArray) =
        ByteArrayOutputStream().also { FITGPXOutputStream(it).use { out -> out.write(fit) } }.toString(Charsets.UTF_8)

    private fun viaInput(fit: ByteArray) = FITGPXInputStream(ByteArrayInputStream(fit)).use { it.readBytes() }.toString(Charsets.UTF_8)

    private fun time(fitSeconds: Long) = "<time>${Instant.ofEpochSecond(fitSeconds + 631_065_600)}</time>"

    /** Job 7: records, laps and events become a GPX track with lap waypoints, through both streams. */
    @Test
    fun rideConvertsToGpxTrackWithLapWaypoint() {
        val fit = FitBuilder.ride()
        val gpx = viaOutput(fit)
        assertEquals(gpx, viaInput(fit))

        val first = gpx.substringAfter("<trkpt lat=\"51.500000\" lon=\"-0.120000\">").substringBefore("</trkpt>")
        for (part in listOf(time(1_000_000_000), "<ele>20.000</ele>", "<speed>5.000000</speed>", "<power>250</power>",
                "<gpxtpx:atemp>21</gpxtpx:atemp>", "<gpxtpx:hr>140</gpxtpx:hr>", "<gpxtpx:cad>90</gpxtpx:cad>")) {
            assertTrue(part, first.contains(part))
        }
        // The compressed header adds its offset to the last full timestamp.
        assertTrue(gpx.substringAfter("<trkpt lat=\"51.600000\" lon=\"-0.130000\">").startsWith("\n    ${time(1_000_000_007)}"))
        // The timer event starts a new segment for the next trackpoint.
        assertTrue(gpx.contains("  </trkseg>\n  <trkseg>\n   <trkpt lat=\"51.700000\" lon=\"-0.140000\">"))
        val lap = gpx.substringAfter(" </trk>\n").substringBefore("</gpx>")
        assertTrue(lap, lap.startsWith(" <wpt lat=\"51.700000\" lon=\"-0.140000\">\n  <name>LAP001</name>"))
        assertTrue(lap, lap.contains("<desc>LAP001 Duration PT30S</desc>") && lap.contains(time(1_000_000_030)))
    }

    @Test
    fun badInputFailsWithItsError() {
        val fit = FitBuilder.ride()
        val badHeader = fit.copyOf().also { it[0] = 10 }
        val badCrc = fit.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }
        val truncated = fit.copyOf(fit.size - 10)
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
        val gpx = viaOutput(fit)
        assertTrue(gpx, gpx.contains("<trkpt lat=\"10.000000\" lon=\"20.000000\">\n    ${time(1_000_000_000)}"))
        assertTrue(gpx, gpx.contains("<trkpt lat=\"-30.000000\" lon=\"40.000000\">\n    ${time(1_000_000_001)}"))
    }

    @Test
    fun gpxWriterEscapesTextAndBreaksSegments() {
        val text = StringWriter()
        GPXWriter(text).use { writer ->
            writer.writeTrackpoint(Waypoint().apply { lat = 1.0; lon = 2.0 })
            writer.writeTrackpoint(Waypoint().apply { lat = 3.0; lon = 4.0; isNewTrkseg = true })
            writer.writeWaypoint(Waypoint().apply { shortname = "Tom & <Jerry>" })
        }
        val gpx = text.toString()
        assertTrue(gpx.contains("</trkpt>\n  </trkseg>\n  <trkseg>\n   <trkpt lat=\"3.000000\" lon=\"4.000000\">"))
        assertTrue(gpx.contains("<name>Tom &amp; &lt;Jerry&gt;</name>"))
        assertTrue(gpx.endsWith(" </trk>\n <wpt lat=\"0.000000\" lon=\"0.000000\">\n  <name>Tom &amp; &lt;Jerry&gt;</name>\n" +
            "  <cmt>Tom &amp; &lt;Jerry&gt;</cmt>\n  <desc>Tom &amp; &lt;Jerry&gt;</desc>\n </wpt>\n</gpx>\n"))
    }

    @Test
    fun circleBufferMarkResetAndOverwrite() {
        val buffer = CircleBufferInputStream(4)
        buffer.write(byteArrayOf(1, 2))
        buffer.mark(0)
        assertEquals(listOf(1, 2), listOf(buffer.read(), buffer.read()))
        buffer.reset()
        assertEquals(1, buffer.read())
        assertThrows(IOException::class.java) { buffer.read(); buffer.read() }
        buffer.write(byteArrayOf(3, 4, 5))
        buffer.write(6) // wraps onto the marked slot
        assertThrows(IOException::class.java) { buffer.reset() }
        buffer.markEOF()
        assertEquals(listOf(3, 4, 5, 6, -1), List(5) { buffer.read() })
    }

    @Test
    fun crcCheckerCountsReplayedBytesOnce() {
        val fit = FitBuilder.ride()
        val checker = CRCCheckerInputStream(ByteArrayInputStream(fit))
        checker.readNBytes(20)
        checker.mark(100)
        checker.readNBytes(30)
        checker.reset()
        checker.readAllBytes()
        checker.close()
        val bad = CRCCheckerInputStream(ByteArrayInputStream(fit.copyOf().also { it[20] = (it[20] + 1).toByte() }))
        bad.readAllBytes()
        assertThrows(CRCCheckerInputStream.CRCException::class.java) { bad.close() }
    }
}
