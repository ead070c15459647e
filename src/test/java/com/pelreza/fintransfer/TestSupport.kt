package com.pelreza.fintransfer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothServerSocket
import android.content.Intent
import android.net.Uri
import android.os.Looper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowBluetoothAdapter

/** Remembers the server socket that the app listens on, so that a test can connect a peer to it. */
@Implements(BluetoothAdapter::class)
class RecordingBluetoothAdapter : ShadowBluetoothAdapter() {
    @Implementation
    override fun listenUsingRfcommWithServiceRecord(name: String, uuid: UUID): BluetoothServerSocket =
        super.listenUsingRfcommWithServiceRecord(name, uuid).also { server = it }

    companion object {
        @Volatile var server: BluetoothServerSocket? = null
    }
}

/** The peer phone's screen: what its session reports. */
class PeerScreen : FinTransferSession.Callbacks {
    val code = CompletableDeferred<String>()
    val received = CopyOnWriteArrayList<Pair<Uri, String>>()
    override fun onStatus(text: String) {}
    override fun onConfirmationRequired(code: String) { this.code.complete(code) }
    override fun onProgress(percent: Int, text: String) {}
    override fun onFileReceived(uri: Uri, name: String) { received.add(uri to name) }
}

val application get() = RuntimeEnvironment.getApplication()
val bluetooth: BluetoothAdapter get() = application.getSystemService(BluetoothManager::class.java).adapter

/** Starts the app with the Bluetooth permissions granted and Bluetooth on. */
fun startApp(intent: Intent? = null): MainActivity {
    RecordingBluetoothAdapter.server = null
    shadowOf(application).grantPermissions(
        Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE
    )
    shadowOf(bluetooth).setEnabled(true)
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
}

fun found(device: BluetoothDevice) {
    application.sendBroadcast(Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Lets the main looper run until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30_000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out: $what" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

/** Runs blocking work off the main thread while the main looper keeps running. */
fun <T> offMain(block: suspend () -> T): T {
    val job = CoroutineScope(Dispatchers.IO).async { block() }
    waitUntil("background work") { job.isCompleted }
    @Suppress("OPT_IN_USAGE")
    return job.getCompleted()
}
