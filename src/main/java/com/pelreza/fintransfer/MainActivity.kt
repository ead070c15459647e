/*
 * Runs a Bluetooth file-transfer screen that can either wait for an incoming connection or scan
 * for and connect to a nearby device. Discovery broadcasts fill two parallel lists that back the
 * device list. Both the receive path and the connect path end in attachSession, which replaces any
 * open FinTransferSession and runs its handshake before file picking is enabled. Sending uses the
 * files from the document picker. Session callbacks may arrive off the main thread, so each one
 * posts its view updates through runOnUiThread.
 */
package com.pelreza.fintransfer

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.pelreza.fintransfer.databinding.ActivityMainBinding
import kotlinx.coroutines.launch

/**
 * The activity hands itself to BluetoothController as the Callbacks target, so the sessions it
 * creates report status, confirmation codes, progress and received files back to this class.
 */
class MainActivity : AppCompatActivity(), FinTransferSession.Callbacks {

    lateinit var binding: ActivityMainBinding
    private lateinit var adapter: BluetoothAdapter
    private lateinit var controller: BluetoothController
    private var session: FinTransferSession? = null
    /**
     * devices and deviceLabels are parallel: index i in each refers to the same device. They are
     * appended together in ACTION_FOUND and cleared together in discover, and the list click
     * handler relies on that.
     */
    private val devices = mutableListOf<BluetoothDevice>()
    private val deviceLabels = mutableListOf<String>()
    private lateinit var deviceAdapter: ArrayAdapter<String>
    private var selectedDevice: BluetoothDevice? = null
    /**
     * Kept across sessions, so attachSession can enable sending right away when files were picked
     * before a connection existed.
     */
    var selectedFiles: List<Uri> = emptyList()

