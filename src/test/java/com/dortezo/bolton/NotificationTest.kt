/*
 * Covers the notification the app posts while it is in the background and still connected: its
 * content and actions, the cases that post nothing, and the broadcasts that clear it. It also
 * covers the Bluetooth and notification permission dialogs. leave pauses the activity and returns
 * what is posted once pending work has run, and comeBack resumes it. The notifications shadow is
 * fetched on each use.
 */
package com.dortezo.bolton

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import com.dortezo.bolton.BoltOnStart.Companion.sampleBolt
import com.dortezo.bolton.stubs.AndroidHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class NotificationTest {
    private val bolt = sampleBolt()
    private val screen = Screen(AndroidHost())
    private val host get() = screen.host
    private val notifications get() = shadowOf(host.app.getSystemService(NotificationManager::class.java))

    /**
     * Pausing alone is what posts the notification; settle runs the pending work before the list
     * is read.
     */
    private fun leave(): List<Notification> {
        host.controller.pause()
        host.settle()
        return notifications.allNotifications
    }

    private fun comeBack() {
        host.controller.resume()
        host.settle()
    }

    /** Job 10: leaving the app while connected posts the notification; returning clears it. */
    @Test
    fun connectionNotification() {
        screen.connect(bolt)
        val notification = leave().single()
        assertEquals("BoltOnNotifications", notification.channelId)
        assertEquals("Connected to bike computer", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.extras.getString(Notification.EXTRA_TEXT)!!.startsWith("BoltOn is still connected"))
        assertEquals(R.drawable.notification_icon, notification.smallIcon.resId)
        assertEquals("Exit", notification.actions.single().title)
        comeBack()
        assertTrue(notifications.allNotifications.isEmpty())

        // Each leave posts again, so the content tap and the Exit action are each tried on a fresh
        // notification.
        leave().single().contentIntent.send()
        assertEquals(BoltOnActivity::class.java.name, shadowOf(host.app).nextStartedActivity.component!!.className)
        leave().single().actions.single().actionIntent.send()
        host.settle()
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun nothingPostedWhenDisconnectedOrNotificationsOff() {
        host.launch()
        assertTrue(leave().isEmpty())
        comeBack()

        screen.connect(bolt)
        // With notifications off, the manager shows nothing even while connected.
        notifications.setNotificationsEnabled(false)
        assertTrue(leave().isEmpty())
    }

    @Test
    fun disconnectOfThisDeviceOrBluetoothOffClearsTheNotification() {
        screen.connect(bolt)
        leave()
        // A disconnect of some other device leaves the notification in place, so the app checks
        // the address.
        val other = host.adapter.getRemoteDevice("00:11:22:33:44:55")
        host.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, other))
        host.settle()
        assertEquals(1, notifications.allNotifications.size)
        val device = host.adapter.getRemoteDevice(bolt.address)
        host.app.sendBroadcast(Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
        host.settle()
        assertTrue(notifications.allNotifications.isEmpty())

        // Resume and pause again to post a new notification for the adapter case.
        comeBack()
        leave()
        // TURNING_OFF keeps it; STATE_OFF below clears it.
        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF))
        host.settle()
        assertEquals(1, notifications.allNotifications.size)
        host.app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        host.settle()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun deniedBluetoothPermissionsOfferExitAndAppSettings() {
        // With BLUETOOTH_CONNECT refused, launch never asks to enable Bluetooth and shows a dialog
        // instead.
        host.refused.add(Manifest.permission.BLUETOOTH_CONNECT)
        host.launch()
        assertEquals("click to connect", screen.title)
        assertTrue(host.requests.none { it.action == BluetoothAdapter.ACTION_REQUEST_ENABLE })
        // The negative button opens the app's details page in the system settings and leaves the
        // app open.
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_NEGATIVE))
        val settings = shadowOf(host.app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.dortezo.bolton", settings.dataString)
        assertFalse(screen.activity.isFinishing)

        // Tapping the title asks again through the same dialog, whose positive button exits.
        screen.tap(screen.activity.findViewById(R.id.toolbar))
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertTrue(screen.activity.isFinishing)
    }

    @Test
    fun refusedBluetoothEnableLeavesClickToConnect() {
        host.device = bolt.apply { attach(host.app) }
        // A device is present, but with the enable request refused no chooser is shown.
        host.acceptBluetoothEnable = false
        host.launch()
        assertEquals("click to connect", screen.title)
        assertTrue(host.requests.none { it.action == AndroidHost.CHOOSER })
    }

    @Test
    fun notificationRationaleComesBeforeTheRequest() {
        shadowOf(host.app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true)
        host.refused.add(Manifest.permission.POST_NOTIFICATIONS)
        screen.connect(bolt)
        // orEmpty covers requests that carry no permission names, such as the enable and chooser
        // intents.
        val asks = { host.requests.count { Manifest.permission.POST_NOTIFICATIONS in it.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES).orEmpty() } }
        // With the rationale flag set, the app shows its own dialog first and makes no request
        // until OK.
        assertEquals(0, asks())
        assertEquals("Allow notifications", screen.dialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        screen.tap(screen.dialog().getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(1, asks())

        bolt.dropLink()
        host.waitUntil("disconnected") { screen.title == "click to connect" }
        screen.tap(screen.activity.findViewById(R.id.toolbar))
        // Reconnecting from the title shows the rationale again, the second dialog of the test.
        host.waitUntil("the rationale again") { ShadowDialog.getShownDialogs().size == 2 }
        screen.dialog().cancel()
        host.settle()
        // Cancelling the rationale still leads to the request, bringing the count to 2.
        assertEquals(2, asks())
    }
}
