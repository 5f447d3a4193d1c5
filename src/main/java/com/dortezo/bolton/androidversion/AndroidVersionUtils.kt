package com.dortezo.bolton.androidversion

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle

import androidx.activity.result.ActivityResultLauncher

/** An interface containing utility methods, the implementations of which differ across
 * API versions.
 */
abstract class AndroidVersionUtils {

    /** Retrieves the BLE device carried by an association result.
     *
     * @param intent the [Intent] returned from [CompanionDeviceManager.associate].
     */
    abstract fun getBLEDeviceFromIntent(intent: Intent?): ScanResult?

    /** Obtains a Serializable from a Bundle.
     *
     * From API 33 (Tiramisu) onwards, the clazz argument is used for the lookup.
     *
     * @param bundle The Bundle to extract from
     * @param key The key associated with the Serializable in the Bundle
     * @param clazz The class of the serializable
     *
     * @return The serializable instance, or null if [bundle] is null
     */
    abstract fun <T : java.io.Serializable> getSerializable(
        bundle: Bundle?, key: String, clazz: Class<T>): T?

    /** Writes directly to a Bluetooth characteristic.
     *
     * @param bluetoothGatt The [BluetoothGatt] entry via which the characteristic to which the
     *                      write is to be made is accessed.
     * @param characteristic The [BluetoothGattCharacteristic] to which the value is to be
     *                       written.
     * @param value The value to be written to [characteristic].
     * @param writeType [BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT],
     *                  [BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE],
     *                  [BluetoothGattCharacteristic.WRITE_TYPE_SIGNED]
     *
     * @return `true` if the write was successfully initiated, `false` otherwise (including when
     *         a security exception was thrown as a result of missing permissions); below API 33,
     *         `null` if [bluetoothGatt] is null.
     */
    abstract fun writeCharacteristic(
        bluetoothGatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic,
        value: ByteArray, writeType: Int): Boolean?

    /** Writes directly to a Bluetooth descriptor.
     *
     * @param bluetoothGatt The [BluetoothGatt] entry via which the descriptor to which the write
     *                      is to be made is accessed.
     * @param descriptor The [BluetoothGattDescriptor] to which the value is to be written, in the
     *                   process setting its internal value.
     * @param value The value to be written to [descriptor].
     *
     * @return `true` if the write was successfully initiated, `false` otherwise.
     */
    abstract fun writeDescriptor(
        bluetoothGatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, value: ByteArray): Boolean

    /** Disassociates all associated devices from the [CompanionDeviceManager] supplied.
     *
     * @param deviceManager The CompanionDeviceManager instance from which the associated devices
     * are to be retrieved.
     */
    abstract fun disassociateAllDevices(deviceManager: CompanionDeviceManager)

    /** Checks whether the requestPermissions results includes the basic Bluetooth permissions.
     * Below SnowCone (31), this always returns true.
     * From SnowCone (31) onwards, the BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions are needed.
     *
     * @param granted The Map of permissions -> completion as specified by the ActivityResultContracts.RequestMultiplePermissions() results
     */
    abstract fun hasBluetooth(granted: Map<String, Boolean>): Boolean

    /** @return true if Bluetooth permissions still need to be requested,
     * false if they are already granted (or unnecessary).
     */
    abstract fun needsBluetoothPermissionRequest(context: Context): Boolean

    /** Launches a request for the requisite Bluetooth permissions.
     *
     * @param launcher The launcher created by registerForActivityResult() to handle the returned
     * information.
     */
    abstract fun requestBluetooth(launcher: ActivityResultLauncher<Array<String>>)

    /** @return true if notification posts to the system tray are permitted, false otherwise;
     * below SDK 33 (Tiramisu) this always returns true.
     */
    abstract fun hasPostNotificationsPermission(context: Context): Boolean

    /** Initiates a request for post notifications use permission.
     *
     * @param launcher The ActivityResultLauncher to which the results are to be delivered.
     */
    abstract fun requestPostNotifications(launcher: ActivityResultLauncher<String>)

    /** @return Whether a rationale for requesting the post notifications permission should
     * be given to the user before the request is placed.
     *
     * @param activity The Activity serving as a Context for the request.
     */
    abstract fun shouldShowRequestNotificationPermissionRationale(activity: Activity): Boolean
}

/**
 * Chosen once on first access, since the SDK level cannot change while the process runs. Each
 * subclass extends the next older one and overrides only what differs, so a level with no override
 * inherits the older behaviour. For example, SnowConeUtils uses the OreoUtils characteristic and
 * descriptor writes.
 */
val versionUtils : AndroidVersionUtils by lazy {
    // Checks run from newest to oldest, and the first match wins. Putting an older check above a
    // newer one would hide the newer subclass on devices that qualify for both. For example, an
    // API 34 device would also satisfy the TIRAMISU check.
    when {
        // API 34 and up: the association result is read from the AssociationInfo extra rather than
        // from a ScanResult extra.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> UpsideDownCakeUtils()
        // API 33: typed Bundle lookup, GATT writes that pass the value and report a status code,
        // disassociation by association id, and the runtime notification permission.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> TiramisuUtils()
        // API 31 and 32: the runtime BLUETOOTH_SCAN and BLUETOOTH_CONNECT permissions are needed.
        // Anything older falls through to OreoUtils, which needs no runtime permissions.
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S -> SnowConeUtils()
        else -> OreoUtils()
    }
}