    /**
     * Only reports a denial. Each Bluetooth action checks the permissions again and asks again if
     * they are still missing.
     */
    private val permissionsLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        if (results.values.any { !it }) {
            toast("Bluetooth-oikeudet tarvitaan FinTransfer-lähisiirtoon.")
        }
    }

    private val filePicker: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenMultipleDocuments()
    ) { uris ->
        selectedFiles = uris
        // Sending needs both an open session and at least one file. An empty result, such as a
        // cancelled picker, disables the button and clears the text.
        binding.sendButton.isEnabled = session != null && uris.isNotEmpty()
        binding.progressText.text =
            if (uris.isEmpty()) "" else "Valittu ${uris.size} tiedosto(a)."
        // Asks to keep read access to each URI. A failure for a URI is ignored and the selection
        // still stands.
        for (uri in uris) {
            try {
                contentResolver.takePersistableUriPermission(
                    uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION
                )
            } catch (_: Exception) {
            }
        }
    }

    private val discoveryReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    val device =
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            intent.getParcelableExtra(
                                BluetoothDevice.EXTRA_DEVICE,
                                BluetoothDevice::class.java
                            )
                        } else {
                            @Suppress("DEPRECATION")
                            intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        } ?: return
                    // Discovery can report the same device more than once, so entries are
                    // deduplicated by hardware address.
                    if (devices.any { it.address == device.address }) return
                    devices.add(device)
                    // Reading the name can throw SecurityException when the connect permission is
                    // missing, and a null name also falls back to the generic label.
                    val name = try {
                        device.name ?: "Bluetooth-laite"
                    } catch (_: SecurityException) {
                        "Bluetooth-laite"
                    }
                    deviceLabels.add("$name  •  ${device.address}")
                    deviceAdapter.notifyDataSetChanged()
                }
                // Reports how many unique devices the finished scan found.
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    onStatus(
                        if (devices.isEmpty()) {
                            "Laitteita ei löytynyt. Varmista, että vastaanottava laite on löydettävissä."
                        } else {
                            "Löytyi ${devices.size} laitetta. Valitse vastaanottava FinTransfer-laite."
                        }
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val manager = getSystemService(BluetoothManager::class.java)
        val localAdapter = manager.adapter
        // With no Bluetooth hardware the activity finishes before controller is assigned or the
        // receiver is registered. onDestroy guards both cases.
        if (localAdapter == null) {
            toast("Tässä laitteessa ei ole Bluetoothia.")
            finish()
            return
        }
        adapter = localAdapter
        controller = BluetoothController(adapter, contentResolver, this)
        deviceAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_single_choice,
            deviceLabels
        )
        binding.deviceList.adapter = deviceAdapter
        // Does not block, because the actions check permissions again when the user taps them.
        requestBluetoothPermissions()

        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // Stays registered for the activity's whole lifetime and is unregistered in onDestroy.
        registerReceiver(discoveryReceiver, filter)

        // position indexes devices directly, which works only while it stays aligned with
        // deviceLabels.
        binding.deviceList.setOnItemClickListener { _, _, position, _ ->
            selectedDevice = devices[position]
            binding.connectButton.isEnabled = true
        }
        binding.receiveButton.setOnClickListener { startReceiving() }
        binding.discoverButton.setOnClickListener { discover() }
        binding.connectButton.setOnClickListener { connectSelected() }
        binding.pickButton.setOnClickListener {
            filePicker.launch(arrayOf("image/*", "video/*", "application/octet-stream", "*/*"))
        }
        binding.sendButton.setOnClickListener { sendSelected() }
        // Answers the pending onConfirmationRequired prompt. The panel is hidden whether or not a
        // session exists.
        binding.acceptButton.setOnClickListener {
            session?.confirm(true)
            binding.confirmPanel.visibility = View.GONE
        }
        binding.rejectButton.setOnClickListener {
            session?.confirm(false)
            binding.confirmPanel.visibility = View.GONE
        }

        // Deep link fintransfer://receive starts receiving right away
        if (intent?.data?.scheme == "fintransfer" && intent?.data?.host == "receive") {
            startReceiving()
        }
    }

    override fun onDestroy() {
        try {
            // Wrapped because the receiver was never registered if onCreate returned early.
            unregisterReceiver(discoveryReceiver)
        } catch (_: Exception) {
        }
        // The session is closed before the controller that created it.
        session?.close()
        if (::controller.isInitialized) {
            controller.close()
        }
        super.onDestroy()
    }

    private fun requiredPermissions(): Array<String> {
        // On API 31 and above, scanning, connecting and advertising each need their own runtime
        // permission. Older versions need fine location for discovery results.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE
            )
        } else {
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
    }

    private fun requestBluetoothPermissions() {
        val missing = requiredPermissions().filter {
            ContextCompat.checkSelfPermission(this, it) !=
                PackageManager.PERMISSION_GRANTED
        }
        if (missing.isNotEmpty()) {
            permissionsLauncher.launch(missing.toTypedArray())
        }
    }

    private fun hasPermissions(): Boolean {
        return requiredPermissions().all {
            ContextCompat.checkSelfPermission(this, it) ==
                PackageManager.PERMISSION_GRANTED
        }
    }

    private fun startReceiving() {
        // Returns after asking, so the user must tap again once permission is granted.
        if (!hasPermissions()) {
            requestBluetoothPermissions()
            return
        }
        if (!adapter.isEnabled) {
            toast("Laita Bluetooth päälle ensin.")
            return
        }
        // Asks the system to make this device discoverable for 300 seconds, shown to the user as a
        // system dialog.
        val discoverable = Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE)
            .putExtra(BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, 300)
        startActivity(discoverable)
        binding.receiveButton.isEnabled = false
        onStatus("FinTransfer-palvelu julkaistaan. Odotetaan Bluetooth-yhteyttä…")
        // listen suspends until a peer connects. The finally block re-enables the button after
        // success or failure, so receiving can start again.
        lifecycleScope.launch {
            try {
                attachSession(controller.listen())
            } catch (e: Exception) {
                onStatus("Vastaanottoa ei voitu aloittaa: ${e.message}")
            } finally {
                binding.receiveButton.isEnabled = true
            }
        }
    }

    private fun discover() {
        if (!hasPermissions()) {
            requestBluetoothPermissions()
            return
        }
        if (!adapter.isEnabled) {
            toast("Laita Bluetooth päälle ensin.")
            return
        }
        // A new scan starts from empty lists and no selection, so a stale position cannot point
        // into the new list.
        devices.clear()
        deviceLabels.clear()
        deviceAdapter.notifyDataSetChanged()
        selectedDevice = null
        binding.connectButton.isEnabled = false
        // Any scan already running is cancelled first, so startDiscovery begins a fresh scan.
        if (adapter.isDiscovering) adapter.cancelDiscovery()
        onStatus("Etsitään Bluetooth-laitteita…")
        // startDiscovery returns false when the scan cannot start. Results otherwise arrive
        // through discoveryReceiver.
        if (!adapter.startDiscovery()) {
            onStatus("Bluetooth-hakua ei voitu käynnistää.")
        }
    }

    private fun connectSelected() {
        // Does nothing until a list row has been clicked.
        val device = selectedDevice ?: return
        if (!hasPermissions()) {
            requestBluetoothPermissions()
            return
        }
        binding.connectButton.isEnabled = false
        onStatus("Yhdistetään. Android voi pyytää Bluetooth-paritusta…")
        lifecycleScope.launch {
            try {
                attachSession(controller.connect(device))
            } catch (e: Exception) {
                onStatus("Yhdistäminen epäonnistui: ${e.message}")
            } finally {
                binding.connectButton.isEnabled = true
            }
        }
    }

    /**
     * At most one session is held, because the previous one is closed before the new one is
     * stored. If handshake throws, the exception reaches the caller's catch with the new session
     * already stored but the pick button still unchanged.
     */
    private suspend fun attachSession(next: FinTransferSession) {
        session?.close()
        session = next
        onStatus("Bluetooth-yhteys muodostettu. Luodaan salattu FinTransfer-istunto…")
        next.handshake()
        binding.pickButton.isEnabled = true
        binding.sendButton.isEnabled = selectedFiles.isNotEmpty()
    }

    private fun sendSelected() {
        val activeSession = session ?: return
        // A send without files is ignored, which matches the button's enabled state.
        if (selectedFiles.isEmpty()) return
        binding.sendButton.isEnabled = false
        lifecycleScope.launch {
            try {
                activeSession.sendFiles(selectedFiles)
                // Full progress is shown only when sendFiles returns without throwing.
                onProgress(100, "Siirto valmis.")
            } catch (e: Exception) {
                onStatus("Siirto epäonnistui: ${e.message}")
            } finally {
                binding.sendButton.isEnabled = true
            }
        }
    }

    override fun onStatus(text: String) {
        runOnUiThread { binding.statusText.text = text }
    }

    /**
     * Shows the code from the session. acceptButton or rejectButton then passes the user's answer
     * back through confirm.
     */
    override fun onConfirmationRequired(code: String) {
        runOnUiThread {
            binding.confirmCode.text = code
            binding.confirmPanel.visibility = View.VISIBLE
        }
    }

    override fun onProgress(percent: Int, text: String) {
        runOnUiThread {
            // Clamps out-of-range values, so 130 shows as 100 and -5 shows as 0.
            binding.progressBar.progress = percent.coerceIn(0, 100)
            binding.progressText.text = text
        }
    }

    /**
     * Only the name is shown. The uri is not used here.
     */
    override fun onFileReceived(uri: Uri, name: String) {
        runOnUiThread {
            binding.progressText.text = "Tallennettu Lataukset/FinTransfer-kansioon: $name"
        }
    }

    private fun toast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }
}
