/*
 * Drives the app's file browser on Robolectric against the sample simulated device. It covers the
 * top-level listing with its details and entering a directory. It covers going up by the back
 * button, by system back and after the activity is rebuilt, then pull to refresh and the other two
 * pager pages. Screen reads and taps the UI, and host.waitUntil conditions cover the changes that
 * follow a tap.
 */
package com.dortezo.bolton

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.ImageButton
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.stubs.AndroidHost
import java.text.DateFormat
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BrowseTest {
    /** Job 3: list, enter a directory, go up with the back button and the system back, refresh. */
    @Test
    fun browseTheTree() {
        val bolt = sampleBolt()
        val screen = Screen(AndroidHost()).connect(bolt)
        val host = screen.host
        // The expected details use the default date format of one fixed instant, so they hold in
        // any locale as long as every sample entry carries that time.
        val date = DateFormat.getDateInstance().format(Date(1_700_000_000_000L))
        // ProtocolTest gets maps, notes.txt, rides from BCmdListFiles; here the rides directory
        // comes before the file, so the screen applies its own order.
        assertEquals(listOf("maps", "rides", "notes.txt"), screen.names())
        assertEquals("0 entries, $date", screen.row("maps").text(R.id.file_details))
        assertEquals("1 entries, $date", screen.row("rides").text(R.id.file_details))
        assertEquals("11B, $date", screen.row("notes.txt").text(R.id.file_details))
        assertEquals("Top level", screen.path())

        screen.tap(screen.row("rides"))
        host.waitUntil("rides/") { screen.path() == "rides/" }
        assertEquals(listOf("morning.fit"), screen.names())
        assertEquals("5.0KB, $date", screen.row("morning.fit").text(R.id.file_details))
        val back = screen.page().findViewById<ImageButton>(R.id.back_button)
        assertEquals("Back", back.contentDescription)

        screen.tap(back)
        host.waitUntil("the top level") { screen.path() == "Top level" }
        screen.tap(screen.row("rides"))
        host.waitUntil("rides/") { screen.path() == "rides/" }
        // Turned, the screen is built again and back still goes up.
        host.controller.recreate()
        host.waitUntil("rides/ again") { screen.path() == "rides/" }
        screen.activity.onBackPressedDispatcher.onBackPressed()
        host.waitUntil("the top level") { screen.path() == "Top level" }
        // System back above went up one level instead of closing the activity.
        assertFalse(screen.activity.isFinishing)

        // Added after the listing was loaded, so it can only show up through a refresh.
        bolt.addFile(FileListingType.USB.baseDirectory + "added.gpx", ByteArray(2_500_000))
        val swipe = screen.page().findViewById<SwipeRefreshLayout>(R.id.swipe_container)
        swipeDown(swipe)
        assertTrue(swipe.isRefreshing)
        // Robolectric draws no frames, so the spinner's view animation never ends on its own;
        // its end hands the refresh to the listener, which is done here.
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        host.waitUntil("the refreshed listing") { screen.names().contains("added.gpx") && !swipe.isRefreshing }
        // 2,500,000 bytes read as 2.5MB, so the size steps are powers of 1000; with 1024 it would
        // read about 2.4MB.
        assertEquals("2.5MB, $date", screen.row("added.gpx").text(R.id.file_details))

        screen.pager.currentItem = 1
        host.waitUntil("the routes") { screen.names() == listOf("STRAVA") }
        screen.pager.currentItem = 2
        host.waitUntil("the plans") { screen.names() == listOf("0") }
    }

    /**
     * One DOWN at y=10, twenty MOVE events from y=20 to y=400 in steps of 20, then UP at 400, all
     * at x=100 and with one time stamp.
     */
    private fun swipeDown(view: View) {
        val time = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 100f, 10f, 0))
        for (y in 20..400 step 20) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_MOVE, 100f, y.toFloat(), 0))
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 100f, 400f, 0))
    }
}
