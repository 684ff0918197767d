/*
 * Shows a screen where the user picks a Bluetooth adapter, either from the already paired devices
 * or from a new search, and returns the chosen address and transport to the calling activity.
 * onCreate fills the paired list from BluetoothManager, attaches a DeviceAdapter to each list and
 * registers a receiver for classic discovery broadcasts. The scan button runs either classic
 * discovery, whose results arrive through bluetoothReceiver, or a BLE scan, whose results arrive
 * through scanCallback and which finishScan stops after 10 seconds. Both paths append to
 * availableDevices and skip any address already in either list. Picking a row stops both searches
 * and finishes with RESULT_OK, "device_address" and "use_ble".
 */
package com.evlenor.obdscanner.ui

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.databinding.ActivityDeviceListBinding

class DeviceListActivity : AppCompatActivity() {

    companion object {
        private const val TAG = "DEVICE_LIST"
    }

    private lateinit var binding: ActivityDeviceListBinding
    private lateinit var bluetoothManager: BluetoothManager

    /**
     * These lists are the live backing data of the two adapters, so every change must be followed
     * by a matching notify call on the same adapter.
     */
    private val pairedDevices = ArrayList<BluetoothDevice>()
    private val availableDevices = ArrayList<BluetoothDevice>()
    private lateinit var pairedAdapter: DeviceAdapter
    private lateinit var availableAdapter: DeviceAdapter

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set only while a BLE scan is started, so stopBleScan calls stopScan only when a scan may be
     * running and can otherwise be called at any time.
     */
    private var bleScanning = false

