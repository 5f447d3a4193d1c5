package com.dortezo.bolton

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dortezo.bolton.androidversion.versionUtils
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.databinding.FileEntryBinding
import com.dortezo.bolton.databinding.FragmentFileListingBinding
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.comparisons.compareBy
import java.text.DateFormat
import java.util.Date

/** The key used to hold the list type argument for the file listing fragment. */
val FILE_LISTING_FRAGMENT_LIST_TYPE = "listType"

/**
 * Fragment showing a navigable listing of files and directories.
 */

class FileListingFragment : Fragment() {
    // The view model and related state:
    private lateinit var viewModel : BoltViewModel
    private lateinit var listType : FileListingType
    private var waitingDirChange = false

    // The fragment's top-level binding:
    private lateinit var binding: FragmentFileListingBinding

    // We use the Storage Access Framework to pick files.
    // Get-file needs a user-created out file, whereas send-file uses a
    // user-chosen file.. so we have two results callbacks:
    val pickFileToSendLauncher = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->  onFileToSend(uri) }
    /**
     * Both launchers are registered as property initialisers because registerForActivityResult
     * must be called before the fragment reaches CREATED. A result can arrive in a recreated
     * instance, so any state it needs is kept in the view model.
     */
    val pickFileToGetLauncher = registerForActivityResult(ActivityResultContracts.CreateDocument("application/octet-stream")) { uri ->  onFileToGet(uri) }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToParent is false because the fragment manager attaches the returned root.
        binding = FragmentFileListingBinding.inflate(inflater, container, false)

        // The FileListingType tells the ViewModel which listing we want:
        val dirType = versionUtils.getSerializable(
            arguments, FILE_LISTING_FRAGMENT_LIST_TYPE, FileListingType::class.java)
        // Without the argument only the bare root is returned, and viewModel, the adapter and the
        // observers stay unset.
        listType = dirType ?: return binding.root // Invalid argument.

        // The view model is shared with the activity:
        viewModel = ViewModelProvider(requireActivity())[BoltViewModel::class.java]

        // FileEntryHolder provides listeners for its children.
        // Here are listeners for this fragment's top-level object:
        binding.backButton.setOnClickListener { popDirectory() }

        // Send file is available only when connected:
        binding.sendButton.setOnClickListener { pickFileToSend() }

        // Swipe down to refresh:
        binding.swipeContainer.setOnRefreshListener { viewModel.refreshFileListing(listType) }

        // Set up the RV:
        val context = binding.root.context
        // The same manager supplies the orientation for the divider decoration.
        val layoutMgr = LinearLayoutManager(context)
        fileListingAdapter = FileListingAdapter()
        binding.fileListingView.apply {
            layoutManager = layoutMgr
            itemAnimator = DefaultItemAnimator()
            addItemDecoration(DividerItemDecoration(context, layoutMgr.orientation))
            adapter = fileListingAdapter
        }

        // Watch for directory listings:
        viewModel.getFileListingLiveData(listType).observe(viewLifecycleOwner) { listingStatus ->
            binding.swipeContainer.isRefreshing = false
            // Any listing, including one from a swipe refresh, stops the refresh spinner.
            onUpdatedListing(listingStatus)
        }

        // On any change in the connection status
        // just refresh the UI updating/disabling things.
        viewModel.connectionStatus.observe(viewLifecycleOwner) { setConnectionUI() }
        // Ensure the UI starts in a sane state without waiting for viewModel to kick things:
        setConnectionUI()

        // Watch for a file action being active.
        // While one is, we hide the phone-to-bolt "Send File" button.
        val isFileActionActive = viewModel.isFileActionActive
        // While a file action is active the send button is hidden. When the action ends it
        // reappears only if still connected.
        isFileActionActive.observe(viewLifecycleOwner) { showHideSendButton(!it) }

        return binding.root
    }

    // Processes the back button action:
    fun onBackPressed(): Boolean = viewModel.popDirectory(listType)

    // Just binds from the binding.. I.E., no viewModel.* calls generating more events.
    private fun onUpdatedListing(listing: BoltViewModel.BoltListing) {
        // Any new listing ends the wait and re-enables directory navigation.
        waitingDirChange = false
        // The "top-level" back button becomes a home button:
        if (!listing.hasParent) {
            binding.backButton.setImageResource(R.drawable.home_icon)
            // The home icon gets an empty description.
            binding.backButton.contentDescription = ""
            binding.pathView.text = resources.getString(R.string.top_level)
        } else {
            binding.backButton.setImageResource(R.drawable.back_icon)
            binding.backButton.contentDescription =
                resources.getString(R.string.directory_back_description)
            binding.pathView.text = listing.path
        }

        // Update the UI list:
        fileListingAdapter.fileListing = listing.files
    }

    private fun setConnectionUI() {
        // As we change between being connected to the not connected,
        // disable/enable things that should respond to user input.
        if (isViewModelConnected()) {
            // First do a clean refresh of the listings:
            waitingDirChange = true
            viewModel.refreshFileListing(listType)
            showHideSendButton(true)
        } else {
            // Disable all that need a Bolt connection:
            showHideSendButton(false)
        }
    }

    private fun pickFileToSend() {
        // Invoke the OS file picker:
        pickFileToSendLauncher.launch("*/*")
    }

    // Callback which tells us from where to send the file:
    private fun onFileToSend(uri: Uri?) {
        // A null Uri means the picker was cancelled, and then nothing is sent.
        uri?.let { viewModel.sendFile(it, listType)
        }
    }

    // User wants a file: create an output file and start the download:

    private fun pickFileToGet(fileEntry: BoltViewModel.BoltFileEntry) {
        // When getting a file, ask to execute FIT -> GPX conversion if the file is a FIT.

        // The dialog suspends, so run in a coroutine:
        lifecycleScope.launch {
            val inFilename = fileEntry.filename
            val wantsFITToGPX = askFITToGPX(inFilename)
            // Name the out-file appropriately:
            val outFilename = if (wantsFITToGPX) viewModel.changeFITExtensionToGPX(fileEntry.filename)
                else fileEntry.filename

            // We also need state to know what to do post-get:
            saveInfile(fileEntry, wantsFITToGPX)

            // Ask the OS to give us a file handle for writing:
            pickFileToGetLauncher.launch(outFilename)
        }
    }

    // Tell the view model to do the get. We extract needed state from the parameters:
    private fun onFileToGet(outFile: Uri?) {
        val inFileForGetting = getSavedInFile()
        // CreateDocument gives a null Uri when the user cancels the picker, and then nothing is
        // fetched.
        if (inFileForGetting != null && outFile != null) {
            viewModel.getFile(inFileForGetting, outFile, getSavedFitToGpx())
        }
    }

    // When a file action is in progress hide the send-file button so that
    // different file operations don't overlap:
    private fun showHideSendButton(showIt: Boolean) {
        // showIt alone is not enough. The button is only shown while connected, so the file-action
        // observer cannot reveal it after a disconnect.
        if (showIt && isViewModelConnected()) binding.sendButton.visibility = View.VISIBLE
        else binding.sendButton.visibility = View.GONE

    }

    private fun pushDirectory(dirname: String) {
        // Clicks are dropped until onUpdatedListing clears the flag, so a fast double tap cannot
        // push twice before the first listing arrives.
        if (waitingDirChange) return // Block events whilst waiting.
        waitingDirChange = true
        viewModel.pushDirectory(listType, dirname)
    }

    private fun popDirectory() {
        if (waitingDirChange) return // Block events whilst waiting.
        waitingDirChange = false
        viewModel.popDirectory(listType)
    }

    // When trying to get a file we need to save the in-file for use when
    // the user picks the output file, and whether to convert FIT to GPX.
    // The viewModel is used to save this rather than this Fragment,
    // else this Fragment could die before the user provides the output file.
    private fun saveInfile(fileEntry: BoltViewModel.BoltFileEntry, doFitToGpx: Boolean) {
        viewModel.inFileForGetting = fileEntry
        viewModel.inFileFitToGpx = doFitToGpx
    }

    private fun getSavedInFile() : BoltViewModel.BoltFileEntry? = viewModel.inFileForGetting

    private fun getSavedFitToGpx() : Boolean = viewModel.inFileFitToGpx

    private fun clearSavedInFilename() { viewModel.inFileForGetting = null }

    // Fragment-local (vs viewModel) deletion and play:
    private fun deleteFile(fileEntry : BoltViewModel.BoltFileEntry) {
        // lifecycleScope cancels this if the fragment is destroyed while the dialog is up.
        lifecycleScope.launch {
            if (checkDeleteFile(fileEntry)) {
                viewModel.deleteFile(listType, fileEntry)
            }
        }
    }
    private fun playFile(fileEntry : BoltViewModel.BoltFileEntry) {
        lifecycleScope.launch {
            viewModel.playFile(fileEntry)
        }
    }

    private suspend fun checkDeleteFile(fileEntry : BoltViewModel.BoltFileEntry) : Boolean {
        // The coroutine resumes with true only for the positive button. Cancel resumes with false.
        return suspendCoroutine { cont ->
            class UserResponse : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface?, which: Int) {
                    // which is the id of the button pressed.
                    val confirmDelete = which == DialogInterface.BUTTON_POSITIVE
                    cont.resume(confirmDelete)
                }
            }

            // Pop up a confirmation dialog:
            val message = "${resources.getString(R.string.confirm_delete)} ${fileEntry.filename}"
            MaterialAlertDialogBuilder(requireActivity())
                .setMessage(message)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.ok, UserResponse())
                .setNegativeButton(android.R.string.cancel, UserResponse())
                .show()
        }
    }

    private suspend fun askFITToGPX(inFileName: String) : Boolean {
        // Non-FIT files return false at once and show no dialog.
        if (!viewModel.isFITFile(inFileName)) return false

        // This suspends until Yes or No is pressed.
        return suspendCoroutine { cont ->
            MaterialAlertDialogBuilder(requireActivity())
                .setTitle(R.string.ask_fit_to_gpx_title)
                .setMessage(R.string.ask_fit_to_gpx)
                .setPositiveButton(R.string.yes) { _, _ -> cont.resume(true) }
                .setNegativeButton(R.string.no) { _, _ -> cont.resume(false) }
                .show()
        }

    }

    // ViewHolder for an item in the list of files or a directory in the list.
    private inner class FileEntryHolder(val fileEntryBinding: FileEntryBinding,
        val adapter: FileListingAdapter)
    : RecyclerView.ViewHolder(fileEntryBinding.root) {

        // fileEntry is what the holder wraps to provide a UI representation.
        var fileEntry: BoltViewModel.BoltFileEntry? = null
        set(entry) {
            // UI needs the set entry:
            field = entry
            // Handle the UI items that need to be hidden/shown depending on various stuff:
            setGetFileVisibility()
            setPlayVisibility()
            setIcon()
            fileEntryBinding.fileName.text = entry?.filename
            // Special optional handling for the details:
            setDetails()
        }


        // Set up for picking an action on the file or directory when the user clicks:
        init {
            // Clicking an item toggles its selection; a directory is also entered:
            fileEntryBinding.root.setOnClickListener {
                // The selection toggles before a directory is entered. The new listing then resets
                // the selection to -1.
                adapter.toggleSelectedPosition(bindingAdapterPosition)
                if (fileEntry?.isDirectory == true) {
                    fileEntry?.let{ pushDirectory(it.filename) }
                }
            }
            fileEntryBinding.getFileIcon.setOnClickListener {
                fileEntry?.let { pickFileToGet(it) }
            }
            fileEntryBinding.playFile.setOnClickListener {
                fileEntry?.let { playFile(it) }
            }

            // Clicking the icon deletes the entry when it is selected:
            fileEntryBinding.entryIcon.setOnClickListener {
                // The first click on a row selects it, which turns the icon into a delete button.
                // Only a second tap on that icon asks to delete, and directories are never
                // deletable.
                if (canDelete()) {
                    fileEntry?.let { deleteFile(it) }
                }
            }

            // Watch for file actions to show/hide get file:
            viewModel.fileActionInfo.observe(viewLifecycleOwner) {
                // Every holder adds its own observer tied to the view lifecycle, so the get icon
                // refreshes whenever file-action info changes.
                setGetFileVisibility()
            }
        }

        /**
         * INVISIBLE keeps the icon's space in the row, so names stay aligned. The play icon uses
         * GONE instead.
         */
        private fun setGetFileVisibility() {
            // Get file is displayed when:
            if (isViewModelConnected() &&           // ..Bolt is connected
                viewModel.isFileActionActive.value != true &&  //  .. no file send/get activity...
                fileEntry?.isDirectory == false     //  .. not a directory entry
            ) {
                // ..show it!
                fileEntryBinding.getFileIcon.visibility = View.VISIBLE
            }
            else fileEntryBinding.getFileIcon.visibility = View.INVISIBLE
        }

        private fun setPlayVisibility() {
            // Play file is displayed when:
            if (isViewModelConnected() &&           // ..Bolt is connected
                fileEntry?.isPlayable == true
            ) {
                // ..show it!
                fileEntryBinding.playFile.visibility = View.VISIBLE
            }
            else fileEntryBinding.playFile.visibility = View.GONE
        }

        private fun setIcon() {
            // Selection is checked first, so a selected file shows the delete icon instead of the
            // file icon.
            if (canDelete()) {
                // Set this entry to be a delete button:
                fileEntryBinding.entryIcon.setImageResource(R.drawable.delete_icon)
                fileEntryBinding.entryIcon.contentDescription =
                    resources.getString(R.string.delete_description)
            } else if (fileEntry?.isDirectory == true) {
                fileEntryBinding.entryIcon.setImageResource(R.drawable.directory_icon)
                fileEntryBinding.entryIcon.contentDescription =
                    resources.getString(R.string.directory_description)
            } else {
                fileEntryBinding.entryIcon.setImageResource(R.drawable.file_icon)
                fileEntryBinding.entryIcon.contentDescription =
                    resources.getString(R.string.file_description)
            }
        }

        private fun canDelete(): Boolean {
            // The delete icon shows when this file entry is selected:
            return (fileEntry != null && fileEntry?.isDirectory != true &&
                    bindingAdapterPosition == adapter.selectedPosition)
        }

        private fun setDetails() {
            fileEntry?.let {
                val sizeString = if (it.isDirectory)
                    // For a directory, size is an entry count. Files use decimal units: 999 gives
                    // "999B", 1500 gives "1.5KB", 2500000 gives "2.5MB".
                    String.format("%d %s", it.size, resources.getString(R.string.entries))
                else if (it.size < 1000) String.format("%dB", it.size)
                else if (it.size < 1000000) String.format("%.1fKB", it.size / 1000.0)
                else String.format("%.1fMB", it.size / 1000000.0)
                // timestamp is in seconds and Date takes milliseconds. The Long literal makes the
                // product Long so it cannot overflow Int.
                val dateString =
                    DateFormat.getDateInstance().format(Date(1000L * it.timestamp))

                // Set the file/dir details:
                fileEntryBinding.fileDetails.text = String.format(
                    resources.getString(R.string.file_details),
                    sizeString, dateString
                )
            }
        }
    }


    /**
     * compareBy puts false before true, so directories sort first. Names then compare by String
     * order, which is case-sensitive, so "Zed" precedes "apple".
     */
    private inner class FileListingAdapter
        : RecyclerView.Adapter<FileEntryHolder>() {

        // Adapter data that is bound by Holders:
        var fileListing : List<BoltViewModel.BoltFileEntry> = emptyList()
            set(entries) {
                // UI lists show directories first then sorted by name:
                field = entries.sortedWith(compareBy({!it.isDirectory}, {it.filename}))
                // Old indices would point into the new sorted order, so the selection is cleared.
                selectedPosition = -1
                notifyDataSetChanged()
            }
        var selectedPosition : Int = -1
        set(pos) {
            // Set the position of the selected item (selected == "Do the thing...")
            if (field > -1) notifyItemChanged(field)
            field = pos
            notifyItemChanged(pos)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileEntryHolder {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)
                    as LayoutInflater
            val fileEntryBinding = FileEntryBinding.inflate(inflater, parent, false)
            // The holder keeps the adapter so clicks can change the shared selection.
            return FileEntryHolder(fileEntryBinding, this)
        }

        override fun onBindViewHolder(holder: FileEntryHolder, position: Int) {
            // Setting fileEntry runs its setter, which refreshes visibility, icon, name and
            // details for the recycled view.
            holder.fileEntry = fileListing[position]
        }

        override fun getItemCount() = fileListing.size

        // Selecting the selected item again deselects it:
        fun toggleSelectedPosition(position: Int) {
            if (selectedPosition == position) {
                // -1 means no row is selected.
                selectedPosition = -1
            } else {
                selectedPosition = position
            }
        }

    }

    private val REQUEST_FILE_TO_SEND = 101
    private val REQUEST_FILE_TO_GET = 102
    private val DATE_FORMAT = "HH:mm, d MMM yyyy"
    private val GENERIC_MIME_TYPE = "application/octet-stream"

    // Whether the Bolt is connected:
    private fun isViewModelConnected() : Boolean =
        viewModel.connectionStatus.value == BoltViewModel.ConnectionStatus.CONNECTED

    private lateinit var fileListingAdapter : FileListingAdapter
}
