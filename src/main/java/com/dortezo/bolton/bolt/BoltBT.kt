/*
 * Wraps one Bluetooth LE GATT connection behind suspending calls. connect turns the platform's
 * connection and service-discovery callbacks into one Boolean result, fills a
 * UUID-to-characteristic map, enables notifications requested earlier and starts a keep-alive
 * loop. Writes from sendMessage and from notification activation run under a mutex, and each waits
 * for a token that the write callbacks put on a channel, so only one GATT write is awaited at a
 * time. Incoming notifications go to the distributor, and close releases the client, cancels the
 * coroutines and runs the disconnect callback.
 */
package com.dortezo.bolton.bolt

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.dortezo.bolton.androidversion.versionUtils

import java.io.Closeable
import java.util.UUID

import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BoltBT: Closeable, CoroutineScope {

    /**
     * Parent of every coroutine launched here; close cancels it, which ends the keep-alive loop.
     */
    private val job = Job()
    /**
     * Held around connect, sendMessage and notification activation so their GATT writes and the
     * matching awaitResponse calls do not interleave.
     */
    private val mutex = Mutex()

    override fun close() {
        // Cancelling the job also stops the keep-alive loop. The disconnect callback runs at most
        // once per connect because it is cleared afterwards. The GATT client is released too.
        job.cancel()
        try {
            peripheral?.disconnect()
            peripheral?.close()
        } catch (e: SecurityException) {
            // security exception was triggered, which likely means there are no permissions
        }
        // isOpen reads this field, so clearing it makes later sendMessage calls throw and the
        // keep-alive loop exit.
        peripheral = null

        disconnectCallback?.run()
        disconnectCallback = null
    }

    override val coroutineContext: CoroutineContext
        get() = Dispatchers.IO + job

    /**
     * Set only after services were discovered successfully, so a non-null value means a connection
     * whose characteristics can be looked up.
     */
    internal var peripheral: BluetoothGatt? = null

    fun isOpen(): Boolean {
        return peripheral != null
    }

    private var nextMessageId: Int = 0
    private val MAX_MESSAGE_ID = 255
    /**
     * Each read advances the counter and wraps after MAX_MESSAGE_ID: starting from 0, reads return
     * 1, 2, ..., 255, then 0 and 1 again.
     */
    val nextMessageID: Int
        get() {
            nextMessageId = (nextMessageId + 1) % (MAX_MESSAGE_ID + 1)
            return nextMessageId
        }

    internal val distributor = BoltBTNotificationDistributer()

    private var disconnectCallback: Runnable? = null

    suspend fun connect(device: BluetoothDevice, context: Context, disconnectCallback: Runnable?): Boolean {
        // Stored before the lock is taken; close runs it once and clears it.
        this.disconnectCallback = disconnectCallback

        mutex.withLock {
            // Suspends until the callbacks below resume it; the resumed flag keeps later callbacks
            // from resuming a second time.
            val result = suspendCoroutine { cont ->
                var resumed = false
                val gattCallback = object : BluetoothGattCallback() {
                    override fun onConnectionStateChange(
                        gatt: BluetoothGatt,
                        status: Int,
                        newState: Int
                    ) {
                        // Before the result is delivered, a connected state moves on to service
                        // discovery and any other state ends the attempt with false.
                        if (!resumed) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                try {
                                    gatt.discoverServices()
                                } catch (e: SecurityException) {
                                    // security exception was triggered, which likely means there are
                                    // no permissions.
                                    resumed = true
                                    cont.resume(false)
                                }
                            } else {
                                resumed = true
                                // A failed attempt still holds a GATT client.
                                gatt.close()
                                cont.resume(false)
                            }
                        } else {
                            // After the result, a disconnect reported by the device tears
                            // everything down through close, which also runs the disconnect
                            // callback.
                            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                                close()
                            }
                        }
                    }

                    override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
                        if (!resumed) {
                            resumed = true

                            if (status == BluetoothGatt.GATT_SUCCESS) {
                                // Only here does the client become the peripheral, so isOpen turns
                                // true exactly when connect will return true.
                                peripheral = gatt
                                cont.resume(true)
                            } else {
                                gatt.close()
                                cont.resume(false)
                            }
                        }
                    }

                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        value: ByteArray
                    ) {
                        distributor.handleNotification(characteristic.uuid, value)
                    }

                    // Older platform versions call this overload, so the value is read from the
                    // characteristic instead of being passed in.
                    @Deprecated(message = "Only called by API < 33")
                    override fun onCharacteristicChanged(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic
                    ) {
                        distributor.handleNotification(characteristic.uuid, characteristic.value)
                    }

                    // Status is not checked: every write completion, successful or not, releases
                    // one waiter in awaitResponse.
                    override fun onCharacteristicWrite(
                        gatt: BluetoothGatt,
                        characteristic: BluetoothGattCharacteristic,
                        status: Int
                    ) {
                        postResponse()
                    }

                    override fun onDescriptorWrite(
                        gatt: BluetoothGatt,
                        descriptor: BluetoothGattDescriptor,
                        status: Int
                    ) {
                        postResponse()
                    }
                }

                try {
                    // autoConnect is false, so this is a direct connection attempt; all results
                    // arrive on gattCallback.
                    device.connectGatt(context, false, gattCallback)
                } catch (e: SecurityException) {
                    // security exception was triggered, which likely means there are no permissions.
                    // BLE services are inaccessible, so return false
                    cont.resume(false)
                }
            }

            // Characteristics must be mapped before pending activations run, since activateUUID
            // skips UUIDs missing from the map.
            if (result) {
                try {
                    initialiseCharacteristics()
                    clearPendingActivations()
                } catch (e: SecurityException) {
                    // no permissions, notifications can't be enabled
                }
            }
            // Launched whatever the result; when no connection opened, isOpen is false and the
            // loop ends on its first check.
            launch { keepAliveLoop() }

            return result
        }
    }

    /**
     * Throws BoltBTException when not connected or the UUID was not discovered; those checks sit
     * outside the try, so they reach the caller. Otherwise returns whether the write was started,
     * after waiting for its completion callback; any other exception gives false.
     */
    suspend fun sendMessage(uuid: UUID, msg: ByteArray): Boolean {
        mutex.withLock {
            if (!isOpen()) {
                throw BoltBTException("Can't send to unconnected device")
            }

            if (!characteristics.containsKey(uuid)) {
                throw BoltBTException("Unknown characteristic UUID ${uuid}")
            }

            val succ = try {
                val characteristic = characteristics[uuid]
                val written = if (characteristic != null) {
                    // A null result from versionUtils counts as not written, and then no response
                    // is awaited.
                    versionUtils.writeCharacteristic(peripheral, characteristic, msg, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT)
                        ?: false
                } else {
                    false
                }

                if (written) {
                    awaitResponse()
                }
                written
            } catch (e:Exception) {
                // security exception, or another was thrown, can't send.
                false
            }

            return succ
        }
    }

    /**
     * UUIDs asked for while no connection was open; connect activates them once services are
     * known.
     */
    private val pendingActivations = HashSet<UUID>()
    private val activatedUUIDs = HashSet<UUID>()

    /**
     * Enables notifications on the device first, under the lock, and only then adds the listener
     * to the distributor.
     */
    suspend fun registerListener(listener: BoltBytesListener) {
        mutex.withLock {
            activateUUID(listener.uuid)
        }
        distributor.registerListener(listener)
    }

    fun unregisterListener(listener: BoltBytesListener) {
        distributor.unregisterListener(listener)
    }

    private val characteristics = HashMap<UUID, BluetoothGattCharacteristic>()
    
    private fun initialiseCharacteristics() {
        val gatt = peripheral
        if (gatt != null) {
            for (service in gatt.services) {
                for (characteristic in service.characteristics) {
                    characteristics[characteristic.uuid] = characteristic
                }
            }
        }
    }

    /**
     * Runs inside connect's lock, after initialiseCharacteristics.
     */
    private suspend fun clearPendingActivations() {
        if (!isOpen()) {
            return
        }

        for (uuid in pendingActivations) {
            activateUUID(uuid)
        }
        pendingActivations.clear()
    }

    /**
     * Callers hold the mutex. Checks run in order: unknown characteristic, already active, no
     * connection (queued for later), then enable. The UUID counts as activated only after the
     * descriptor write was started and its completion callback arrived.
     */
    private suspend fun activateUUID(uuid: UUID) {

        // don't activate if it doesn't exist
        if (!characteristics.containsKey(uuid)) {
            return
        }

        // don't activate if already activated
        if (activatedUUIDs.contains(uuid)) {
            return
        }

        if (!isOpen()) {
            pendingActivations.add(uuid)
            return
        }

        val peripheral = this.peripheral ?: return
        val characteristic = characteristics[uuid] ?: return

        peripheral.setCharacteristicNotification(characteristic, true)
        // Enabling notification locally is not enough; the client configuration descriptor must
        // also be written before the device sends notifications.
        val notify = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG)
        if (notify != null) {
            val enabled = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
            if (versionUtils.writeDescriptor(peripheral, notify, enabled)) {
                awaitResponse()
                activatedUUIDs.add(uuid)
            }
        }
    }

    /**
     * Capacity is effectively unbounded, so trySend from a GATT callback is not refused for lack
     * of room and never blocks the callback thread. Tokens carry no data; one is consumed per
     * awaited write.
     */
    private val writeResponses = Channel<Boolean>(capacity = Int.MAX_VALUE)
    private suspend fun awaitResponse() {
        writeResponses.receive()
    }

    internal fun postResponse() {
        writeResponses.trySend(true)
    }

    private val KEEP_ALIVE_TIME: Long = 10_000
    /**
     * Sends the keep-alive message every 10 seconds while connected. A failed send calls close,
     * which clears the peripheral so the next check breaks the loop; close also cancels the job
     * that runs this coroutine.
     */
    internal suspend fun keepAliveLoop() {
        while (true) {
            if (!isOpen()) {
                break
            }

            val ok = sendMessage(KEEP_ALIVE_UUID, KEEP_ALIVE_MSG)
            if (!ok) {
                close()
            } else {
                delay(KEEP_ALIVE_TIME)
            }
        }
    }

    class BoltBTException(msg: String) : Exception(msg)
}
