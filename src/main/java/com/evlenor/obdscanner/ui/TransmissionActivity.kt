/*
 * Shows live transmission (TCM) and engine readings from the shared OBD adapter, and lets the user
 * start or stop a TCM polling session and scan for TCM PIDs. The managers are app-wide objects
 * taken from SuzukiOBDApp, and flow collectors in lifecycleScope push each new value into the
 * views. Starting a session stops the app's ECM polling, initializes the TCM and then polls it.
 * Stopping the session or destroying the activity reverses these steps: TCM polling stops, the
 * adapter switches back to ECM, unsupported PIDs are reset and ECM polling restarts. The
 * isTcmRunning flag decides which of these restore paths runs.
 */
package com.evlenor.obdscanner.ui

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.databinding.ActivityTransmissionBinding
import com.evlenor.obdscanner.obd.OBDManager
import com.evlenor.obdscanner.obd.SuzukiTCM
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Activity para visualizar dados da transmissão (TCM)
 * Inclui informações do motor em tempo real
 */
class TransmissionActivity : AppCompatActivity() {

    /**
     * Inflated in onCreate before anything else runs; every view access in this class goes through
     * it, so no other method may be called before that assignment.
     */
    private lateinit var binding: ActivityTransmissionBinding

    /**
     * These three fields are not created here; onCreate copies them from SuzukiOBDApp, so this
     * screen drives the same connection and pollers the rest of the app uses.
     */
    private lateinit var bluetoothManager: BluetoothManager
    private lateinit var obdManager: OBDManager
    private lateinit var tcm: SuzukiTCM

    /**
     * Becomes true only after tcm.initialize() returns true, and false only in stopTcmMonitoring.
     * It guards the Start and Stop buttons, the lost-connection handler, the finally blocks of
     * start and scan, and the cleanup in onDestroy. It is not saved across activity recreation.
     */
    private var isTcmRunning = false

    companion object {
        private const val TAG = "Transmission"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityTransmissionBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setupToolbar()

        // The managers must be assigned before setupButtons and observeData, because the listeners
        // and collectors registered there use them.
        bluetoothManager = SuzukiOBDApp.bluetoothManager
        obdManager = SuzukiOBDApp.obdManager
        tcm = SuzukiOBDApp.tcmManager

        setupButtons()
        observeData()
        Logger.info(TAG, "TransmissionActivity iniciada")

        // Verifica conexão
        checkConnection()
    }

