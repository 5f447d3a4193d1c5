/*
 * Exercises the browser's file actions against the sample simulated device. It covers sending a
 * picked file and sending content shared to the app by intent. It covers getting a file as it is
 * or converted from FIT to GPX, deleting after a confirmation, and starting a route or loading a
 * plan. Before any tap that opens a picker, a test queues the Uri the picker should return in
 * host.picks; picked and saved move bytes in and out of the files behind those Uris. Each test
 * gets its own bolt and screen, since JUnit builds a new instance per test.
 */
package com.dortezo.bolton

import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.TextView
import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.stubs.AndroidHost
import com.dortezo.bolton.stubs.PickerFiles
import com.dortezo.bolton.stubs.SimulatedBolt
import com.dortezo.fitgpxconverter.FITGPXOutputStream
import com.dortezo.fitgpxconverter.FitBuilder
import com.google.android.material.appbar.MaterialToolbar
import java.io.ByteArrayOutputStream
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FileActionsTest {
    /**
     * Device paths in these tests are this prefix plus a relative path, as in usb +
     * "rides/lap.gpx".
     */
    private val usb = FileListingType.USB.baseDirectory
    private val bolt = sampleBolt()
    private val screen = Screen(AndroidHost())
    /**
     * A getter, so each use reads screen.host again.
     */
    private val host get() = screen.host

    /**
     * Writes the bytes behind a picker Uri and returns that Uri, so the app reads exactly these
     * bytes when it opens it.
     */
    private fun picked(name: String, bytes: ByteArray): Uri =
        PickerFiles.uri(name).also { PickerFiles.fileOf(it).writeBytes(bytes) }

    /**
     * Null until the app has written the file, which keeps the waitUntil conditions that compare
     * with == true false until then.
     */
    private fun saved(name: String) = PickerFiles.fileOf(PickerFiles.uri(name)).takeIf { it.exists() }?.readBytes()

    private fun enter(dir: String) {
        screen.tap(screen.row(dir))
        // endsWith holds at any depth, so the helper also works below the top level.
        host.waitUntil(dir) { screen.path().endsWith("$dir/") }
    }

    /** Job 4: the send button sends the picked file to the shown directory, with progress. */
    @Test
    fun sendPickedFiles() {
        screen.connect(bolt)
        // Bytes cycle from 0 to 250, so a dropped or shifted block changes the content that the
        // assertion compares.
        val big = ByteArray(10_000) { (it % 251).toByte() }
        host.picks.add(picked("big.bin", big))
        // Holding the device busy keeps the transfer open long enough to see the progress line.
        bolt.busy = true
        screen.tap(R.id.send_button)
        host.waitUntil("the progress line") { screen.status() == "Sending big.bin" }
        bolt.busy = false
        host.waitUntil("the sent file listed") { "big.bin" in screen.names() }
        assertArrayEquals(big, bolt.file(usb + "big.bin"))
        assertEquals(Intent.ACTION_GET_CONTENT, host.requests.last().action)

        enter("rides")
        host.picks.add(picked("lap.gpx", "<gpx/>".toByteArray()))
        screen.tap(R.id.send_button)
        host.waitUntil("the sent file listed") { "lap.gpx" in screen.names() }
        assertArrayEquals("<gpx/>".toByteArray(), bolt.file(usb + "rides/lap.gpx"))

        // The directory goes away on the device: the send fails.
        bolt.remove(usb + "rides/")
        host.picks.add(picked("late.gpx", "<gpx/>".toByteArray()))
        screen.tap(R.id.send_button)
        host.waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "File action failed" }
        assertNull(bolt.file(usb + "rides/late.gpx"))
    }

    /**
     * Starts out of range to check that the send-shared item stays hidden before the link. It then
     * opens the routes page, enters STRAVA, runs the item, and compares each named file on the
     * device under into with its picker file.
     */
    private fun sendShared(intent: Intent, into: String, vararg names: String) {
        bolt.inRange = false
        host.device = bolt
        bolt.attach(host.app)
        host.launch(intent)
        host.waitUntil("connecting") { screen.title == "Connecting…" }
        // Lambdas, so every call looks up the current menu and item.
        val menu = { screen.activity.findViewById<MaterialToolbar>(R.id.toolbar).menu }
        val item = { menu().findItem(R.id.send_shared) }
        assertFalse(item().isVisible)
        bolt.comeIntoRange()
        host.waitUntil("the listing") { screen.names().isNotEmpty() && item().isVisible }
        screen.pager.currentItem = 1
        host.waitUntil("the routes") { screen.names().isNotEmpty() }
        enter("STRAVA")
        menu().performIdentifierAction(R.id.send_shared, 0)
        host.waitUntil("the shared files") { names.all { bolt.file(into + it) != null } }
        for (name in names) assertArrayEquals(PickerFiles.fileOf(PickerFiles.uri(name)).readBytes(), bolt.file(into + name))
    }

    /** Job 5: shared content shows the send-shared item once connected and goes to the shown directory. */
    @Test
    fun sendSharedMultiple() {
        // Different sizes and fill bytes, so a swapped or mixed-up file fails the byte comparison.
        val uris = arrayListOf(picked("a.gpx", ByteArray(5000) { 1 }), picked("b.gpx", ByteArray(20) { 2 }))
        sendShared(Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/gpx+xml")
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris),
            FileListingType.INTERNAL_ROUTES.baseDirectory + "STRAVA/", "a.gpx", "b.gpx")
    }

    @Test
    fun sendSharedViewAndSend() {
        sendShared(Intent(Intent.ACTION_VIEW).setDataAndType(picked("v.fit", ByteArray(30) { 3 }), "application/octet-stream"),
            FileListingType.INTERNAL_ROUTES.baseDirectory + "STRAVA/", "v.fit")
        // The first activity is torn down so that the second launch starts fresh with the new
        // intent.
        host.controller.pause().stop().destroy()
        sendShared(Intent(Intent.ACTION_SEND).setType("application/octet-stream")
            .putExtra(Intent.EXTRA_STREAM, picked("s.fit", ByteArray(40) { 4 })),
            FileListingType.INTERNAL_ROUTES.baseDirectory + "STRAVA/", "s.fit")
    }

    /** Job 6: the get icon saves a file as it is, or a FIT file as GPX when asked. */
    @Test
    fun getFiles() {
        val fit = FitBuilder.ride(300)
        bolt.addFile(usb + "rides/morning.fit", fit)
        screen.connect(bolt)
        // maps is a directory, so its get icon is kept invisible.
        assertEquals(View.INVISIBLE, screen.row("maps").findViewById<View>(R.id.get_file_icon).visibility)

        host.picks.add(PickerFiles.uri("notes.txt"))
        screen.tap(R.id.get_file_icon, screen.row("notes.txt"))
        host.waitUntil("the saved file") { saved("notes.txt")?.contentEquals("Ride notes\n".toByteArray()) == true }
        assertEquals("notes.txt", host.requests.last().getStringExtra(Intent.EXTRA_TITLE))
        // A non-FIT file is saved without the convert question.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        // The expected GPX comes from the same converter run on the same FIT bytes.
        val gpx = ByteArrayOutputStream().also { FITGPXOutputStream(it).use { out -> out.write(fit) } }.toByteArray()
        enter("rides")
        // Yes converts and suggests morning.gpx; no saves the FIT bytes under morning.fit.
        for ((answer, name, expected) in listOf(Triple(DialogInterface.BUTTON_POSITIVE, "morning.gpx", gpx),
                Triple(DialogInterface.BUTTON_NEGATIVE, "morning.fit", fit))) {
            host.picks.add(PickerFiles.uri(name))
            screen.tap(R.id.get_file_icon, screen.row("morning.fit"))
            assertEquals("Convert to GPX?", screen.dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
            screen.tap(screen.dialog().getButton(answer))
            host.waitUntil("the saved $name") { saved(name)?.contentEquals(expected) == true }
            assertEquals(name, host.requests.last().getStringExtra(Intent.EXTRA_TITLE))
        }

        // The row is still shown, so the get goes ahead and the device read fails.
        bolt.remove(usb + "rides/morning.fit")
        host.picks.add(PickerFiles.uri("gone.fit"))
        screen.tap(R.id.get_file_icon, screen.row("morning.fit"))
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        host.waitUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "File action failed" }

        // A FIT file cut short fails as it is converted.
        bolt.addFile(usb + "rides/morning.fit", fit.copyOf(fit.size - 10))
        host.picks.add(PickerFiles.uri("cut.gpx"))
        screen.tap(R.id.get_file_icon, screen.row("morning.fit"))
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        // Two counts the earlier failure toast of this test plus this one.
        host.waitUntil("a second failure toast") { ShadowToast.shownToastCount() == 2 }
    }

    /** Job 8: a selected file's icon turns into delete; OK deletes it, Cancel keeps it. */
    @Test
    fun deleteAfterConfirming() {
        screen.connect(bolt)
        // An unselected directory's icon asks nothing.
        screen.tap(R.id.entry_icon, screen.row("maps"))
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())

        screen.tap(screen.row("notes.txt"))
        val icon = screen.row("notes.txt").findViewById<View>(R.id.entry_icon)
        assertEquals("Delete", icon.contentDescription)
        screen.tap(icon)
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        assertTrue(bolt.file(usb + "notes.txt") != null)

        // The row stays selected after Cancel, so its icon still deletes without tapping the row
        // again.
        screen.tap(screen.row("notes.txt").findViewById<View>(R.id.entry_icon))
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        host.waitUntil("the listing without it") { "notes.txt" !in screen.names() }
        assertNull(bolt.file(usb + "notes.txt"))
        assertEquals(listOf("maps", "rides"), screen.names())

        enter("rides")
        screen.tap(screen.row("morning.fit"))
        screen.tap(screen.row("morning.fit").findViewById<View>(R.id.entry_icon))
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        host.waitUntil("the empty directory") { screen.names().isEmpty() }
        assertNull(bolt.file(usb + "rides/morning.fit"))
    }

    /** Job 9: the play icon starts a route or loads a plan on the device. */
    @Test
    fun playRouteAndPlan() {
        screen.connect(bolt)
        assertEquals(View.GONE, screen.row("notes.txt").findViewById<View>(R.id.play_file).visibility)
        val routes = FileListingType.INTERNAL_ROUTES.baseDirectory
        val plans = FileListingType.INTERNAL_PLANS.baseDirectory
        for ((page, dir, file) in listOf(Triple(1, "STRAVA", "Loop.fit"), Triple(2, "0", "intervals.plan"))) {
            screen.pager.currentItem = page
            host.waitUntil("page $page") { screen.names() == listOf(dir) }
            enter(dir)
            screen.tap(R.id.play_file, screen.row(file))
            // Each pass adds one start or load, so the sum reaches 1 after the route page and 2
            // after the plan page.
            host.waitUntil("$file played") { bolt.startedRoutes.size + bolt.loadedPlans.size == page }
        }
        assertEquals(listOf(routes + "STRAVA/Loop.fit"), bolt.startedRoutes)
        assertEquals(listOf(plans + "0/intervals.plan"), bolt.loadedPlans)
    }
}
