/*
 * From API 34 the association result carries an AssociationInfo rather than a ScanResult; the BLE
 * scan result of its associated device is returned, and null comes back if any step is missing.
 */
package com.dortezo.bolton.androidversion

import android.bluetooth.le.ScanResult
import android.companion.AssociationInfo
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.os.Build

import androidx.annotation.RequiresApi

@RequiresApi(Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
open class UpsideDownCakeUtils : TiramisuUtils() {

    override fun getBLEDeviceFromIntent(intent: Intent?): ScanResult? =
        intent?.getParcelableExtra(
            CompanionDeviceManager.EXTRA_ASSOCIATION, AssociationInfo::class.java)?.
            associatedDevice?.bleDevice
}
