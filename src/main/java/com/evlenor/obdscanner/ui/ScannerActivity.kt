/*
 * Home screen that follows the connection state, hosts the module tabs and opens the other
 * screens. A collector of AppConfig.modern rebuilds the pager adapter and its tab mediator
 * whenever the style setting changes. Two more collectors record a new DataHistory session on each
 * validated connection, plus every reading that carries an ECU. The file also holds helpers shared
 * with the classic dashboard: showConnection binds the state views, CarConnection owns the device
 * picker and the connect toggle, and onMainMenuItem handles the common menu.
 */
package com.evlenor.obdscanner.ui

import android.app.Activity
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.BuildConfig
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.data.DataHistory
import com.evlenor.obdscanner.databinding.ActivityScannerBinding
import com.evlenor.obdscanner.ui.adapter.ModulePagerAdapter
import com.evlenor.obdscanner.update.AppUpdates
import com.google.android.material.tabs.TabLayoutMediator
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Tela inicial: estado da conexão, abas Motor / Falhas / Câmbio e os atalhos para as demais telas.
 */
class ScannerActivity : AppCompatActivity() {

    private lateinit var binding: ActivityScannerBinding
    private lateinit var connection: CarConnection
    private var mediator: TabLayoutMediator? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityScannerBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Must be created here, because CarConnection registers an activity result launcher, which
        // is only allowed before the activity is started.
        connection = CarConnection(this)

        binding.btnConnectCar.setOnClickListener { connection.toggle() }
        binding.btnInjection.setOnClickListener { startActivity(Intent(this, InjectionAnalysisActivity::class.java)) }
        binding.btnClearDtc.setOnClickListener {
            // This button reads the fault codes and switches to the fault tab.
            lifecycleScope.launch { SuzukiOBDApp.obdManager.readDTCCodes() }
            binding.viewPager.currentItem = ModulePagerAdapter.TAB_DTC
        }
        binding.btnMenu.setOnClickListener {
            PopupMenu(this, binding.btnMenu).apply {
                menuInflater.inflate(R.menu.main_menu, menu)
                setOnMenuItemClickListener { onMainMenuItem(it) }
            }.show()
        }
        binding.btnMore.setOnClickListener { showMore() }
        binding.btnUpdates.setOnClickListener { checkUpdates() }

        lifecycleScope.launch {
            // The old mediator is detached before the new adapter is set, so only one mediator is
            // linked to the tab layout at a time.
            AppConfig.modern.collect { modern ->
                mediator?.detach()
                binding.viewPager.adapter = ModulePagerAdapter(this@ScannerActivity, modern)
                mediator = TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
                    tab.text = ModulePagerAdapter.TITLES[position]
                }.also { it.attach() }
            }
        }
        showConnection(binding.statusDot, binding.tvConnectionStatus, binding.tvDeviceName, binding.btnConnectCar)
        lifecycleScope.launch {
            SuzukiOBDApp.obdManager.readStatus.collect { binding.tvSubStatus.text = it }
        }
        // Records the session for the CSV export: a new session per validated connection, then
        // every reading that an ECU answered.
        lifecycleScope.launch {
            SuzukiOBDApp.isElmInitialized.collect { if (it) DataHistory.startSession() }
        }
        lifecycleScope.launch {
            // Readings without an ECU are skipped, so only readings an ECU answered reach the
            // export.
            SuzukiOBDApp.obdManager.vehicleData.collect { if (it.ecu != null) DataHistory.addDataPoint(it) }
        }
    }

    private fun showMore() {
        val screens = listOf(
            "Configurações" to SettingsActivity::class.java,
            "Informações da ECU" to EcuInfoActivity::class.java,
            "Guia de diagnóstico" to DiagnosticGuideActivity::class.java,
            "Novidades" to WhatsNewActivity::class.java,
            "Painel clássico" to MainActivity::class.java
        )
        // Picking an item opens the matching screen by its index in the list.
        AlertDialog.Builder(this)
            .setItems(screens.map { it.first }.toTypedArray()) { _, which ->
                startActivity(Intent(this, screens[which].second))
            }
            .show()
    }

    private fun checkUpdates() {
        lifecycleScope.launch {
            try {
                val release = AppUpdates().latest()
                // Compares the release with the installed version code. The dialog then names the
                // installed version.
                if (release.newerThan(BuildConfig.VERSION_CODE)) {
                    AlertDialog.Builder(this@ScannerActivity)
                        .setTitle("Nova versão ${release.version}")
                        .setMessage("Você usa a versão ${BuildConfig.VERSION_NAME}.")
                        .setPositiveButton("Baixar") { _, _ ->
                            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(release.download)))
                        }
                        .setNegativeButton("Depois", null)
                        .show()
                } else {
                    Toast.makeText(this@ScannerActivity, "Você já usa a versão mais recente", Toast.LENGTH_SHORT).show()
                }
            } catch (e: CancellationException) {
                // Rethrown so that leaving the screen cancels the check instead of showing a
                // toast.
                throw e
            } catch (e: Exception) {
                // Any other failure of the update check shows its message, or a generic text when
                // it has none.
                Toast.makeText(this@ScannerActivity, e.message ?: "Falha ao consultar atualizações", Toast.LENGTH_LONG).show()
            }
        }
    }
}

