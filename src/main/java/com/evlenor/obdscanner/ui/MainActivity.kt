/*
 * Shows the classic dashboard and runs demo mode on top of it. Live readings from the OBD manager
 * are shown only while the demo is off. While the demo runs, DemoMode's generated data is shown
 * and recorded in DataHistory instead. stopDemo restores the real device name and the latest real
 * reading. It runs before each connect attempt, when the button is pressed and again before a
 * picked device is connected, and also when the screen is destroyed.
 */
package com.evlenor.obdscanner.ui

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.data.DataHistory
import com.evlenor.obdscanner.databinding.ActivityMainBinding
import com.evlenor.obdscanner.obd.DemoMode
import com.evlenor.obdscanner.obd.OBDManager
import com.evlenor.obdscanner.obd.OBDPids
import kotlinx.coroutines.launch

/**
 * Painel clássico: conexão, valores ao vivo, leitura de falhas e logs; também mostra o modo
 * demonstração.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * Intent extra that starts the demo as soon as the screen opens. The shared menu's demo
         * entry sets it.
         */
        const val EXTRA_DEMO = "demo"
    }

    private lateinit var binding: ActivityMainBinding
    private lateinit var connection: CarConnection
    private var demoRunning = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The callback stops the demo before a picked device is connected.
        connection = CarConnection(this) { stopDemo() }

        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.toolbar.inflateMenu(R.menu.main_menu)
        binding.toolbar.setOnMenuItemClickListener { item ->
            if (item.itemId == R.id.menu_demo_mode) {
                // On this screen the demo entry toggles the demo in place, instead of opening a
                // new dashboard as the shared menu handler would.
                if (demoRunning) stopDemo() else startDemo()
                true
            } else onMainMenuItem(item)
        }
        binding.btnConnect.setOnClickListener {
            stopDemo()
            connection.toggle()
        }
        binding.btnReadDtc.setOnClickListener {
            lifecycleScope.launch {
                val codes = SuzukiOBDApp.obdManager.readDTCCodes()
                // When no code is returned, the manager's status text is shown in its place.
                binding.tvDtcCodes.text = if (codes.isEmpty()) SuzukiOBDApp.obdManager.dtcStatus.value
                else codes.joinToString("\n") { "$it — ${OBDPids.getDTCDescription(it)}" }
            }
        }
        binding.btnClearDtc.setOnClickListener {
            lifecycleScope.launch {
                val cleared = SuzukiOBDApp.obdManager.clearDTCCodes()
                // The manager reports false when clearing is not allowed, and the toast then
                // explains the read-only limit.
                Toast.makeText(
                    this@MainActivity,
                    if (cleared) "Falhas apagadas" else "Apagar falhas não é permitido: esta versão é somente leitura",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
        binding.btnViewLogs.setOnClickListener { startActivity(Intent(this, LogViewerActivity::class.java)) }

        showConnection(binding.statusIndicator, binding.tvStatus, binding.tvDeviceName, binding.btnConnect)
        lifecycleScope.launch {
            // Real readings keep arriving during the demo but are dropped, so they do not
            // overwrite the demo values.
            SuzukiOBDApp.obdManager.vehicleData.collect { if (!demoRunning) show(it) }
        }
        // Checked after the collectors start, so a demo opened from the menu begins at once.
        if (intent.getBooleanExtra(EXTRA_DEMO, false)) startDemo()
    }

    private fun startDemo() {
        if (demoRunning) return
        demoRunning = true
        binding.tvDeviceName.text = "Modo demonstração"
        DataHistory.startSession()
        DemoMode.start(lifecycleScope) { data ->
            show(data)
            DataHistory.addDataPoint(data)
        }
    }

    private fun stopDemo() {
        if (!demoRunning) return
        demoRunning = false
        DemoMode.stop()
        binding.tvDeviceName.text = SuzukiOBDApp.bluetoothManager.connectedDeviceName.value ?: ""
        show(SuzukiOBDApp.obdManager.vehicleData.value)
    }

    private fun show(data: OBDManager.VehicleData) {
        binding.tvRpm.text = data.rpm?.let { "$it ${getString(R.string.unit_rpm)}" } ?: "--"
        binding.tvSpeed.text = data.speed?.let { "$it ${getString(R.string.unit_kmh)}" } ?: "--"
        binding.tvCoolantTemp.text = data.coolantTemp?.let { "$it ${getString(R.string.unit_celsius)}" } ?: "--"
        binding.tvIntakeTemp.text = data.intakeTemp?.let { "$it ${getString(R.string.unit_celsius)}" } ?: "--"
        // Percentages and voltage get one decimal, as in "42.5 %". The other values are shown as
        // they are, and any null reading shows "--".
        binding.tvThrottle.text = data.throttle?.let { "%.1f %s".format(it, getString(R.string.unit_percent)) } ?: "--"
        binding.tvEngineLoad.text = data.engineLoad?.let { "%.1f %s".format(it, getString(R.string.unit_percent)) } ?: "--"
        binding.tvFuelLevel.text = data.fuelLevel?.let { "%.1f %s".format(it, getString(R.string.unit_percent)) } ?: "--"
        binding.tvVoltage.text = data.voltage?.let { "%.1f %s".format(it, getString(R.string.unit_volts)) } ?: "--"
    }

    override fun onDestroy() {
        stopDemo()
        super.onDestroy()
    }
}
