package com.dortezo.bolton.stubs

import android.app.Activity
import android.app.PendingIntent
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.companion.CompanionDeviceManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity

/**
 * Plays the system's part around the app under Robolectric (a host stand-in): starts the app the
 * way the launcher does, through the manifest, and answers what the app asks of the system as a
 * user would: permission prompts, the Bluetooth-enable request, the companion-device chooser (with
 * [device], or cancelled) and the document pickers (with [picks]).
 */
class AndroidHost(var device: SimulatedBolt? = null) {
    val app = RuntimeEnvironment.getApplication()!!
    val adapter: BluetoothAdapter = app.getSystemService(BluetoothManager::class.java).adapter
    /** Permissions that the user refuses at the prompt; all others are granted. */
    val refused = mutableSetOf<String>()
    var acceptBluetoothEnable = true
    /** Answers to the document pickers, in order; none left cancels the picker. */
    val picks = ArrayDeque<Uri>()
    /** The toolbar titles seen, in order. */
    val titles = mutableListOf<String?>()
    /** Every request the app made of the system, in order. */
    val requests = mutableListOf<Intent>()
    lateinit var controller: ActivityController<out Activity>
    val activity: Activity get() = controller.get()

    private var answeredAssociation: CompanionDeviceManager.Callback? = null
    private var answeredChooser: ShadowActivity.IntentSenderRequest? = null

    init {
        device?.attach(app)
        PickerFiles.register()
    }

    fun launcherIntent(): Intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!

    /** Starts the activity that the manifest resolves [intent] to, as the system does. */
    fun launch(intent: Intent = launcherIntent()): Activity {
        val name = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        val activityClass = Class.forName(name).asSubclass(Activity::class.java)
        controller = Robolectric.buildActivity(activityClass, Intent(intent).setClassName(app, name)).setup()
        settle()
        return activity
    }

    /** Runs the main looper and answers the system requests until none is left. */
    fun settle() {
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            val title = (activity as? AppCompatActivity)?.supportActionBar?.title?.toString()
            if (title != titles.lastOrNull()) titles.add(title)
        } while (answer())
    }

    /** Settles until [done] holds, while the app's background work runs. */
    fun waitUntil(what: String = "condition", done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            settle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun screenshot(file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun answer(): Boolean {
        val activity = activity
        val association = shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).lastAssociationCallback
        if (association != null && association !== answeredAssociation) {
            answeredAssociation = association
            val chooser = PendingIntent.getActivity(app, 0, Intent(CHOOSER), PendingIntent.FLAG_IMMUTABLE)
            association.onAssociationPending(chooser.intentSender)
            return true
        }
        val chooser = shadowOf(activity).lastIntentSenderRequest
        if (chooser != null && chooser !== answeredChooser) {
            answeredChooser = chooser
            requests.add(Intent(CHOOSER))
            val device = device
            val data = device?.let {
                shadowOf(app.getSystemService(CompanionDeviceManager::class.java)).addAssociation(it.address)
                Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE,
                    ScanResult(adapter.getRemoteDevice(it.address), null, -50, 0))
            }
            (activity as ComponentActivity).activityResultRegistry.dispatchResult(
                chooser.requestCode, if (data != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, data)
            return true
        }
        val request = shadowOf(activity).nextStartedActivityForResult ?: return false
        val intent = request.intent
        // The chooser itself, started by the intent sender answered above.
        if (intent.action == CHOOSER) return true
        requests.add(intent)
        when (intent.action) {
            PackageManager.ACTION_REQUEST_PERMISSIONS -> {
                val names = intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
                val granted = names.filter { it !in refused }
                shadowOf(app).grantPermissions(*granted.toTypedArray())
                val results = IntArray(names.size) {
                    if (names[it] in refused) PackageManager.PERMISSION_DENIED else PackageManager.PERMISSION_GRANTED
                }
                shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, Intent()
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                    .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
            }
            BluetoothAdapter.ACTION_REQUEST_ENABLE -> {
                if (acceptBluetoothEnable) shadowOf(adapter).setEnabled(true)
                shadowOf(activity).receiveResult(intent,
                    if (acceptBluetoothEnable) Activity.RESULT_OK else Activity.RESULT_CANCELED, null)
            }
            else -> {
                val pick = picks.removeFirstOrNull()
                if (pick != null && intent.action == Intent.ACTION_CREATE_DOCUMENT) {
                    // The document the picker creates, open for writing.
                    shadowOf(app.contentResolver).registerOutputStreamSupplier(pick) {
                        PickerFiles.fileOf(pick).outputStream()
                    }
                }
                shadowOf(activity).receiveResult(intent,
                    if (pick != null) Activity.RESULT_OK else Activity.RESULT_CANCELED, pick?.let { Intent().setData(it) })
            }
        }
        return true
    }

    companion object {
        const val CHOOSER = "android.companion.CHOOSER"
    }
}