    /**
     * Results are moved onto the UI thread because the device lists and adapters are also changed
     * there. The scanner reports the same device repeatedly, so the address check keeps a single
     * row per device.
     */
    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            runOnUiThread {
                if (availableDevices.none { it.address == result.device.address } &&
                    pairedDevices.none { it.address == result.device.address }
                ) {
                    availableDevices.add(result.device)
                    // The new item is always at the last index. For example, with 2 entries the
                    // added device sits at index 2, so only that row is inserted.
                    availableAdapter.notifyItemInserted(availableDevices.size - 1)
                }
            }
        }

        // Resets the spinner and scan button through stopBleScan and shows the numeric error code
        // to the user.
        override fun onScanFailed(errorCode: Int) {
            runOnUiThread {
                stopBleScan()
                Toast.makeText(this@DeviceListActivity, "Busca BLE falhou ($errorCode)", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Kept as a single field so that removeCallbacks in stopBleScan can cancel the exact instance
     * posted by startBleScan.
     */
    private val finishScan = Runnable { stopBleScan() }

    private val bluetoothReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                BluetoothDevice.ACTION_FOUND -> {
                    // Android 13 and later use the typed getParcelableExtra overload, and older
                    // versions fall back to the deprecated untyped one.
                    val device = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE, BluetoothDevice::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE)
                    }
                    device?.let {
                        val name = it.name ?: "Desconhecido"
                        Logger.info(TAG, "Dispositivo encontrado: $name - ${it.address}")
                        // A device that is already listed, or that is already paired, is logged
                        // but not added again.
                        if (availableDevices.none { d -> d.address == it.address } &&
                            pairedDevices.none { d -> d.address == it.address }) {
                            availableDevices.add(it)
                            availableAdapter.notifyItemInserted(availableDevices.size - 1)
                        }
                    }
                }
                BluetoothAdapter.ACTION_DISCOVERY_STARTED -> {
                    Logger.info(TAG, "Descoberta iniciada")
                    binding.progressScanning.visibility = View.VISIBLE
                    binding.btnScan.text = getString(R.string.scanning)
                    binding.btnScan.isEnabled = false
                }
                BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
                    Logger.info(TAG, "Descoberta finalizada")
                    binding.progressScanning.visibility = View.GONE
                    binding.btnScan.text = getString(R.string.btn_scan_devices)
                    binding.btnScan.isEnabled = true

                    // The "no devices" toast depends on the whole list, so it also fires if the
                    // last search found nothing.
                    if (availableDevices.isEmpty()) {
                        Toast.makeText(this@DeviceListActivity, R.string.no_devices_found, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDeviceListBinding.inflate(layoutInflater)
        setContentView(binding.root)

        Logger.info(TAG, "DeviceListActivity criada")
        bluetoothManager = SuzukiOBDApp.bluetoothManager

        // The order matters. setupRecyclerViews must run before loadPairedDevices, because
        // loadPairedDevices notifies the lateinit pairedAdapter and would throw if that adapter
        // were not yet assigned.
        setupToolbar()
        setupRecyclerViews()
        loadPairedDevices()
        setupButtons()
        registerBluetoothReceiver()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener { finish() }
    }

    private fun setupRecyclerViews() {
        // Paired devices
        pairedAdapter = DeviceAdapter(pairedDevices) { device ->
            selectDevice(device)
        }
        binding.rvPairedDevices.layoutManager = LinearLayoutManager(this)
        binding.rvPairedDevices.adapter = pairedAdapter

        // Available devices
        availableAdapter = DeviceAdapter(availableDevices) { device ->
            selectDevice(device)
        }
        binding.rvAvailableDevices.layoutManager = LinearLayoutManager(this)
        binding.rvAvailableDevices.adapter = availableAdapter
    }

    private fun loadPairedDevices() {
        Logger.info(TAG, "Carregando dispositivos pareados...")
        // If getPairedDevices throws SecurityException, the list stays cleared, the adapter is not
        // notified and only an error is logged.
        try {
            pairedDevices.clear()
            val devices = bluetoothManager.getPairedDevices()
            pairedDevices.addAll(devices)
            pairedAdapter.notifyDataSetChanged()
            Logger.info(TAG, "Dispositivos pareados: ${pairedDevices.size}")

            pairedDevices.forEach { device ->
                val name = device.name ?: "Sem nome"
                Logger.debug(TAG, "  - $name (${device.address})")
            }
        } catch (e: SecurityException) {
            Logger.error(TAG, "Erro ao carregar dispositivos: ${e.message}")
        }
    }

    private fun setupButtons() {
        binding.btnScan.setOnClickListener {
            // The index of each option decides the action in the click handler: 0 starts classic
            // discovery and 1 starts a BLE scan.
            val options = arrayOf(
                "Bluetooth clássico (pareado)",
                "BLE — VIECAR e compatíveis FFF0"
            )
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Buscar adaptador")
                .setItems(options) { _, which ->
                    if (which == 0) {
                        // Stops any BLE scan first so that the two searches never run together and
                        // share the spinner.
                        stopBleScan()
                        startDiscovery()
                    } else {
                        startBleScan()
                    }
                }
                .show()
        }
    }

    private fun startDiscovery() {
        Logger.info(TAG, "Iniciando descoberta de dispositivos...")
        availableDevices.clear()
        availableAdapter.notifyDataSetChanged()

        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            // A discovery that is already running is cancelled so that startDiscovery begins a
            // fresh inquiry. When there is no default adapter, the null-safe calls do nothing and
            // no message is shown.
            if (adapter?.isDiscovering == true) {
                adapter.cancelDiscovery()
            }
            adapter?.startDiscovery()
        } catch (e: SecurityException) {
            Logger.error(TAG, "Erro ao iniciar descoberta: ${e.message}")
            Toast.makeText(this, "Sem permissão para buscar dispositivos", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Cancels both kinds of search before asking for the transport, so no further results change
     * the lists while the dialog is open.
     */
    private fun selectDevice(device: BluetoothDevice) {
        Logger.info(TAG, "Dispositivo selecionado: ${device.name ?: device.address}")

        try {
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        } catch (_: SecurityException) {
        }
        stopBleScan()

        androidx.appcompat.app.AlertDialog.Builder(this)
            .setTitle("Conectar ${device.name ?: "adaptador"}")
            .setItems(arrayOf("Bluetooth clássico", "BLE (FFF0 / FFF2 / FFF1)")) { _, which ->
                val resultIntent = Intent().apply {
                    putExtra("device_address", device.address)
                    putExtra("use_ble", which == 1)
                }
                setResult(RESULT_OK, resultIntent)
                finish()
            }
            .setNegativeButton("Voltar", null)
            .show()
    }

    @Suppress("DEPRECATION")
    private fun startBleScan() {
        // Stops a previous scan and its pending timeout first, so that only one scan and one
        // finishScan post exist at a time.
        stopBleScan()
        availableDevices.clear()
        availableAdapter.notifyDataSetChanged()

        try {
            val adapter = BluetoothAdapter.getDefaultAdapter()
            adapter?.cancelDiscovery()
            // With Bluetooth off there is no LE scanner. The thrown message then reaches the catch
            // block, which shows it as a long toast.
            val scanner = adapter?.bluetoothLeScanner
                ?: throw IllegalStateException("Ative o Bluetooth")
            // The flag is set before startScan so that, if startScan throws, the stopBleScan call
            // in the catch block still attempts stopScan.
            bleScanning = true
            binding.progressScanning.visibility = View.VISIBLE
            binding.btnScan.isEnabled = false
            binding.btnScan.text = "Buscando BLE…"
            scanner.startScan(scanCallback)
            // Schedules the automatic stop 10,000 ms (10 seconds) after the scan starts.
            handler.postDelayed(finishScan, 10_000)
        } catch (e: Exception) {
            stopBleScan()
            Toast.makeText(this, e.message ?: "Busca BLE indisponível", Toast.LENGTH_LONG).show()
        }
    }

    @Suppress("DEPRECATION")
    private fun stopBleScan() {
        // Removes the pending timeout first, so a manual stop is not followed by a second stop
        // later.
        handler.removeCallbacks(finishScan)
        if (bleScanning) {
            // runCatching swallows any exception from stopScan, so the UI reset below always runs.
            runCatching {
                BluetoothAdapter.getDefaultAdapter()?.bluetoothLeScanner?.stopScan(scanCallback)
            }
        }
        bleScanning = false
        // The spinner and button are reset even when no BLE scan was running.
        binding.progressScanning.visibility = View.GONE
        binding.btnScan.isEnabled = true
        binding.btnScan.text = getString(R.string.btn_scan_devices)
    }

    private fun registerBluetoothReceiver() {
        val filter = IntentFilter().apply {
            addAction(BluetoothDevice.ACTION_FOUND)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED)
            addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        }
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts from the system or this app, as the
        // ContextCompat flags define.
        ContextCompat.registerReceiver(this, bluetoothReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onDestroy() {
        // The BLE scan is stopped while the binding is still in use. Classic discovery is then
        // cancelled, and the receiver is removed last.
        stopBleScan()
        super.onDestroy()
        try {
            BluetoothAdapter.getDefaultAdapter()?.cancelDiscovery()
        } catch (_: SecurityException) {
        }
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver is not
            // registered, and that case is ignored.
            unregisterReceiver(bluetoothReceiver)
        } catch (_: IllegalArgumentException) {}
        Logger.info(TAG, "DeviceListActivity destruída")
    }

    // Inner adapter class
    inner class DeviceAdapter(
        private val devices: List<BluetoothDevice>,
        private val onClick: (BluetoothDevice) -> Unit
    ) : RecyclerView.Adapter<DeviceAdapter.ViewHolder>() {

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val tvName: TextView = view.findViewById(R.id.tvDeviceName)
            val tvAddress: TextView = view.findViewById(R.id.tvDeviceAddress)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_device, parent, false)
            return ViewHolder(view)
        }

        /**
         * Reading the device name can throw SecurityException, so both a null name and a refused
         * read show the same fallback label.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val device = devices[position]
            holder.tvName.text = try {
                device.name ?: "Dispositivo Desconhecido"
            } catch (_: SecurityException) {
                "Dispositivo Desconhecido"
            }
            holder.tvAddress.text = device.address
            // The listener captures the bound device rather than the position, so a click always
            // reports the row that was shown.
            holder.itemView.setOnClickListener { onClick(device) }
        }

        /**
         * The count reads the shared list directly, so it reflects changes only after the activity
         * sends the matching notify call.
         */
        override fun getItemCount() = devices.size
    }
}