/** Shows the connection's colour and state, the device and the connect button's label as they change. */
internal fun AppCompatActivity.showConnection(indicator: View, status: TextView, device: TextView, button: TextView) {
    lifecycleScope.launch {
        // Collected on the activity's lifecycle scope, so updates stop when the activity is
        // destroyed. Each state maps to exactly one colour and one label.
        SuzukiOBDApp.connectionState.collect { state ->
            val (color, text) = when (state) {
                ConnectionState.CONNECTED -> R.color.status_connected to R.string.status_connected
                ConnectionState.CONNECTING -> R.color.status_connecting to R.string.status_connecting
                ConnectionState.DISCONNECTED -> R.color.status_disconnected to R.string.status_disconnected
                ConnectionState.ERROR -> R.color.status_error to R.string.status_error
            }
            indicator.backgroundTintList = ColorStateList.valueOf(getColor(color))
            status.text = getString(text)
            // The button offers disconnect only while CONNECTED. During CONNECTING it still shows
            // the connect label.
            button.text = getString(if (state == ConnectionState.CONNECTED) R.string.btn_disconnect else R.string.btn_connect)
        }
    }
    lifecycleScope.launch {
        // A null name clears the device label.
        SuzukiOBDApp.bluetoothManager.connectedDeviceName.collect { device.text = it ?: "" }
    }
}

/**
 * Connect button of both dashboards: when disconnected it opens the device list and connects to
 * the device picked there; when connected it disconnects. Create it in onCreate.
 */
internal class CarConnection(private val activity: AppCompatActivity, private val beforeConnect: () -> Unit = {}) {
    private val picker = activity.registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        // A cancelled picker, or one that returns no data, does nothing. An address the manager
        // cannot resolve to a device shows the connection-failed toast.
        if (result.resultCode != Activity.RESULT_OK || data == null) return@registerForActivityResult
        val device = data.getStringExtra("device_address")?.let { SuzukiOBDApp.bluetoothManager.getDevice(it) }
        if (device == null) {
            Toast.makeText(activity, R.string.error_connection_failed, Toast.LENGTH_SHORT).show()
            return@registerForActivityResult
        }
        // Runs only after a device has been resolved, right before the connect call.
        beforeConnect()
        SuzukiOBDApp.instance.connect(device, data.getBooleanExtra("use_ble", false)) { outcome ->
            Toast.makeText(activity, outcome.message, Toast.LENGTH_LONG).show()
        }
    }

    fun toggle() {
        // DISCONNECTED and ERROR open the picker. CONNECTED and CONNECTING both call disconnect.
        if (SuzukiOBDApp.connectionState.value == ConnectionState.DISCONNECTED ||
            SuzukiOBDApp.connectionState.value == ConnectionState.ERROR
        ) {
            picker.launch(Intent(activity, DeviceListActivity::class.java))
        } else {
            SuzukiOBDApp.instance.disconnect()
        }
    }
}

/** The main menu's actions, shared by the scanner and the classic dashboard. */
internal fun AppCompatActivity.onMainMenuItem(item: MenuItem): Boolean {
    when (item.itemId) {
        R.id.menu_diagnostic -> startActivity(Intent(this, DiagnosticActivity::class.java))
        R.id.menu_transmission -> startActivity(Intent(this, TransmissionActivity::class.java))
        R.id.menu_advanced -> startActivity(Intent(this, AdvancedActivity::class.java))
        R.id.menu_logs -> startActivity(Intent(this, LogViewerActivity::class.java))
        R.id.menu_export_data -> exportReadings()
        R.id.menu_demo_mode -> startActivity(Intent(this, MainActivity::class.java).putExtra(MainActivity.EXTRA_DEMO, true))
        // Flips the style setting, and the collector in ScannerActivity then rebuilds the tabs.
        R.id.menu_classic_view -> AppConfig.setModern(!AppConfig.modern.value)
        R.id.menu_about -> AlertDialog.Builder(this)
            .setTitle(DeloriaStyle.wordmark())
            .setMessage("Versão ${BuildConfig.VERSION_NAME}\nScanner OBD-II somente leitura para ELM327.")
            .setPositiveButton("OK", null)
            .setNeutralButton("Novidades") { _, _ -> startActivity(Intent(this, WhatsNewActivity::class.java)) }
            .show()
        else -> return false
    }
    // Every handled item returns true. Unknown items return false above, so the caller can pass
    // them on.
    return true
}

private fun AppCompatActivity.exportReadings() {
    // Nothing is written when no reading has been recorded in this session.
    if (DataHistory.getHistory().isEmpty()) {
        Toast.makeText(this, "Nenhuma leitura registrada nesta sessão", Toast.LENGTH_SHORT).show()
        return
    }
    try {
        // Exports go to an "exports" folder in the cache, which is created if it is missing.
        val directory = File(cacheDir, "exports").apply { mkdirs() }
        val file = DataHistory.exportToCsv(directory)
        // The file is shared through the app's FileProvider with a temporary read grant, because
        // other apps cannot read the cache directory directly.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/csv"
            putExtra(Intent.EXTRA_STREAM, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivity(Intent.createChooser(send, "Exportar leituras"))
    } catch (e: Exception) {
        // Any failure while writing or sharing the file shows its message in a toast.
        Toast.makeText(this, "Falha ao exportar: ${e.message}", Toast.LENGTH_LONG).show()
    }
}