    private fun setupToolbar() {
        binding.toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }
    }

    /**
     * Verifica se há conexão Bluetooth ativa
     */
    private fun checkConnection() {
        // Reads the current value once. Later changes reach the screen only through the
        // connectionState collector in observeData.
        val connectionState = bluetoothManager.connectionState.value

        if (connectionState != BluetoothManager.ConnectionState.CONNECTED) {
            updateStatus("Desconectado - Conecte primeiro", Color.parseColor("#F44336"))
            binding.btnStartTcm.isEnabled = false
            binding.btnScanPids.isEnabled = false

            // The dialog cannot be cancelled, and its only button calls finish(), so without a
            // connection the user can only leave the screen.
            AlertDialog.Builder(this)
                .setTitle("Não Conectado")
                .setMessage("Você precisa estar conectado ao adaptador OBD para usar o monitor de transmissão.\n\nConecte primeiro pelo Dashboard e depois volte aqui.")
                .setPositiveButton("OK") { _, _ -> finish() }
                .setCancelable(false)
                .show()
        } else {
            // Only Start and Scan are enabled here; Stop keeps whatever state the layout gives it
            // until a session starts.
            updateStatus("Conectado - Pronto para iniciar", Color.parseColor("#4CAF50"))
            binding.btnStartTcm.isEnabled = true
            binding.btnScanPids.isEnabled = true
        }
    }

    private fun setupButtons() {
        // Start is also disabled as soon as startTcmMonitoring begins, so a second tap during
        // initialization cannot launch a second session.
        binding.btnStartTcm.setOnClickListener {
            if (!isTcmRunning) {
                startTcmMonitoring()
            }
        }

        binding.btnStopTcm.setOnClickListener {
            if (isTcmRunning) {
                stopTcmMonitoring()
            }
        }

        // This click has no guard; scanTcmPids disables the button itself until its finally block
        // runs.
        binding.btnScanPids.setOnClickListener {
            scanTcmPids()
        }
    }

    /**
     * All four collectors run in lifecycleScope and are cancelled when the activity is destroyed.
     * collectLatest drops an unfinished block when a newer value arrives. Because lifecycleScope
     * already runs on the main thread, each runOnUiThread block executes immediately.
     */
    private fun observeData() {
        // Observa dados da transmissão
        lifecycleScope.launch {
            tcm.transmissionData.collectLatest { data ->
                runOnUiThread { updateTransmissionUI(data) }
            }
        }

        // Observa dados do motor
        lifecycleScope.launch {
            obdManager.vehicleData.collectLatest { data ->
                runOnUiThread { updateEngineUI(data) }
            }
        }

        // Observa PIDs descobertos
        lifecycleScope.launch {
            tcm.discoveredPids.collectLatest { pids ->
                runOnUiThread {
                    binding.tvPidsFound.text = "PIDs encontrados: ${pids.size}"
                }
            }
        }

        // Observação de estado de conexão
        lifecycleScope.launch {
            // Any state other than CONNECTED during a session goes through the normal stop path,
            // which also restores ECM polling. Without a running session a disconnect changes
            // nothing here, and the buttons keep their states.
            bluetoothManager.connectionState.collectLatest { state ->
                runOnUiThread {
                    if (state != BluetoothManager.ConnectionState.CONNECTED && isTcmRunning) {
                        stopTcmMonitoring()
                        Toast.makeText(this@TransmissionActivity, "Conexão perdida", Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    private fun startTcmMonitoring() {
        lifecycleScope.launch {
            updateStatus("Inicializando TCM...", Color.parseColor("#FFC107"))
            binding.btnStartTcm.isEnabled = false

            // ECM polling is stopped and the 200 ms delay passes before initialize, so the TCM
            // setup commands are not mixed with ECM requests on the same adapter.
            try {
                // Para o polling principal do ECM durante a sessão TCM
                SuzukiOBDApp.instance.stopPolling()
                Logger.info(TAG, "Polling OBD parado para sessão TCM")
                delay(200)

                // A false result takes the failure branch without throwing, so the catch block
                // only handles exceptions raised by these calls.
                val success = tcm.initialize()

                if (success) {
                    // The flag is set before startPolling(400L), so if polling throws, the finally
                    // block sees a running session and does not restart ECM polling.
                    isTcmRunning = true

                    // Inicia polling dos dados do TCM
                    tcm.startPolling(400L)

                    updateStatus("TCM Ativo - Lendo dados", Color.parseColor("#4CAF50"))
                    binding.btnStartTcm.isEnabled = false
                    binding.btnStopTcm.isEnabled = true
                    binding.btnScanPids.isEnabled = true

                    Toast.makeText(this@TransmissionActivity, "TCM inicializado!", Toast.LENGTH_SHORT).show()
                } else {
                    updateStatus("Falha ao inicializar TCM", Color.parseColor("#F44336"))
                    binding.btnStartTcm.isEnabled = true
                    Toast.makeText(this@TransmissionActivity, "Erro ao inicializar TCM", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                Logger.error(TAG, "Erro ao iniciar TCM: ${e.message}")
                updateStatus("Erro: ${e.message}", Color.parseColor("#F44336"))
                // Start is enabled again so the user can retry; Stop was never enabled on this
                // path.
                binding.btnStartTcm.isEnabled = true
            } finally {
                // Without a TCM session, ECM polling resumes; onDestroy restores only a session.
                if (!isTcmRunning) SuzukiOBDApp.instance.startPolling()
            }
        }
    }

    private fun stopTcmMonitoring() {
        // The order matters: TCM polling stops before the adapter returns to ECM, and
        // resetUnsupportedPids runs before ECM polling restarts. isTcmRunning is cleared only
        // after all of these steps.
        lifecycleScope.launch {
            // Para polling do TCM e restaura ECM
            tcm.stopPolling()
            tcm.switchToECM()
            obdManager.resetUnsupportedPids()

            // Retoma polling do ECM
            SuzukiOBDApp.instance.startPolling()
            Logger.info(TAG, "Polling OBD retomado após sessão TCM")

            isTcmRunning = false

            updateStatus("TCM Parado", Color.parseColor("#9E9E9E"))
            binding.btnStartTcm.isEnabled = true
            binding.btnStopTcm.isEnabled = false

            Toast.makeText(this@TransmissionActivity, "TCM parado", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A scan can run inside or outside a session. Outside one, an uninitialized TCM is initialized
     * first, and scanPids runs whether or not initialize returned true.
     */
    private fun scanTcmPids() {
        lifecycleScope.launch {
            updateStatus("Escaneando PIDs...", Color.parseColor("#FFC107"))
            binding.btnScanPids.isEnabled = false

            try {
                // Se não inicializou, tentar inicializar primeiro
                if (!tcm.isInitialized.value) {
                    SuzukiOBDApp.instance.stopPolling()
                    Logger.info(TAG, "Polling OBD parado para scan TCM")
                    delay(200)
                    tcm.initialize()
                }

                val pids = tcm.scanPids()

                // An empty list shows a warning status and a toast but no dialog.
                if (pids.isNotEmpty()) {
                    updateStatus("${pids.size} PIDs encontrados", Color.parseColor("#4CAF50"))
                    showDiscoveredPidsDialog(pids)
                } else {
                    updateStatus("Nenhum PID encontrado", Color.parseColor("#FF9800"))
                    Toast.makeText(this@TransmissionActivity, "Nenhum PID do TCM respondeu", Toast.LENGTH_LONG).show()
                }

            } catch (e: Exception) {
                Logger.error(TAG, "Erro no scan: ${e.message}")
                updateStatus("Erro no scan", Color.parseColor("#F44336"))
            } finally {
                // Runs on success, on an empty result and on an exception, so the Scan button is
                // never left disabled.
                binding.btnScanPids.isEnabled = true
                // A scan outside a TCM session hands the adapter back to the ECM, as Stop does.
                if (!isTcmRunning) {
                    // switchToECM runs only if the TCM was initialized. ECM polling is restarted
                    // in every case where no session is active.
                    if (tcm.isInitialized.value) tcm.switchToECM()
                    SuzukiOBDApp.instance.startPolling()
                }
            }
        }
    }

    private fun showDiscoveredPidsDialog(pids: List<SuzukiTCM.DiscoveredPid>) {
        // One line per PID. For example, a PID whose dataBytes has 3 entries appears as "PID
        // <pid>: 3 bytes - <description>".
        val message = pids.joinToString("\n") { "PID ${it.pid}: ${it.dataBytes.size} bytes - ${it.description}" }

        AlertDialog.Builder(this)
            .setTitle("PIDs Descobertos (${pids.size})")
            .setMessage(message)
            .setPositiveButton("OK", null)
            .setNeutralButton("Copiar") { _, _ ->
                val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                // The clipboard gets the raw responses rather than the decoded summary shown in
                // the message.
                val fullData = pids.joinToString("\n") { "${it.pid}: ${it.rawResponse}" }
                clipboard.setPrimaryClip(ClipData.newPlainText("TCM PIDs", fullData))
                Toast.makeText(this, "Copiado!", Toast.LENGTH_SHORT).show()
            }
            .show()
    }

    /**
     * Each nullable field falls back to a placeholder, so a missing value replaces the previous
     * reading instead of leaving it on screen. moduleInfo has no fallback and keeps its last text.
     */
    private fun updateTransmissionUI(data: SuzukiTCM.TransmissionData) {
        // Marcha atual (grande)
        binding.tvGear.text = data.gearDisplay

        // Indicador colorido
        updateGearIndicator(data.gear)

        // Temperatura ATF
        data.atTemp?.let {
            binding.tvAtTemp.text = "$it°C"
            binding.tvAtTemp.setTextColor(getTemperatureColor(it))
        } ?: run {
            // The placeholder branch does not reset the text color, so the last temperature color
            // stays.
            binding.tvAtTemp.text = "--°C"
        }

        // TC Lockup
        data.tcLockup?.let {
            binding.tvTcLockup.text = "$it%"
        } ?: run {
            binding.tvTcLockup.text = "--%"
        }

        // TC Slip
        data.tcSlip?.let {
            binding.tvTcSlip.text = "$it rpm"
        } ?: run {
            binding.tvTcSlip.text = "-- rpm"
        }

        // RPM do eixo de entrada
        data.inputShaftRpm?.let {
            binding.tvInputShaft.text = "$it rpm"
        } ?: run {
            binding.tvInputShaft.text = "-- rpm"
        }

        // RPM do eixo de saída
        data.outputShaftRpm?.let {
            binding.tvOutputShaft.text = "$it rpm"
        } ?: run {
            binding.tvOutputShaft.text = "-- rpm"
        }

        // Solenóides
        data.solenoids?.let {
            binding.tvSolenoids.text = it
        } ?: run {
            binding.tvSolenoids.text = "-- -- -- -- --"
        }

        // Info do módulo
        data.moduleInfo?.let {
            binding.tvModuleInfo.text = it
        }
    }

    /**
     * Unlike the transmission view, null fields here keep the last value shown. The throttle is
     * shown with one decimal, for example 23.456 becomes "23.5%".
     */
    private fun updateEngineUI(data: OBDManager.VehicleData) {
        // RPM do motor
        data.rpm?.let {
            binding.tvEngineRpm.text = "$it rpm"
        }

        // Velocidade
        data.speed?.let {
            binding.tvSpeed.text = "$it km/h"
        }

        // Acelerador
        data.throttle?.let {
            binding.tvThrottle.text = "%.1f%%".format(it)
        }

        // Temperatura do motor
        data.coolantTemp?.let {
            binding.tvEngineTemp.text = "$it°C"
            binding.tvEngineTemp.setTextColor(getTemperatureColor(it))
        }
    }

    private fun updateStatus(text: String, color: Int) {
        binding.tvStatus.text = text
        binding.tvStatus.setTextColor(color)

        // Atualiza indicador colorido
        val background = binding.statusIndicator.background
        // After the first call installs an oval GradientDrawable, later calls reuse it and only
        // change its color.
        if (background is GradientDrawable) {
            background.setColor(color)
        } else {
            val drawable = GradientDrawable()
            drawable.shape = GradientDrawable.OVAL
            drawable.setColor(color)
            binding.statusIndicator.background = drawable
        }
    }

    private fun updateGearIndicator(gear: Int?) {
        val background = binding.gearIndicator.background
        val drawable = if (background is GradientDrawable) {
            background
        } else {
            // apply installs the new oval as the background inside the block, so the else branch
            // runs at most once per view.
            GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                binding.gearIndicator.background = this
            }
        }

        // Each of gears 0, 1 and 2 gets its own color, and 3 through 6 share one. null, negative
        // values and 7 or higher all fall to the else color, because null equals no number and is
        // not in 3..6.
        val color = when {
            gear == 0 -> Color.parseColor("#9E9E9E")
            gear == 1 -> Color.parseColor("#F44336")
            gear == 2 -> Color.parseColor("#FF9800")
            gear in 3..6 -> Color.parseColor("#4CAF50")
            else -> Color.parseColor("#757575")
        }

        drawable.setColor(color)
    }

    private fun getTemperatureColor(temp: Int): Int {
        // Both comparisons are strict: 110 takes the > 100 branch, 111 is critical, 40 counts as
        // normal and 39 as cold. Both ATF and coolant temperatures use these ranges.
        return when {
            temp > 110 -> Color.parseColor("#F44336") // Crítico
            temp > 100 -> Color.parseColor("#FF9800") // Alto
            temp < 40 -> Color.parseColor("#2196F3") // Frio
            else -> Color.parseColor("#4CAF50") // Normal
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Restaura ECM como padrão ao sair (em coroutine no Dispatchers.IO)
        if (isTcmRunning) {
            // lifecycleScope is cancelled once the activity is destroyed, so the restore runs in
            // GlobalScope on Dispatchers.IO. It repeats stopTcmMonitoring's steps without touching
            // views. Without a session nothing is done here, because a failed start and a scan
            // already restored ECM polling in their finally blocks.
            GlobalScope.launch(Dispatchers.IO) {
                try {
                    tcm.stopPolling()
                    tcm.switchToECM()
                    obdManager.resetUnsupportedPids()
                    // Garante que o polling do ECM retome
                    SuzukiOBDApp.instance.startPolling()
                    Logger.info(TAG, "TCM restaurado para ECM no onDestroy")
                } catch (e: Exception) {
                    Logger.error(TAG, "Erro ao restaurar ECM: ${e.message}")
                }
            }
        }
    }
}
