/*
 * Checks the app's connection path: the permission and Bluetooth enable requests, the companion
 * device chooser limited to the device's service UUID, the link and its keep-alives. Other cases
 * cover a chooser that finds no device followed by a retry from the title. They also cover back at
 * the top level closing the link, the app and the association, and a dropped link resetting the
 * screen. AndroidHost records each request the app makes, so the order of steps can be asserted
 * afterwards.
 */
package com.dortezo.bolton

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.pm.PackageManager
import android.os.ParcelUuid
import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.bolt.BOLT_SERVICE_UUID
import com.dortezo.bolton.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectionTest {
    /** Job 2: permissions, Bluetooth enable, the filtered chooser, then the GATT connection. */
    @Test
    fun findAndConnect() {
        // Out of range at first, so the app waits on Connecting… until comeIntoRange, which lets
        // the test catch that title.
        val bolt = sampleBolt().apply { inRange = false }
        val host = AndroidHost(bolt)
        val screen = Screen(host)
        host.launch()
        host.waitUntil("connecting") { screen.title == "Connecting…" }
        bolt.comeIntoRange()
        host.waitUntil("connected") { screen.title == bolt.name && screen.names().isNotEmpty() }

        // Titles before Scanning… are dropped, so only the order from the scan onward is checked.
        assertEquals(listOf("Scanning…", "Connecting…", bolt.name), host.titles.dropWhile { it != "Scanning…" })
        val asked = host.requests.map { it.action }
        // A second permission request follows the chooser; only the first one's names are checked
        // below.
        assertEquals(listOf(PackageManager.ACTION_REQUEST_PERMISSIONS, BluetoothAdapter.ACTION_REQUEST_ENABLE,
            AndroidHost.CHOOSER, PackageManager.ACTION_REQUEST_PERMISSIONS), asked)
        assertEquals(listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT),
            host.requests[0].getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!.toList())
        val cdm = host.app.getSystemService(CompanionDeviceManager::class.java)
        // single() also fails unless the request carries exactly one filter.
        val filter = shadowOf(cdm).lastAssociationRequest.deviceFilters.single() as BluetoothLeDeviceFilter
        assertEquals(ParcelUuid(BOLT_SERVICE_UUID), filter.scanFilter.serviceUuid)
        assertTrue(bolt.isConnected)
        host.waitUntil("a keep-alive") { bolt.keepAlives > 0 }
    }

    /** Job 2: a cancelled chooser leaves "click to connect"; tapping the title scans again. */
    @Test
    fun cancelledChooserThenTitleTapRescans() {
        val host = AndroidHost()
        val screen = Screen(host)
        host.launch()
        assertEquals("click to connect", screen.title)

        // The device is attached only after launch, so the first chooser found nothing and the
        // title tap is what finds it.
        val bolt = sampleBolt().apply { attach(host.app) }
        host.device = bolt
        screen.tap(screen.activity.findViewById(R.id.toolbar))
        host.waitUntil("connected") { screen.title == bolt.name }
        // Two choosers: the one at launch and the one from the title tap.
        assertEquals(2, host.requests.count { it.action == AndroidHost.CHOOSER })

        // Connected, the title does nothing.
        screen.tap(screen.activity.findViewById(R.id.toolbar))
        assertEquals(2, host.requests.count { it.action == AndroidHost.CHOOSER })
    }

    /** Job 11: back at a top-level listing disconnects, drops the associations and closes. */
    @Test
    fun backAtTopLevelDisconnectsAndCloses() {
        val bolt = sampleBolt()
        val screen = Screen(AndroidHost()).connect(bolt)
        val cdm = screen.host.app.getSystemService(CompanionDeviceManager::class.java)
        assertEquals(1, cdm.myAssociations.size)

        // At the top level, system back ends the session, whereas in BrowseTest below the top it
        // only goes up.
        screen.activity.onBackPressedDispatcher.onBackPressed()
        screen.host.waitUntil("the link closed") { !bolt.isConnected }
        assertTrue(bolt.isClosed)
        assertTrue(screen.activity.isFinishing)
        assertTrue(cdm.myAssociations.isEmpty())
    }

    /** Job 11: a dropped link empties the listings and the title asks to connect again. */
    @Test
    fun droppedLinkEmptiesListings() {
        val bolt = sampleBolt()
        val screen = Screen(AndroidHost()).connect(bolt)
        bolt.dropLink()
        screen.host.waitUntil("click to connect") { screen.title == "click to connect" }
        screen.host.waitUntil("an empty listing") { screen.names().isEmpty() }
        // Unlike back, a dropped link keeps the activity open.
        assertFalse(screen.activity.isFinishing)
    }
}
