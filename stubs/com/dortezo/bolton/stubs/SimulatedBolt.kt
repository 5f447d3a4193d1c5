/*
 * Acts as a Bluetooth LE bike computer behind Robolectric's GATT shadows. Its interceptor catches
 * connectGatt, gives the shadow the device's service with three write-and-notify characteristics,
 * and puts a Radio callback in front of the app's own, so every write passes through onWrite.
 * Writes are logged, and long messages are rebuilt per characteristic and message id. Finished
 * requests are then handled against an in-memory TreeMap file tree. Replies go out as
 * notifications, which reach the app only on characteristics it has subscribed to. The requests
 * handled are listing, download, delete, upload, route start and plan load; any other command is
 * only logged.
 */
package com.dortezo.bolton.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.dortezo.bolton.bolt.BOLT_ALLOWED_MSG_BYTES
import com.dortezo.bolton.bolt.BOLT_SERVICE_UUID
import com.dortezo.bolton.bolt.CLIENT_CHARACTERISTIC_CONFIG
import com.dortezo.bolton.bolt.CMD_FILE_BODY
import com.dortezo.bolton.bolt.CMD_FILE_DONE
import com.dortezo.bolton.bolt.CMD_FILE_END
import com.dortezo.bolton.bolt.CMD_FILE_INFO
import com.dortezo.bolton.bolt.CMD_FILE_LIST_BODY
import com.dortezo.bolton.bolt.CMD_FILE_LIST_END
import com.dortezo.bolton.bolt.CMD_FILE_LIST_RES_BODY
import com.dortezo.bolton.bolt.CMD_FILE_LIST_RES_END
import com.dortezo.bolton.bolt.CMD_FILE_NAME_BODY
import com.dortezo.bolton.bolt.CMD_FILE_NAME_END
import com.dortezo.bolton.bolt.CMD_FILE_RESPONSE
import com.dortezo.bolton.bolt.CMD_LOAD_PLAN_BODY
import com.dortezo.bolton.bolt.CMD_LOAD_PLAN_END
import com.dortezo.bolton.bolt.CMD_LOAD_PLAN_RES
import com.dortezo.bolton.bolt.CMD_START_ROUTE_BODY
import com.dortezo.bolton.bolt.CMD_START_ROUTE_END
import com.dortezo.bolton.bolt.CMD_START_ROUTE_RES
import com.dortezo.bolton.bolt.CONFIG_UUID
import com.dortezo.bolton.bolt.FILE_ACTION_DEL
import com.dortezo.bolton.bolt.FILE_ACTION_GET
import com.dortezo.bolton.bolt.FILE_CHUNK_SIZE
import com.dortezo.bolton.bolt.FILE_UUID
import com.dortezo.bolton.bolt.KEEP_ALIVE_UUID
import com.dortezo.bolton.bolt.PLAN_FILE_EXT
import com.dortezo.bolton.bolt.PLAYABLE_PLANS_DIR_CODE
import com.dortezo.bolton.bolt.PLAYABLE_ROUTES_DIR_CODE
import com.dortezo.bolton.bolt.byteArrayOfInts
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.TreeMap
import java.util.UUID
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import org.robolectric.Shadows.shadowOf

/**
 * Stand-in for the bike computer, which is a device and is not rebuilt here. It plugs into
 * Robolectric's Bluetooth shadows as a Bluetooth LE peripheral: it advertises the bike computer's
 * service, reassembles what the app writes and answers each request from an in-memory file tree,
 * in the layout that the app's commands read. Written from the app's own callers (the BCmd*
 * classes, BoltBT, BoltBytesCollector, sendLongMessage and BoltConstants.kt).
 */
class SimulatedBolt(val name: String = "BOLT 5E1A", val address: String = "C4:7F:51:0A:2B:3C") {

    class Node(val isDirectory: Boolean, val bytes: ByteArray, val timestamp: Int)

