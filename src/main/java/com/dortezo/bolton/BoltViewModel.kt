/*
 * Holds a Bluetooth connection to a Bolt device and exposes the connection state, one directory
 * listing per FileListingType, and transfer progress as LiveData for the UI. Each FileListingType
 * owns a PathStack whose string form is the directory sent to the device and also stored in every
 * BoltFileEntry of that listing. Commands from the bolt package run in coroutines on
 * viewModelScope, and actions that change files then request a fresh listing. Transfers are
 * serialised by fileActionMutex and listings by fileListMutex, while one FileActionInfo object is
 * edited and reposted to report progress. Every command method returns at once when no BoltBT
 * exists.
 */
package com.dortezo.bolton

import android.app.Application
import android.bluetooth.BluetoothDevice
import android.net.Uri
import android.provider.OpenableColumns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MediatorLiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dortezo.bolton.bolt.BCmdDeleteFile
import com.dortezo.bolton.bolt.BCmdGetFile
import com.dortezo.bolton.bolt.BCmdListFiles
import com.dortezo.bolton.bolt.BCmdLoadPlan
import com.dortezo.bolton.bolt.BCmdSendFile
import com.dortezo.bolton.bolt.BCmdStartRoute
import com.dortezo.bolton.bolt.BoltBT
import com.dortezo.bolton.bolt.BOLT_SEP
import com.dortezo.bolton.bolt.PLAN_FILE_EXT
import com.dortezo.bolton.bolt.PLAYABLE_PLANS_DIR_CODE
import com.dortezo.bolton.bolt.PLAYABLE_ROUTES_DIR_CODE
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.fitgpxconverter.FITGPXOutputStream
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.IOException
import java.io.OutputStream
import java.util.Deque
import java.util.concurrent.ConcurrentLinkedDeque
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class BoltViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * One entry of a device listing, with flags derived once from the directory it was listed in.
     */
    class BoltFileEntry(
        val filename: String,
        val baseDirectory: String,
        val isDirectory: Boolean,
        val size: Int,
        val timestamp: Int
    ) {
        /**
         * baseDirectory holds the full listed path, such as base plus "dir1/", so appending the
         * name gives the path used by get and delete.
         */
        val fullPath by lazy { baseDirectory + filename }
        /**
         * Falls back to 0 when the directory has no route code; only read when isPlayableRoute is
         * true.
         */
        val routeCode: Short = PLAYABLE_ROUTES_DIR_CODE[baseDirectory] ?: 0
        val planCode: Byte = PLAYABLE_PLANS_DIR_CODE[baseDirectory] ?: 0
        val isPlayableRoute = !isDirectory && PLAYABLE_ROUTES_DIR_CODE.containsKey(baseDirectory)
        /**
         * Plans also need the plan extension, while any non-directory in a route directory counts
         * as a playable route.
         */
        val isPlayablePlan = !isDirectory && PLAYABLE_PLANS_DIR_CODE.containsKey(baseDirectory)
                && filename.endsWith(PLAN_FILE_EXT)
        val isPlayable = isPlayableRoute || isPlayablePlan
    }

    /**
     * Tracks the directories entered below a fixed base directory for one listing type.
     */
    class PathStack(val baseDirectory: String) {
        // Pushes and pops run on IO threads while listings read the path.
        val stack: Deque<String> = ConcurrentLinkedDeque()
        val baselessPath: String
            get() {
                // BOLT_SEP after every directory name, but not after 'base directory' e.g.
                // empty, "dir1/", "dir1/dir2/", ...
                return if (stack.isEmpty()) "" else stack.joinToString(BOLT_SEP) + BOLT_SEP
            }
        val hasParent: Boolean
            get() = stack.isNotEmpty()

        fun pushDir(dirname: String) {
            stack.add(dirname)
        }

        /**
         * Returns false and leaves the stack alone when already at the base directory.
         */
        fun popDir(): Boolean {
            if (stack.isEmpty()) {
                return false
            }

            stack.removeLast()

            return true
        }

        /**
         * Full device path, for example base plus "dir1/dir2/", used both as the listing request
         * and as the upload destination.
         */
        override fun toString(): String {
            return baseDirectory + baselessPath
        }
    }

    /**
     * path is the baseless part only, so the UI shows paths relative to the base directory.
     */
    class BoltListing(val path: String, val hasParent: Boolean, val files: List<BoltFileEntry>)

    /**
     * Non-null from the start of connect until a failed connect, the connection callback,
     * disconnect or onCleared clears it.
     */
    private var boltbt: BoltBT? = null
    val app = getApplication<Application>()

    val device: BluetoothDevice?
        get() = _device
    private var _device: BluetoothDevice? = null

    enum class ConnectionStatus {
        DISCONNECTED,
        CONNECTING,
        CONNECTED
    }
    val connectionStatus: MutableLiveData<ConnectionStatus> = MutableLiveData()

    /**
     * Ignored while a BoltBT already exists, so a second tap during CONNECTING or CONNECTED does
     * nothing.
     */
    fun connect(device: BluetoothDevice) {
        if (boltbt != null) return

        boltbt = BoltBT()
        viewModelScope.launch(Dispatchers.IO) {
            connectionStatus.postValue(ConnectionStatus.CONNECTING)

            // The lambda clears the connection and resets all LiveData; the safe call yields null
            // if boltbt was cleared meanwhile, which is handled as a failure.
            val connected = boltbt?.connect(device, app) {
                boltbt = null
                setDisconnectedStatus()
            }

            if (connected == true) {
                this@BoltViewModel._device = device
                connectionStatus.postValue(ConnectionStatus.CONNECTED)
            }
            else {
                this@BoltViewModel._device = null
                boltbt = null
                connectionStatus.postValue(ConnectionStatus.DISCONNECTED)
            }
        }
    }

    /**
     * Drops the reference, so later commands return early and connect may build a new BoltBT.
     */
    fun disconnect() {
        boltbt?.close()
        boltbt = null
    }

    override fun onCleared() {
        boltbt?.close()
        boltbt = null
    }

    /**
     * A single instance is edited in place by setFileActionInfo and reposted rather than replaced.
     */
    class FileActionInfo(
        var status: FileActionStatus,
        var filename: String?,
        // In percent
        var progress: Int)

    enum class FileActionStatus {
        NONE,
        SENDING,
        GETTING,
        SUCCEEDED,
        FAILED
    }
    val fileActionInfo = MutableLiveData<FileActionInfo>()

    // Path stack and listing LiveData kept for each listing type
    private class ListingInfo(
        val pathStack: PathStack,
        val listing: MutableLiveData<BoltListing>
    )
    /**
     * Built from every enum value, so the !! lookups by FileListingType below always find an
     * entry.
     */
    private val listings = FileListingType.values().associateWith {
        ListingInfo(PathStack(it.baseDirectory), MutableLiveData())
    }

    fun getFileListingLiveData(listType: FileListingType): MutableLiveData<BoltListing> {
        return listings[listType]!!.listing
    }
    fun getCurrentPath(listType: FileListingType): String {
        return listings[listType]!!.pathStack.toString()
    }

    var sharedContentUris: Collection<Uri> = listOf()
    /**
     * Replaces any earlier shared items with this single URI.
     */
    fun setSharedContentUri(uri: Uri) {
        sharedContentUris = listOf(uri)
    }
    fun hasSharedContentUris() = sharedContentUris.isNotEmpty()
    /**
     * Each URI is sent as its own transfer and queued behind fileActionMutex.
     */
    fun sendSharedContent(fileListingType: FileListingType) {
        for (uri in sharedContentUris) {
            sendFile(uri, fileListingType)
        }
    }

    /**
     * Lists the current directory of one listing type and posts it; the mutex keeps overlapping
     * refreshes, from navigation and from finished transfers, from interleaving device commands.
     */
    fun refreshFileListing(listType: FileListingType) {
        val nnBolt = boltbt ?: return

        viewModelScope.launch() {
            fileListMutex.withLock {
                try {
                    val listing = listings[listType]!!
                    val listingPathStack = listing.pathStack
                    // Captured once so the request path and the baseDirectory of every entry agree
                    // even if the stack changes during the command.
                    val listingPathStackString = listingPathStack.toString()
                    val listingLiveData = listing.listing

                    // Progress -1 is passed here rather than a percentage.
                    setFileActionInfo(FileActionStatus.GETTING, listingPathStackString, -1)
                    // TODO default to base directory if listing path doesnt exist?
                    val listFilesResult =
                        BCmdListFiles(listingPathStackString).send(nnBolt)
                    val boltFiles = listFilesResult.files.map {
                        BoltFileEntry(
                            it.filename, listingPathStackString, it.isDirectory, it.size, it.timestamp
                        )
                    }

                    setFileActionInfo(FileActionStatus.SUCCEEDED, listingPathStackString, -1)
                    listingLiveData.postValue(
                        BoltListing(
                            listingPathStack.baselessPath,
                            listingPathStack.hasParent,
                            boltFiles
                        )
                    )
                }
                catch (e: SecurityException) {
                    // The filename is cleared and the previous listing stays posted.
                    setFileActionInfo(FileActionStatus.FAILED, null, 0)
                }
            }
        }
    }

    /**
     * True only while a transfer or listing is running; null info counts as inactive.
     */
    val isFileActionActive = MediatorLiveData<Boolean>().apply {
        addSource(fileActionInfo) {
            value = it != null &&
                (it.status == FileActionStatus.SENDING || it.status == FileActionStatus.GETTING)
        }
    }
    val fileListMutex = Mutex()

    /**
     * The push runs before the refresh, so the listing is taken from the new directory.
     */
    fun pushDirectory(fileListingType: FileListingType, dirname: String) {
        viewModelScope.launch(Dispatchers.IO) {
            val pathStack = listings[fileListingType]!!.pathStack
            pathStack.pushDir(dirname)
            refreshFileListing(fileListingType)
        }
    }
    /**
     * Checks hasParent on the caller's thread so it can report false at the base directory; true
     * is returned before the pop and refresh have run.
     */
    fun popDirectory(fileListingType: FileListingType): Boolean {
        val pathStack = listings[fileListingType]!!.pathStack
        if (!pathStack.hasParent) return false

        viewModelScope.launch(Dispatchers.IO) {
            pathStack.popDir()
            refreshFileListing(fileListingType)
        }

        return true
    }

    private class FileInfo(val filename: String, val size: Int)
    /**
     * Reads display name and size from the content provider; returns null when the query gives no
     * cursor, and use closes the cursor.
     */
    private fun getFileInfo(uri: Uri): FileInfo? {
        val cursor = app.contentResolver.query(uri, null, null, null, null)
            ?: return null
        cursor.use {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            cursor.moveToFirst()
            val name = cursor.getString(nameIndex)
            val size = cursor.getInt(sizeIndex)

            return FileInfo(name!!, size)
        }
    }

    val fileActionMutex = Mutex()
    /**
     * Uploads a shared or picked file into the current directory of the given listing type, named
     * after the content provider's display name.
     */
    fun sendFile(fileUri: Uri, fileListingType: FileListingType) {
        val nnBolt = boltbt ?: return

        // Name and size are read before launching, so a URI without metadata never starts a
        // transfer.
        val fileInfo = getFileInfo(fileUri) ?: return
        val filename = fileInfo.filename
        val fileSize = fileInfo.size

        viewModelScope.launch(Dispatchers.IO) {
            // Only one upload or download runs at a time; later ones wait here.
            fileActionMutex.withLock {
                setFileActionInfo(FileActionStatus.SENDING, filename, 0)
                val inputStream = app.contentResolver.openInputStream(fileUri)
                val bufferedInputStream = BufferedInputStream(inputStream)
                val dir = listings[fileListingType]!!.pathStack.toString()
                bufferedInputStream.use {
                    try {
                        // Progress is bytes sent scaled to a percentage of the provider size, e.g.
                        // 512 of 2048 bytes gives 51200 / 2048 = 25.
                        val bCmdSendFile = BCmdSendFile(
                            bufferedInputStream, dir + filename
                        ) { progress ->
                            setFileActionInfo(
                                FileActionStatus.SENDING, filename, ((progress * 100).toFloat() / fileSize).toInt()
                            )
                        }

                        val sendFileResult =
                            bCmdSendFile.send(nnBolt)
                        if (sendFileResult.success) {
                            setFileActionInfo(FileActionStatus.SUCCEEDED, filename, 100)
                            // Refreshed only on success so the new file appears in the listing.
                            refreshFileListing(fileListingType)
                        } else {
                            setFileActionInfo(FileActionStatus.FAILED, filename, 0)
                        }
                    } catch (e: SecurityException) {
                        setFileActionInfo(FileActionStatus.FAILED, filename, 0)
                    }
                }
            }
        }
    }

    /**
     * Downloads one device file to a URI chosen by the user, optionally converting FIT data to GPX
     * on the way.
     */
    fun getFile(fileEntry: BoltFileEntry, fileUri: Uri, fitToGpx: Boolean) {
        val nnBolt = boltbt ?: return

        viewModelScope.launch(Dispatchers.IO) {
            fileActionMutex.withLock {
                val fullPath = fileEntry.fullPath
                val filename = fileEntry.filename

                setFileActionInfo(FileActionStatus.GETTING, filename, 0)
                val outputStream = app.contentResolver.openOutputStream(fileUri)
                val outputStreamFinal: OutputStream
                // Convert the received FIT data to GPX while writing, when requested
                if (fitToGpx) {
                    // The converter wraps the raw stream and does its own output handling instead
                    // of a BufferedOutputStream.
                    outputStreamFinal = FITGPXOutputStream(outputStream)
                }
                else {
                    outputStreamFinal = BufferedOutputStream(outputStream)
                }

                // use closes the wrapper, which flushes any buffered or converted output to the
                // destination. A FIT file cut short fails to convert there.
                try {
                    outputStreamFinal.use {
                        try {
                            val bCmdGetFile = BCmdGetFile(
                                fullPath, outputStreamFinal
                            ) { progress, fileSize ->
                                setFileActionInfo(
                                    FileActionStatus.GETTING,
                                    filename,
                                    ((progress * 100).toFloat() / fileSize).toInt()
                                )
                            }

                            val getFileResult =
                                bCmdGetFile.send(nnBolt)
                            if (getFileResult.success) {
                                setFileActionInfo(FileActionStatus.SUCCEEDED, filename, 100)
                            } else {
                                setFileActionInfo(FileActionStatus.FAILED, filename, 0)
                            }
                        } catch (e: SecurityException) {
                            setFileActionInfo(FileActionStatus.FAILED, filename, 0)
                        }
                    }
                } catch (e: IOException) {
                    setFileActionInfo(FileActionStatus.FAILED, filename, 0)
                }
            }
        }
    }

    /**
     * Deletes a file and refreshes its listing on success; a failed result or SecurityException
     * leaves the listing and status unchanged.
     */
    fun deleteFile(listType: FileListingType, fileEntry: BoltFileEntry) {
        val nnBolt = boltbt ?: return

        viewModelScope.launch() {
            try {
                val deleteFileResult =
                    BCmdDeleteFile(fileEntry.fullPath).send(nnBolt)
                if (deleteFileResult.success) {
                    refreshFileListing(listType)
                }
            } catch (e: SecurityException) {
            }
        }
    }

    /**
     * Starts a route or loads a plan on the device; directories and files outside the playable
     * directories are ignored.
     */
    fun playFile(fileEntry: BoltFileEntry) {
        val nnBolt = boltbt ?: return
        if (!fileEntry.isPlayable) return

        viewModelScope.launch() {
            try {
                // Route is checked first, using routeCode, and a plan otherwise, using planCode,
                // both with the bare filename.
                if (fileEntry.isPlayableRoute) {
                    val bCmdStartRoute = BCmdStartRoute(fileEntry.routeCode, fileEntry.filename)
                    bCmdStartRoute.send(nnBolt)
                }
                else {
                    val bCmdLoadPlan = BCmdLoadPlan(fileEntry.planCode, fileEntry.filename)
                    bCmdLoadPlan.send(nnBolt)
                }
            } catch (e: SecurityException) {
            }
        }
    }

    // Re-posts the current value so observers see changes made to it in place
    private fun <T> MutableLiveData<T>.notifyUpdate() {
        postValue(value)
    }
    /**
     * Edits the current info object and reposts it, so it can be called from IO threads; if no
     * value is set yet no field changes, but the repost still happens.
     */
    private fun setFileActionInfo(
        status: FileActionStatus, filename: String?, progress: Int
    ) {
        fileActionInfo.value?.status = status
        fileActionInfo.value?.filename = filename
        fileActionInfo.value?.progress = progress
        fileActionInfo.notifyUpdate()
    }

    private val FIT_FILE_EXTENSION = ".fit"
    private val GPX_FILE_EXTENSION = ".gpx"
    /**
     * Null names are never FIT files; the extension check ignores case.
     */
    fun isFITFile(filename: String?): Boolean {
        if (filename == null) return false
        return filename.endsWithIgnoreCase(FIT_FILE_EXTENSION)
    }
    /**
     * Only an exact lowercase ".fit" suffix is removed before ".gpx" is appended, e.g. "ride.fit"
     * becomes "ride.gpx".
     */
    fun changeFITExtensionToGPX(filename: String): String {
        return filename.removeSuffix(FIT_FILE_EXTENSION) + GPX_FILE_EXTENSION
    }

    // Used to decide if file being chosen for destination need to be converted from FIT to GPX
    var inFileForGetting: BoltFileEntry? = null
    /**
     * Whether the pending download in inFileForGetting should be converted to GPX.
     */
    var inFileFitToGpx = false

    private fun String.endsWithIgnoreCase(suffix: String?): Boolean {
        if (suffix == null) return false
        // A suffix longer than the string gives a negative start offset, for which regionMatches
        // returns false.
        return this.regionMatches(length - suffix.length, suffix, 0, suffix.length, true)
    }

    /**
     * Resets all UI state: status DISCONNECTED, a fresh NONE info object, and every listing
     * emptied while keeping its current path.
     */
    private fun setDisconnectedStatus() {
        connectionStatus.postValue(ConnectionStatus.DISCONNECTED)
        fileActionInfo.postValue(FileActionInfo(FileActionStatus.NONE, null, 0))
        for (listingField in listings) {
            val listingInfo = listingField.value
            listingInfo.listing.postValue(
                BoltListing(listingInfo.pathStack.baselessPath, listingInfo.pathStack.hasParent, listOf())
            )
        }
    }

    init {
        // Runs at construction so each LiveData gets an initial value, including the
        // FileActionInfo that setFileActionInfo later edits.
        setDisconnectedStatus()
    }
}
