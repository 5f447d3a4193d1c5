/*
 * Adds the runtime Bluetooth permissions introduced at API 31 on top of the baseline helpers:
 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT are requested together, and if either one is not granted, a
 * request is still needed.
 */
package com.dortezo.bolton.androidversion

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.activity.result.ActivityResultLauncher
import androidx.core.content.ContextCompat

@Suppress("DEPRECATION")
open class SnowConeUtils : OreoUtils() {

    override fun needsBluetoothPermissionRequest(context: Context): Boolean {
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_SCAN) !=
            PackageManager.PERMISSION_GRANTED) ||
            (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) !=
                PackageManager.PERMISSION_GRANTED)
    }

    override fun requestBluetooth(launcher: ActivityResultLauncher<Array<String>>) {
        launcher.launch(
            arrayOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        )
    }

    override fun hasBluetooth(granted: Map<String, Boolean>): Boolean {
        // A permission missing from the result map counts as denied, so a map holding only
        // BLUETOOTH_SCAN=true gives false.
        val bluetoothScan = granted[Manifest.permission.BLUETOOTH_SCAN] ?: false
        val bluetoothConnect = granted[Manifest.permission.BLUETOOTH_CONNECT] ?: false
        return bluetoothScan && bluetoothConnect
    }
}