    /** Full path to node; directory paths end in "/". */
    private val tree = TreeMap<String, Node>()
    /** Full paths of the routes started and the plans loaded, in order. */
    val startedRoutes = mutableListOf<String>()
    val loadedPlans = mutableListOf<String>()
    /** Every packet the app wrote, with its characteristic, in order. */
    val received: List<Pair<UUID, ByteArray>> get() = synchronized(this) { log.toList() }
    private val log = mutableListOf<Pair<UUID, ByteArray>>()
    val keepAlives: Int get() = received.count { it.first == KEEP_ALIVE_UUID }
    /** While busy, the device takes in nothing, as a slow device keeps a write waiting. */
    @Volatile var busy = false
    /** Out of range, a connection attempt waits until [comeIntoRange]. */
    var inRange = true

    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val subscribed = HashSet<UUID>()
    private val incoming = HashMap<Pair<UUID, Int>, ByteArrayOutputStream>()
    private val uploads = HashMap<Int, Pair<String, ByteArrayOutputStream>>()
    /** A real Bluetooth stack reports a dropped link later, on its own thread. */
    private val stackThread = Executors.newSingleThreadExecutor()

    @Synchronized
    fun addFile(path: String, bytes: ByteArray, timestamp: Int = 1_700_000_000) {
        addDirectory(path.substringBeforeLast('/') + "/", timestamp)
        tree[path] = Node(false, bytes, timestamp)
    }

    @Synchronized
    fun addDirectory(path: String, timestamp: Int = 1_700_000_000) {
        var end = path.indexOf('/', 1)
        while (end >= 0) {
            tree.getOrPut(path.substring(0, end + 1)) { Node(true, ByteArray(0), timestamp) }
            end = path.indexOf('/', end + 1)
        }
    }

    @Synchronized
    fun remove(path: String) {
        tree.keys.removeIf { it == path || (path.endsWith("/") && it.startsWith(path)) }
    }

    @Synchronized
    fun file(path: String): ByteArray? = tree[path]?.takeUnless { it.isDirectory }?.bytes

    /** Entries directly inside the directory [dir], by name (directories without their "/"). */
    @Synchronized
    fun list(dir: String): Map<String, Node> = tree.tailMap(dir, false)
        .filterKeys { it.startsWith(dir) && !it.substring(dir.length).trimEnd('/').contains('/') }
        .mapKeys { it.key.substring(dir.length).trimEnd('/') }

    /** Makes the device reachable through the adapter: named, and answering connectGatt. */
    fun attach(context: Context): BluetoothDevice {
        val adapter = context.getSystemService(BluetoothManager::class.java).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setGattConnectionInterceptor { connected(it) }
        return device
    }

    val isConnected: Boolean get() = gatt?.let { shadowOf(it).isConnected } == true
    /** Whether the app released its GATT client. */
    val isClosed: Boolean get() = gatt?.let { shadowOf(it).isClosed } == true

    fun comeIntoRange() {
        inRange = true
        gatt?.let { if (!shadowOf(it).isConnected) shadowOf(it).notifyConnection(address) }
    }

