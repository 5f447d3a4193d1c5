/*
 * Baseline versions of the version-specific helpers, used below API 31 and inherited by the newer
 * variants, which override only what changed. Bluetooth writes use the pre-API-33 calls: the value
 * is first stored on the characteristic or descriptor, then the gatt is asked to write it, with a
 * SecurityException turned into false. Permission checks report everything as granted, and the
 * request methods do nothing.
 */
package com.dortezo.bolton.androidversion

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.IntentCompat

/**
 * The deprecated value setters and one-argument write calls are the only forms available at these
 * API levels, hence the suppression.
 */
@Suppress("DEPRECATION")
open class OreoUtils : AndroidVersionUtils() {

    override fun getBLEDeviceFromIntent(intent: Intent?): ScanResult? {
        return intent?.let {
            IntentCompat.getParcelableExtra(intent,
                CompanionDeviceManager.EXTRA_DEVICE, ScanResult::class.java)
        }
    }

    override fun <T : java.io.Serializable> getSerializable(bundle: Bundle?, key: String, clazz: Class<T>): T? {
        // The clazz argument is not used below API 33; the untyped lookup result is cast to T, and
        // a null bundle or a missing key yields null.
        return bundle?.getSerializable(key) as T?
    }

    override fun writeCharacteristic(
        bluetoothGatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ): Boolean? {
        // The value must be stored on the characteristic first, since the one-argument gatt write
        // sends whatever value the characteristic currently holds.
        characteristic.value = value // Won't need this at API 33; also value is deprecated at 33.
        // With no gatt the result is null, which callers can tell apart from false for a write
        // that was refused or failed to start.
        return bluetoothGatt?.let {
            try {
                it.writeCharacteristic(characteristic)
            } catch (ex: SecurityException) {
                false
            }
        }
    }

    override fun writeDescriptor(
        bluetoothGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ) = try {
        descriptor.value = value
        bluetoothGatt.writeDescriptor(descriptor)
    } catch (ex: SecurityException) {
        false
    }

    override fun disassociateAllDevices(deviceManager: CompanionDeviceManager) {
        // Below API 33 the associations are listed as device address strings, and each one is
        // passed straight back to disassociate.
        for (addr in deviceManager.associations) {
            deviceManager.disassociate(addr)
        }
    }

    override fun hasBluetooth(granted: Map<String, Boolean>): Boolean {
        return true // No runtime Bluetooth permissions to check below SDK 31.
    }

    override fun needsBluetoothPermissionRequest(context: Context): Boolean {
        return false
    }

    override fun requestBluetooth(launcher: ActivityResultLauncher<Array<String>>) {
        // No op: nothing to request below SDK 31.
    }

    override fun hasPostNotificationsPermission(context: Context): Boolean {
        return true // Not a permission below SDK 33.
    }

    override fun requestPostNotifications(launcher: ActivityResultLauncher<String>) {
        // No op as above.
    }

    override fun shouldShowRequestNotificationPermissionRationale(activity: Activity): Boolean {
        return false
    }
}
