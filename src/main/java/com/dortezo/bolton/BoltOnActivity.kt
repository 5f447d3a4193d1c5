/*
 * Finds a Bluetooth LE device that advertises BOLT_SERVICE_UUID through companion device pairing,
 * connects to it through BoltViewModel, and shows three file listing pages in a pager kept in step
 * with a bottom navigation bar. Control runs from startFindDevice through the permission and
 * enable-Bluetooth launchers to findDevice, then to the chooser in selectDeviceLauncher and on to
 * onSelectedDevice, which hands the device to the view model. The view model's connectionStatus
 * LiveData then drives the toolbar title, the options menu and the device disassociation, and
 * fileActionInfo drives the transfer progress panel. While a connection is open, leaving the
 * activity posts a notification whose Exit action broadcasts INTENT_CLOSE_ACTIVITY back to
 * closeReceiver. Resuming, disconnecting, Bluetooth turning off or the activity being destroyed
 * clears that notification.
 */
package com.dortezo.bolton

import android.app.Activity
import android.app.Dialog
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.companion.AssociationRequest
import android.companion.BluetoothLeDeviceFilter
import android.companion.CompanionDeviceManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.IntentSender
import android.net.Uri
import android.os.Bundle
import android.os.ParcelUuid
import android.provider.Settings
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.IntentSenderRequest
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.IntentCompat
import androidx.core.net.toUri
import androidx.core.view.WindowCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.shape.MaterialShapeDrawable
import com.dortezo.bolton.androidversion.versionUtils
import com.dortezo.bolton.bolt.BOLT_SERVICE_UUID
import com.dortezo.bolton.bolt.FileListingType
import com.dortezo.bolton.databinding.BoltActivityBinding

class BoltOnActivity: AppCompatActivity() {

    /**
     * The same channel ID is used by createNotificationChannel and by the builder in
     * notifyIfConnectionOpen, so the two must stay equal.
     */
    private val NOTIFICATION_CHANNEL_ID = "BoltOnNotifications"
    private lateinit var binding: BoltActivityBinding
    private lateinit var viewModel: BoltViewModel
    private lateinit var fileListingPagerAdapter: FileListingPagerAdapter
    /**
     * Set to true once permissions pass in startFindDevice, and back to false when a device is
     * chosen or the search fails. onDeviceDisconnected reads it so that it does not replace the
     * "scanning" title while a search is still running.
     */
    private var scanning = false
    /**
     * Must match the number of entries in pagesPosMenuID, because the page-change callback uses !!
     * on that lookup and would throw for a page with no entry.
     */
    private val NUM_FILE_PAGES = 3
    private val pagesPosType = mapOf(
        Pair(0, FileListingType.USB),
        Pair(1, FileListingType.INTERNAL_ROUTES),
        Pair(2, FileListingType.INTERNAL_PLANS)
    )

    /**
     * Maps page position to bottom navigation item ID. It is inverted into pagesMenuIDPos, so
     * every ID must be unique, or associate keeps only the last position for a repeated ID.
     */
    val pagesPosMenuID = mapOf(
        Pair(0, R.id.navigation_usb),
        Pair(1, R.id.navigation_internal_routes),
        Pair(2, R.id.navigation_internal_plans)
    )
    private val pagesMenuIDPos = pagesPosMenuID.entries.associate{ it.value to it.key }