    /** The link drops, as when the device goes out of range. */
    fun dropLink() {
        gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    private fun connected(gatt: BluetoothGatt) {
        val service = BluetoothGattService(BOLT_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        for (uuid in listOf(CONFIG_UUID, FILE_UUID, KEEP_ALIVE_UUID)) {
            val characteristic = BluetoothGattCharacteristic(uuid,
                BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            characteristic.addDescriptor(
                BluetoothGattDescriptor(CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(characteristic)
            shadowOf(gatt).allowCharacteristicNotification(characteristic)
        }
        shadowOf(gatt).addDiscoverableService(service)
        synchronized(this) {
            this.gatt = gatt
            app = shadowOf(gatt).gattCallback
            subscribed.clear()
        }
        shadowOf(gatt).setGattCallback(Radio())
        if (inRange) shadowOf(gatt).notifyConnection(address)
    }

    /** Sits between the shadow and the app's callback, to see every write the app makes. */
    private inner class Radio : BluetoothGattCallback() {
        /**
         * Android delivers GATT callbacks on a binder thread. This path hands only the disconnect
         * to another thread. A connect reaches the app's callback at once, on the thread that
         * called the shadow.
         */
        override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
            val app = app ?: return
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                stackThread.execute { app.onConnectionStateChange(gatt, status, newState) }
            } else {
                app.onConnectionStateChange(gatt, status, newState)
            }
        }

        override fun onServicesDiscovered(gatt: BluetoothGatt, status: Int) {
            app?.onServicesDiscovered(gatt, status)
        }

        override fun onDescriptorWrite(gatt: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) {
            @Suppress("DEPRECATION")
            if (descriptor.value.contentEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                synchronized(this@SimulatedBolt) { subscribed.add(descriptor.characteristic.uuid) }
            }
            app?.onDescriptorWrite(gatt, descriptor, status)
        }

        override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            @Suppress("DEPRECATION")
            val packet = characteristic.value.copyOf()
            while (busy) Thread.sleep(5)
            app?.onCharacteristicWrite(gatt, characteristic, status)
            onWrite(characteristic.uuid, packet)
        }
    }

    @Synchronized
    private fun onWrite(uuid: UUID, packet: ByteArray) {
        log.add(uuid to packet)
        val cmd = packet[0].toInt()
        if (uuid == FILE_UUID && cmd == CMD_FILE_DONE && packet.size == 3) {
            finishUpload(packet[2].toInt() and 0xff)
            return
        }
        // Only long messages (a 3-byte header: command, message id, packet number) are requests;
        // the listing acknowledgement, the multi-chunk notice and the keep-alive need no answer.
        if (uuid == KEEP_ALIVE_UUID || packet.size < 3 || (cmd !in BODY_CMDS && cmd !in END_CMDS)) return
        val id = packet[1].toInt() and 0xff
        val body = incoming.getOrPut(uuid to id) { ByteArrayOutputStream() }
        body.write(packet, 3, packet.size - 3)
        if (cmd in END_CMDS) {
            incoming.remove(uuid to id)
            request(cmd, id, body.toByteArray())
        }
    }

    private fun request(endCmd: Int, id: Int, body: ByteArray) {
        when (endCmd) {
            CMD_FILE_LIST_END -> sendListing(id, cString(body, 3))
            CMD_FILE_NAME_END -> {
                val path = cString(body, 2)
                when (body[1].toInt()) {
                    FILE_ACTION_GET -> sendFile(id, path)
                    FILE_ACTION_DEL -> {
                        val existed = file(path) != null
                        if (existed) tree.remove(path)
                        notify(FILE_UUID, byteArrayOfInts(CMD_FILE_INFO, id, if (existed) 0 else 1))
                    }
                    else -> uploads[id] = path to ByteArrayOutputStream()
                }
            }
            CMD_FILE_END -> {
                val upload = uploads[id]
                upload?.second?.write(GZIPInputStream(ByteArrayInputStream(body, 4, body.size - 4)).readBytes())
                notify(FILE_UUID, byteArrayOfInts(CMD_FILE_RESPONSE, id, if (upload != null) 0 else 1))
            }
            CMD_START_ROUTE_END -> {
                val code = ByteBuffer.wrap(body, 3, 2).order(ByteOrder.LITTLE_ENDIAN).short
                val dir = PLAYABLE_ROUTES_DIR_CODE.entries.firstOrNull { it.value == code }?.key
                val path = dir + cString(body, 5)
                val found = dir != null && file(path) != null
                if (found) startedRoutes.add(path)
                notify(CONFIG_UUID, byteArrayOfInts(CMD_START_ROUTE_RES, id, if (found) 0 else 1))
            }
            CMD_LOAD_PLAN_END -> {
                val dir = PLAYABLE_PLANS_DIR_CODE.entries.firstOrNull { it.value == body[1] }?.key
                val path = dir + cString(body, 2) + PLAN_FILE_EXT
                val found = dir != null && file(path) != null
                if (found) loadedPlans.add(path)
                notify(CONFIG_UUID, byteArrayOfInts(CMD_LOAD_PLAN_RES, id, if (found) 0 else 1))
            }
        }
    }

    private fun sendListing(id: Int, dir: String) {
        val known = tree[dir]?.isDirectory == true
        val entries = if (known) list(dir) else emptyMap()
        val out = ByteArrayOutputStream()
        out.write(byteArrayOfInts(0, 3, 0))
        // A directory that does not exist is answered under no name, which the app refuses.
        out.write(((if (known) dir else "") + "\u0000").toByteArray())
        out.write(littleEndian(2, entries.size))
        for ((name, node) in entries) {
            out.write(if (node.isDirectory) 0 else 1)
            out.write((name + "\u0000").toByteArray())
            out.write(littleEndian(4, node.timestamp))
            out.write(littleEndian(4, if (node.isDirectory) list("$dir$name/").size else node.bytes.size))
        }
        sendCollected(CMD_FILE_LIST_RES_BODY, CMD_FILE_LIST_RES_END, id, out.toByteArray())
    }

    private fun sendFile(id: Int, path: String) {
        val content = file(path)
        if (content == null || content.isEmpty()) {
            notify(FILE_UUID, byteArrayOfInts(CMD_FILE_DONE, 0, id, 1))
            return
        }
        notify(FILE_UUID, byteArrayOfInts(CMD_FILE_INFO, id, 0, 0, 0, 0, 0) + littleEndian(4, content.size))
        for (offset in content.indices step FILE_CHUNK_SIZE) {
            val length = minOf(FILE_CHUNK_SIZE, content.size - offset)
            val header = if (offset + length < content.size) byteArrayOfInts(0, 1, 0, 0)
                else littleEndian(4, content.size % FILE_CHUNK_SIZE)
            val zipped = ByteArrayOutputStream()
            GZIPOutputStream(zipped).use { it.write(content, offset, length) }
            sendCollected(CMD_FILE_BODY, CMD_FILE_END, id, header + zipped.toByteArray())
        }
        notify(FILE_UUID, byteArrayOfInts(CMD_FILE_DONE, 0, id, 0))
    }

    private fun finishUpload(id: Int) {
        val (path, content) = uploads.remove(id) ?: ("" to null)
        val stored = content != null && tree[path.substringBeforeLast('/') + "/"]?.isDirectory == true
        if (stored) tree[path] = Node(false, content!!.toByteArray(), (System.currentTimeMillis() / 1000).toInt())
        notify(FILE_UUID, byteArrayOfInts(CMD_FILE_DONE, 0, id, if (stored) 0 else 1))
    }

    /**
     * Sends [payload] as body packets of up to BOLT_ALLOWED_MSG_BYTES and an end packet, whose
     * byte 2 counts the body packets of the last round of 255.
     */
    private fun sendCollected(bodyCmd: Int, endCmd: Int, id: Int, payload: ByteArray) {
        val pieces = (payload.indices step BOLT_ALLOWED_MSG_BYTES)
            .map { payload.copyOfRange(it, minOf(it + BOLT_ALLOWED_MSG_BYTES, payload.size)) }
            .ifEmpty { listOf(ByteArray(0)) }
        val bodies = pieces.size - 1
        for (i in 0 until bodies) notify(FILE_UUID, byteArrayOfInts(bodyCmd, id, i % 255) + pieces[i])
        val lastRound = if (bodies == 0) 0 else bodies - (bodies - 1) / 255 * 255
        notify(FILE_UUID, byteArrayOfInts(endCmd, id, lastRound) + pieces.last())
    }

    private fun notify(uuid: UUID, value: ByteArray) {
        val gatt = gatt ?: return
        if (uuid !in subscribed) return
        app?.onCharacteristicChanged(gatt, gatt.getService(BOLT_SERVICE_UUID).getCharacteristic(uuid), value)
    }

    private fun cString(bytes: ByteArray, from: Int): String {
        var end = from
        while (end < bytes.size && bytes[end] != 0.toByte()) end++
        return String(bytes, from, end - from)
    }

    private fun littleEndian(width: Int, value: Int): ByteArray =
        ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(value).array().copyOf(width)

    private companion object {
        val BODY_CMDS = setOf(CMD_FILE_LIST_BODY, CMD_FILE_NAME_BODY, CMD_FILE_BODY, CMD_START_ROUTE_BODY, CMD_LOAD_PLAN_BODY)
        val END_CMDS = setOf(CMD_FILE_LIST_END, CMD_FILE_NAME_END, CMD_FILE_END, CMD_START_ROUTE_END, CMD_LOAD_PLAN_END)
    }
}
