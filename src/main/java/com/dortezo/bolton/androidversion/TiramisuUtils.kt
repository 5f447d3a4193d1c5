/*
 * Switches to the API 33 forms of the helpers: a typed Bundle lookup, Bluetooth writes that take
 * the value directly and report a status code, the POST_NOTIFICATIONS permission, and removal of
 * associations by id. Everything else is inherited from the API 31 helpers.
 */
package com.dortezo.bolton.androidversion

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothStatusCodes
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.pm.PackageManager
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

@Suppress("DEPRECATION")
open class TiramisuUtils : SnowConeUtils() {

    override fun <T : java.io.Serializable> getSerializable(bundle: Bundle?, key: String, clazz: Class<T>): T? {
        return bundle?.getSerializable(key, clazz)
    }

    override fun writeCharacteristic(
        bluetoothGatt: BluetoothGatt?,
        characteristic: BluetoothGattCharacteristic,
        value: ByteArray,
        writeType: Int,
    ) = try {
        (bluetoothGatt?.writeCharacteristic(characteristic, value, writeType) ==
            BluetoothStatusCodes.SUCCESS)
    } catch (ex: SecurityException) {
        false
    }

    override fun writeDescriptor(
        bluetoothGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ) = try {
        // The value travels with the call instead of being stored on the descriptor first.
        bluetoothGatt.writeDescriptor(descriptor, value) == BluetoothStatusCodes.SUCCESS
    } catch (ex: SecurityException) {
        false
    }

    /**
     * Unlike below API 33, posting notifications needs a runtime grant, so this reports the actual
     * permission state.
     */
    override fun hasPostNotificationsPermission(context: Context): Boolean {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
            PackageManager.PERMISSION_GRANTED
    }

    override fun requestPostNotifications(launcher: ActivityResultLauncher<String>) {
        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun shouldShowRequestNotificationPermissionRationale(activity: Activity): Boolean {
        return ActivityCompat.shouldShowRequestPermissionRationale(
            activity, Manifest.permission.POST_NOTIFICATIONS)
    }

    override fun disassociateAllDevices(deviceManager: CompanionDeviceManager) {
        // myAssociations yields AssociationInfo objects, which are disassociated by their numeric
        // id rather than by address.
        for (association in deviceManager.myAssociations) {
            deviceManager.disassociate(association.id)
        }
    }
}