    /**
     * The same action string builds the Exit PendingIntent in notifyIfConnectionOpen and the
     * filter for closeReceiver in registerReceivers.
     */
    private val INTENT_CLOSE_ACTIVITY = "android.intent.CLOSE_ACTIVITY"
    private val closeReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ends the activity from the notification's Exit action. onDestroy then clears the
            // notifications and unregisters the receivers.
            finish()
        }
    }

    /**
     * ACL disconnects arrive for every Bluetooth device. Only a device whose address equals the
     * view model's device clears the notifications. A missing extra or no current device does
     * nothing.
     */
    private val disconnectReceiver = object : BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            val device = IntentCompat.getParcelableExtra(
                intent,
                BluetoothDevice.EXTRA_DEVICE,
                BluetoothDevice::class.java
            )
            if (device != null){
                if (device.address == viewModel.device?.address) {
                    clearAllNotifications()
                }
            }
        }
    }

    private val bluetoothOffReceiver = object: BroadcastReceiver(){
        override fun onReceive(context: Context, intent: Intent) {
            // A missing extra gives -1, which never equals STATE_OFF. Intermediate states such as
            // turning off are ignored too, so only the final OFF state clears notifications.
            val state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1)
            if (state == BluetoothAdapter.STATE_OFF) {
                clearAllNotifications()
            }
        }
    }

    /**
     * viewModel must be assigned before addSharedUrlToViewModel and initialiseUI, because both
     * read it. ViewModelProvider hands back the same view model after a configuration change, so a
     * rotation while connected finds the status not disconnected and starts no new search.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw navigation bar (at the bottom) under system navigation bar
        WindowCompat.setDecorFitsSystemWindows(window, false)
        binding = BoltActivityBinding.inflate(layoutInflater)
        val view = binding.root
        setContentView(view)
        val appBarLayout: AppBarLayout = binding.appBarLayout
        setStatusBarElevation(appBarLayout)

        registerReceivers()
        createNotificationChannel()

        handleBackButton()

        // Get the ViewModel.
        viewModel = ViewModelProvider(this)[BoltViewModel::class.java]

        addSharedUrlToViewModel()

        initialiseUI()

        if (isViewModelDisconnected()){
            startFindDevice()
        }
    }

    override fun onPause() {
        super.onPause()
        // Posts the "connection open" notification only when the status is neither null nor
        // DISCONNECTED; CONNECTING counts as open.
        notifyIfConnectionOpen()
    }

    override fun onResume() {
        super.onResume()
        // The notification should exist only while the activity is in the background, so it is
        // removed each time the activity comes back.
        clearAllNotifications()
    }

    override fun onDestroy() {
        super.onDestroy()
        clearAllNotifications()
        // Each of the three receivers registered in registerReceivers during onCreate is
        // unregistered here, once per instance.
        unregisterReceiver(closeReceiver)
        unregisterReceiver(disconnectReceiver)
        unregisterReceiver(bluetoothOffReceiver)
    }

    /**
     * Registered as a property initializer so that registration happens before the activity
     * starts, as registerForActivityResult requires. The result is ignored.
     * NotificationPermissionDialog also launches it through the outer activity.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted -> // do nothing
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.main_menu, menu)
        return true
    }

    /**
     * The send button shows only when shared Uris exist and the status is not disconnected, so it
     * already appears while CONNECTING. addSharedUrlToViewModel, onDeviceConnected and
     * onDeviceDisconnected call invalidateOptionsMenu to re-run this check.
     */
    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        val sendFileButton = menu.findItem(R.id.send_shared)
        val shareIsVisible =
            viewModel.hasSharedContentUris() && !isViewModelDisconnected()
        sendFileButton?.let {
            sendFileButton.isVisible = shareIsVisible
            sendFileButton.isEnabled = shareIsVisible
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.send_shared -> {
                // Sends to the listing type of the page on screen; for example, page 1 sends to
                // INTERNAL_ROUTES.
                val pagePos = binding.fileListingPager.currentItem
                val fileListingType = fileListingPagerAdapter.getFileListingType(pagePos)
                viewModel.sendSharedContent(fileListingType)
                true
            }

            else -> false
        }
    }

    /**
     * LazyThreadSafetyMode.NONE works only because every use here runs on the main thread.
     */
    private val deviceManager: CompanionDeviceManager by lazy(LazyThreadSafetyMode.NONE) {
        getSystemService(CompanionDeviceManager::class.java)
    }

    // Asks the user to turn Bluetooth on; the result is whether it was enabled
    private val enableBTLauncher = registerForActivityResult(object : ActivityResultContract<Unit, Boolean>() {
        override fun createIntent(context: Context, input: Unit): Intent {
            return Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
        }

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            // Any other result code, such as the user declining, counts as not enabled.
            return resultCode == Activity.RESULT_OK
        }
    }) { enabled ->
        if (enabled) {
            // findDevice is called directly, not startFindDevice, because permissions were already
            // checked and the title already reads "scanning".
            findDevice()
        } else {
            setClickConnect()
        }
    }

    /**
     * On a grant, startFindDevice runs again and now passes its permission check. On a denial, the
     * title is reset and a dialog offers to exit or open the app settings.
     */
    private val bluetoothPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ){ permissions ->
        if (versionUtils.hasBluetooth(permissions)){
            startFindDevice()
        } else {
            setClickConnect()
            BluetoothPermissionDialog()
                .show(supportFragmentManager, "BluetoothPermissionDialog")
        }
    }

    /**
     * Ends any search state. The toolbar click handler in initialiseUI restarts the search from
     * this prompt while disconnected.
     */
    private fun setClickConnect(){
        scanning = false
        supportActionBar?.title = this.resources.getString(R.string.click_connect)
    }

    /**
     * Three gates run in order: the runtime Bluetooth permission, then whether the adapter exists
     * and is on, then the device search. Each failed gate goes through a launcher whose callback
     * resumes the chain or falls back to setClickConnect. A device without an adapter also goes to
     * the enable request.
     */
    private fun startFindDevice() {
        if (versionUtils.needsBluetoothPermissionRequest(this)) {
            versionUtils.requestBluetooth(bluetoothPermissionLauncher)
        } else {
            scanning = true
            supportActionBar?.title = this.resources.getString(R.string.scanning)
            val bluetoothManager: BluetoothManager =
                getSystemService(BLUETOOTH_SERVICE) as BluetoothManager
            val bluetoothAdapter: BluetoothAdapter? = bluetoothManager.adapter
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled) {
                findDevice()
            } else {
                // Request for Bluetooth to be enabled, if it's currently disabled.
                enableBTLauncher.launch(Unit)
            }
        }
    }

    private fun findDevice() {

        // Only devices advertising BOLT_SERVICE_UUID pass the filter, so the chooser offers no
        // other devices.
        val scanFilter = ScanFilter.Builder()
            .setServiceUuid(ParcelUuid(BOLT_SERVICE_UUID))
            .build()

        val deviceFilter: BluetoothLeDeviceFilter = BluetoothLeDeviceFilter.Builder()
            .setScanFilter(scanFilter)
            .build()

        val pairingRequest: AssociationRequest = AssociationRequest.Builder()
            .addDeviceFilter(deviceFilter)
            .build()

        // A null handler delivers the callbacks on the main thread, where launching
        // selectDeviceLauncher is allowed.
        deviceManager.associate(pairingRequest,
            object : CompanionDeviceManager.Callback() {
                // Called when a device is found. Launch the IntentSender so the user
                // can select the device they want to pair with.
                override fun onAssociationPending(chooserLauncher: IntentSender) {
                    selectDeviceLauncher.launch(chooserLauncher)
                }

                // Both callbacks are overridden so that the chooser opens on platform versions
                // before and after onAssociationPending existed.
                @Deprecated("same as onAssociationPending, for API < 33")
                override fun onDeviceFound(chooserLauncher: IntentSender) {
                    selectDeviceLauncher.launch(chooserLauncher)
                }

                override fun onFailure(error: CharSequence?) {
                    // Association failure ends the search and restores the "click to connect"
                    // title.
                    setClickConnect()
                }
        }, null)

    }

    // Shows the device chooser and returns the selected device's scan result, if any
    val selectDeviceLauncher = registerForActivityResult(object : ActivityResultContract<IntentSender, ScanResult?>() {
        // Wraps the IntentSender the same way StartIntentSenderForResult does, so that the system
        // chooser's result comes back to parseResult below.
        override fun createIntent(context: Context, input: IntentSender): Intent {
            return Intent(ActivityResultContracts.StartIntentSenderForResult.ACTION_INTENT_SENDER_REQUEST)
                .putExtra(
                    ActivityResultContracts.StartIntentSenderForResult.EXTRA_INTENT_SENDER_REQUEST,
                    IntentSenderRequest.Builder(input).build()
                )
        }

        override fun parseResult(resultCode: Int, intent: Intent?): ScanResult? {
            // A cancelled chooser or an empty result gives null, which onSelectedDevice turns into
            // setClickConnect.
            if (resultCode != Activity.RESULT_OK || intent == null) return null
            return IntentCompat.getParcelableExtra(
                intent,
                CompanionDeviceManager.EXTRA_DEVICE,
                ScanResult::class.java
            )
        }
    })
        { scanResult -> onSelectedDevice(scanResult) }

    /**
     * The notification permission is checked here, before connecting, whatever the chooser
     * returned. scanning is cleared first, so that a later DISCONNECTED status resets the title. A
     * null result or a result with no device restores the prompt instead of connecting.
     */
    private fun onSelectedDevice(scanResult: ScanResult?) {
        checkRequestNotificationPermissions()
        scanning = false
        scanResult?.device?.let { device ->
            viewModel.connect(device)
        } ?: setClickConnect()

    }

    /**
     * Reading the device name can throw SecurityException when the Bluetooth connect permission is
     * missing. The exception is swallowed, and the title keeps its earlier text.
     */
    private fun onDeviceConnected(){
        try {
            invalidateOptionsMenu()
            supportActionBar?.title = viewModel.device?.name
        } catch (_: SecurityException) {}
    }

    private fun onDeviceConnecting(){
        supportActionBar?.title = this.resources.getString(R.string.connecting)
    }

    /**
     * The observer also receives the current value when it first attaches, so this can run at
     * startup as well as after a real disconnect. It refreshes the menu, removes notifications,
     * resets the title unless a search is running, and drops all companion associations.
     */
    private fun onDeviceDisconnected(){
        invalidateOptionsMenu()
        clearAllNotifications()
        if (!scanning){
            setClickConnect()
        }
        disassociateAllDevices()
    }

    private fun disassociateAllDevices() {
        versionUtils.disassociateAllDevices(deviceManager)
    }

    /**
     * Null counts as disconnected, which covers the time before the view model has posted any
     * status.
     */
    private fun isViewModelDisconnected(): Boolean{
        return (viewModel.connectionStatus.value == null
                || viewModel.connectionStatus.value == BoltViewModel.ConnectionStatus.DISCONNECTED)
    }

    private fun initialiseUI(){

        setSupportActionBar(binding.toolbar)
        // A tap on the toolbar starts a new search only while disconnected; taps while connecting
        // or connected do nothing.
        binding.toolbar.setOnClickListener { if (isViewModelDisconnected()) { startFindDevice() } }

        val bottomNavigationView = findViewById<BottomNavigationView>(R.id.file_list_navigation)

        fileListingPagerAdapter = FileListingPagerAdapter(this)
        binding.fileListingPager.adapter = fileListingPagerAdapter
        // Pager and bottom navigation update each other. Setting selectedItemId fires the item
        // listener, which then asks the pager for the page it already shows.
        binding.fileListingPager.registerOnPageChangeCallback(
            object : ViewPager2.OnPageChangeCallback() {
                // Keep the bottom navigation in step with the swiped page
                override fun onPageSelected(position: Int) {
                    super.onPageSelected(position)
                    bottomNavigationView.selectedItemId = pagesPosMenuID[position]!!
                }
            })
        bottomNavigationView.setOnItemSelectedListener { item ->
            val pos: Int = pagesMenuIDPos[item.itemId]!!
            binding.fileListingPager.setCurrentItem(pos)
            true
            }

        // The LiveData is tied to this activity's lifecycle, so after recreation the current
        // status is redelivered and the title and menu are restored.
        viewModel.connectionStatus.observe(this) { status ->
            when (status) {
                BoltViewModel.ConnectionStatus.DISCONNECTED -> onDeviceDisconnected()
                BoltViewModel.ConnectionStatus.CONNECTING -> onDeviceConnecting()
                BoltViewModel.ConnectionStatus.CONNECTED -> onDeviceConnected()
            }
        }
        // A FAILED status shows a short toast, and updateFileActionInfo then hides the progress
        // panel.
        viewModel.fileActionInfo.observe(this){ fileActionInfo ->
            if (fileActionInfo.status == BoltViewModel.FileActionStatus.FAILED) {
                Toast.makeText(this,
                    resources.getString(R.string.file_action_failed),
                    Toast.LENGTH_SHORT).show()
            }
            updateFileActionInfo(fileActionInfo)
        }

    }

    /**
     * SENDING and GETTING show the panel with their own prefix and the file name. Every other
     * status hides the panel.
     */
    private fun updateFileActionInfo(fileActionInfo: BoltViewModel.FileActionInfo){
        when (fileActionInfo.status){
            BoltViewModel.FileActionStatus.SENDING -> {
                binding.fileActionInfo.visibility = View.VISIBLE
                binding.fileActionStatus.text =
                    getFileStatusText(R.string.file_sending, fileActionInfo.filename)
                setFileActionProgress(fileActionInfo.progress)
            }
            BoltViewModel.FileActionStatus.GETTING -> {
                binding.fileActionInfo.visibility = View.VISIBLE
                binding.fileActionStatus.text =
                    getFileStatusText(R.string.file_getting, fileActionInfo.filename)
                setFileActionProgress(fileActionInfo.progress)
            }
            BoltViewModel.FileActionStatus.FAILED -> binding.fileActionInfo.visibility = View.GONE
            else -> binding.fileActionInfo.visibility = View.GONE
        }
    }

    /**
     * A negative value switches the bar to indeterminate; for example, -1 shows an animated bar,
     * while 40 shows 40 on the bar's scale.
     */
    private fun setFileActionProgress(progress: Int){
        if (progress < 0){
            binding.fileActionProgress.isIndeterminate = true
        } else {
            binding.fileActionProgress.isIndeterminate = false
            binding.fileActionProgress.progress = progress
        }
    }

    /**
     * A null file name gives the prefix followed by a single trailing space.
     */
    private fun getFileStatusText(prefixId: Int, filename: String?): String{
        val fname =
            if (filename == null) {
                ""
            } else {
                filename
            }
        return "${this.resources.getString(prefixId)} $fname"
    }

    /**
     * Runs on every onCreate. Creating a channel whose ID already exists does not create a second
     * channel, and the system keeps any importance the user has set.
     */
    private fun createNotificationChannel() {
        val name = getString(R.string.channel_name)
        val descriptionText = getString(R.string.channel_description)
        val importance = NotificationManager.IMPORTANCE_LOW
        val notificationChannel = NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance).apply {
            description = descriptionText
        }
        val notificationManager =
            this.getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }

    private fun notifyIfConnectionOpen(){
        if (isViewModelDisconnected()) return

        // Create an explicit intent for an activity in your app.
        val notifIntent = Intent(this, BoltOnActivity::class.java).apply {
            action = Intent.ACTION_MAIN
            addCategory(Intent.CATEGORY_LAUNCHER)
        }

        // The content intent reopens this activity. Request code 0 and FLAG_IMMUTABLE mean each
        // pause reuses the same PendingIntent.
        val notifPendingIntent: PendingIntent = PendingIntent.getActivity(
            this,
            0,
            notifIntent,
            PendingIntent.FLAG_IMMUTABLE
        )

        // Tapping Exit sends INTENT_CLOSE_ACTIVITY, which closeReceiver turns into finish().
        val exitIntent = PendingIntent.getBroadcast(
            this,
            0,
            Intent(INTENT_CLOSE_ACTIVITY),
            PendingIntent.FLAG_IMMUTABLE
        )

        val builder = NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(getString(R.string.connection_open_title))
            .setContentText(getString(R.string.connection_open_message))
            .setStyle(
                NotificationCompat.BigTextStyle()
                    .bigText(getString(R.string.connection_open_message))
            )
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(notifPendingIntent)
            .setAutoCancel(true)
            .addAction(R.drawable.exit_icon, getString(R.string.exit), exitIntent)

        val notificationManager = NotificationManagerCompat.from(this)
        // When notifications are disabled, or the notification permission was not granted, nothing
        // is posted. The fixed ID 1 makes repeated pauses replace the same notification rather
        // than add new ones.
        if (notificationManager.areNotificationsEnabled()){
            // notificationId is a unique int for each notification that you must define
            notificationManager.notify(1, builder.build())
        }

    }

    private fun clearAllNotifications() {
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        // Cancels every notification this app has posted, not only ID 1.
        notificationManager.cancelAll()
    }

    private fun registerReceivers(){
        // Register broadcast receiver to listen to a "close app" notification
        val intentFilterClose = IntentFilter(INTENT_CLOSE_ACTIVITY)
        // The close receiver is registered as not exported. The two system Bluetooth broadcasts
        // use the plain registerReceiver call, and all three are unregistered in onDestroy.
        ContextCompat.registerReceiver(
            this,
            closeReceiver, intentFilterClose,
            ContextCompat.RECEIVER_NOT_EXPORTED
        )

        // Register broadcast receiver to listen when device disconnects
        val intentFilterBluetoothDisconnect = IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED)
        registerReceiver(
            disconnectReceiver,
            intentFilterBluetoothDisconnect
        )
        val intentFilterBluetoothOff = IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
        registerReceiver(bluetoothOffReceiver, intentFilterBluetoothOff)
    }

    /**
     * When permission is missing and a rationale is due, the dialog explains first and then
     * requests. Otherwise the request is made directly. When permission is already held, nothing
     * happens.
     */
    private fun checkRequestNotificationPermissions() {
        val rationale: Boolean = versionUtils.shouldShowRequestNotificationPermissionRationale(this)
        if (!versionUtils.hasPostNotificationsPermission(this)) {
            if (rationale) {
                // No permission and should explain why
                val dialog: DialogFragment = NotificationPermissionDialog()
                dialog.show(supportFragmentManager, "NotificationPermissionDialog")
            } else {
                versionUtils.requestPostNotifications(notificationPermissionLauncher)
            }
        }
    }

    /**
     * The layout is drawn under the system bars (see onCreate), so the app bar gets an
     * elevation-tinted drawable behind the status bar.
     */
    private fun setStatusBarElevation(appBarLayout: AppBarLayout){
        appBarLayout.statusBarForeground =
            MaterialShapeDrawable.createWithElevationOverlay(this)
    }

    /**
     * The current page's fragment handles back first. Only when it does not return true, including
     * when no fragment is found, does the activity disconnect, drop associations and finish.
     */
    private fun handleBackButton(){
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val pagePos = binding.fileListingPager.currentItem
                val fileListingFragment = fileListingPagerAdapter.getFragment(pagePos)
                if (fileListingFragment?.onBackPressed() != true ) {
                    viewModel.disconnect()
                    disassociateAllDevices()
                    finish()
                }
            }
        })

    }

    /**
     * ACTION_VIEW takes the data Uri, ACTION_SEND takes a single stream extra, and
     * ACTION_SEND_MULTIPLE replaces the whole list. Other actions add nothing. This runs on every
     * onCreate with the launching intent, and the menu is invalidated so the send button is
     * re-evaluated.
     */
    private fun addSharedUrlToViewModel(){
        val appIntent = intent
        val action = appIntent.action
        if (Intent.ACTION_VIEW == action){
            appIntent.data?.let { data ->
                viewModel.setSharedContentUri(data)
            }
        } else if (Intent.ACTION_SEND == action && appIntent.hasExtra(Intent.EXTRA_STREAM)) {
            IntentCompat.getParcelableExtra(appIntent, Intent.EXTRA_STREAM, Uri::class.java).let {
                if (it != null) {
                    viewModel.setSharedContentUri(it)
                }
            }
        } else if (Intent.ACTION_SEND_MULTIPLE == action
            && appIntent.hasExtra(Intent.EXTRA_STREAM)) {
            IntentCompat.getParcelableArrayListExtra(
                appIntent,
                Intent.EXTRA_STREAM,
                Uri::class.java
            ).let {
                if (it != null) {
                    viewModel.sharedContentUris = it
                }
            }
        }
        invalidateOptionsMenu()
    }

    /**
     * Explains why notifications are needed. Either OK or cancelling the dialog then shows the
     * system permission request through the hosting activity's launcher.
     */
    class NotificationPermissionDialog : DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return MaterialAlertDialogBuilder(requireActivity())
                .setTitle(getString(R.string.notifications_request))
                .setMessage(getString(R.string.notifications_request_rationale))
                .setPositiveButton(android.R.string.ok) { _, _ ->
                    val activity = activity
                    // The dialog can be detached, or hosted by another activity, so the launcher
                    // is reached only through a BoltOnActivity host.
                    if (activity is BoltOnActivity) {
                        versionUtils.requestPostNotifications(activity.notificationPermissionLauncher)
                    }
                }
                .create()
        }

        override fun onCancel(dialog: DialogInterface){
            val activity = activity
            if (activity is BoltOnActivity) {
                versionUtils.requestPostNotifications(activity.notificationPermissionLauncher)
            }
        }

    }

    /**
     * Shown after the Bluetooth permission is denied. Exit finishes the activity, and the other
     * button opens this app's details page in system settings.
     */
    class BluetoothPermissionDialog: DialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            return MaterialAlertDialogBuilder(requireActivity())
                .setTitle(getString(R.string.bluetooth_disabled))
                .setMessage(getString(R.string.bluetooth_denied_msg))
                .setPositiveButton(R.string.exit) { _, _ -> activity?.finish() }
                .setNegativeButton(R.string.android_app_settings_button) { _, _ ->
                    activity?.let {
                        val appSettingsIntent = Intent(
                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            "package:${it.packageName}".toUri()
                        )
                        appSettingsIntent.addCategory(Intent.CATEGORY_DEFAULT)
                        appSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        startActivity(appSettingsIntent)
                    }
                }
                .create()
        }
    }

    /**
     * An inner class so that it can reach NUM_FILE_PAGES and the activity's
     * supportFragmentManager.
     */
    private inner class FileListingPagerAdapter(fa: FragmentActivity) : FragmentStateAdapter(fa) {
        /**
         * Holds the last fragment built for each position. Fragments that the system restored,
         * after the screen turned, are found by the adapter's "f" + position tag instead.
         */
        val fragments = mutableMapOf<Int, FileListingFragment>()

        override fun getItemCount(): Int = NUM_FILE_PAGES
        override fun createFragment(position: Int): Fragment {
            // The listing type goes in the fragment arguments, so that a fragment restored by the
            // system after recreation keeps its type.
            val fileListingFragment = FileListingFragment()
            val args = Bundle()
            val fileListingType = getFileListingType(position)
            args.putSerializable(FILE_LISTING_FRAGMENT_LIST_TYPE, fileListingType)
            fileListingFragment.arguments = args

            fragments[position] = fileListingFragment
            return fileListingFragment
        }

        /**
         * Positions 0 and 1 map to USB and INTERNAL_ROUTES; every other position, including
         * out-of-range values, maps to INTERNAL_PLANS.
         */
        fun getFileListingType(position: Int): FileListingType {
            return when(position){
                0 -> FileListingType.USB
                1 -> FileListingType.INTERNAL_ROUTES
                else -> FileListingType.INTERNAL_PLANS
            }
        }

        /**
         * Looks in the local map first and then by tag. It returns null when neither has the
         * fragment, which handleBackButton treats as not handled.
         */
        fun getFragment(position: Int): FileListingFragment? {
            return fragments[position]
                ?: supportFragmentManager.findFragmentByTag("f$position") as FileListingFragment?
        }
    }

}
