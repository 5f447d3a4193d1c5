package com.dortezo.bolton

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.stubs.AndroidHost
import com.dortezo.bolton.stubs.SimulatedBolt
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The app's start under Robolectric, the Android host here (README: `mvn -q test -Dtest=BoltOnStart`).
 * It launches what the manifest's MAIN/LAUNCHER filter names, with the simulated bike computer of
 * stubs/ in range; AndroidHost plays the system's part. It waits for the connection and the USB
 * storage listing, then writes a screenshot to target/bolton-start.png.
 */
@RunWith(RobolectricTestRunner::class)
class BoltOnStart {
    @Test
    fun start() {
        val bolt = sampleBolt()
        val host = AndroidHost(bolt)
        val activity = host.launch() as AppCompatActivity
        host.waitUntil("the connection") { activity.supportActionBar?.title == bolt.name }
        host.waitUntil("the listing") {
            (activity.findViewById<RecyclerView>(R.id.file_listing_view)?.adapter?.itemCount ?: 0) > 0
        }
        host.screenshot(File("target/bolton-start.png"))
        println("BoltOn started: title \"${activity.supportActionBar?.title}\"; screenshot target/bolton-start.png")
    }

    companion object {
        /** A bike computer holding a few files on each page. */
        fun sampleBolt() = SimulatedBolt().apply {
            val usb = FileListingType.USB.baseDirectory
            addFile(usb + "notes.txt", "Ride notes\n".toByteArray())
            addFile(usb + "rides/morning.fit", ByteArray(5000) { (it * 7).toByte() })
            addDirectory(usb + "maps/")
            addFile(FileListingType.INTERNAL_ROUTES.baseDirectory + "STRAVA/Loop.fit", ByteArray(300) { it.toByte() })
            addFile(FileListingType.INTERNAL_PLANS.baseDirectory + "0/intervals.plan", "plan".toByteArray())
        }
    }
}
