package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import java.text.SimpleDateFormat
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/**
 * Varredura completa do sistema OBD/CAN/K-line para ECU Suzuki.
 *
 * Percorre módulos KWP2000 (K-line) e CAN, registrando cada comando e resposta no log.
 */
class SuzukiDeepDiagnostics(private val bluetoothManager: BluetoothManager) {

    /**
     * All timeouts and delays are in milliseconds.
     */
    companion object {
        private const val TAG = "DEEP_DIAG"
        private const val TIMEOUT_KWP = 5000L
        private const val TIMEOUT_CAN_INIT = 8000L
        private const val TIMEOUT_AT = 2000L
        private const val TIMEOUT_OBD = 5000L
        private const val TIMEOUT_SLOW = 10000L
        private const val TIMEOUT_RESET = 3000L
        private const val DELAY_AT = 200L
        private const val DELAY_COMMAND = 150L
        private const val DELAY_RESET = 1500L
        private const val DELAY_PROTOCOL_SWITCH = 1000L
        private const val DELAY_KWP_INIT = 500L

        /**
         * linkedMapOf keeps insertion order, so iteration follows the order listed here.
         */
        private val KWP_TARGETS = linkedMapOf(
            0x10 to "ECM (alt)", 0x11 to "ECM (Motor)", 0x12 to "ECM (alt2)",
            0x18 to "TCM (Transmissão)", 0x19 to "TCM (alt)", 0x28 to "ABS/ESP",
            0x29 to "ABS (alt)", 0x30 to "AC/Climatização", 0x40 to "BCM (Body)",
            0x41 to "BCM (alt)", 0x50 to "EPS (Direção)", 0x58 to "SRS (Airbag)",
            0x60 to "Airbag (alt)", 0x68 to "4WD (Tração)", 0x70 to "Instrumentos",
            0x78 to "Imobilizador"
        )

        private val CAN_TARGETS = linkedMapOf(
            "7E0" to "ECM CAN (Motor)", "7E1" to "TCM CAN (Transmissão Aisin)",
            "7E2" to "ABS CAN", "7E3" to "BCM CAN",
            "7E4" to "Módulo 4", "7E5" to "Módulo 5",
            "7E6" to "Módulo 6", "7E7" to "Módulo 7",
            "750" to "Suzuki Funcional",
            "7C0" to "TCM Aisin (alt)", "7C1" to "TCM Aisin (alt2)"
        )

        private val KWP_SERVICES = listOf(
            "1A 80" to "readEcuIdentification (main)",
            "1A 87" to "readEcuIdentification (HW ver)",
            "1A 88" to "readEcuIdentification (SW ver)",
            "1A 89" to "readEcuIdentification (progDate)",
            "1A 9B" to "readEcuIdentification (serial)",
            "21 00" to "readDataByLocalId (00)", "21 01" to "readDataByLocalId (01)",
            "21 10" to "readDataByLocalId (10)", "21 20" to "readDataByLocalId (20)",
            "21 30" to "readDataByLocalId (30)", "21 40" to "readDataByLocalId (40)",
            "21 80" to "readDataByLocalId (80)", "21 81" to "readDataByLocalId (81)",
            "21 82" to "readDataByLocalId (82 - temp AT?)",
            "21 83" to "readDataByLocalId (83)",
            "21 A0" to "readDataByLocalId (A0)",
            "21 FF" to "readDataByLocalId (FF)",
            "19 02 FF" to "readDTCByStatus (all)", "19 0A" to "readDTCByStatus (all supported)"
        )

        private val UDS_DIDS = listOf(
            "22 F1 90" to "VIN (UDS)",
            "22 F1 87" to "supplierEcuHwNumber",
            "22 F1 88" to "supplierEcuSwNumber",
            "22 F1 8C" to "ecuSerialNumber",
            "22 F1 91" to "ecuHwVersionNumber",
            "22 F1 93" to "systemSupplierEcuSwVersion",
            "22 01 00" to "Suzuki DID 0100",
            "22 02 00" to "Suzuki DID 0200",
            "22 03 00" to "Suzuki DID 0300"
        )
    }

    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning
    private val _progress = MutableStateFlow("")
    val progress: StateFlow<String> = _progress
    private val _progressPercent = MutableStateFlow(0)
    val progressPercent: StateFlow<Int> = _progressPercent
    private val logBuilder = StringBuilder()
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())

    private var totalCommands = 0
    private var successCount = 0
    private var noDataCount = 0
    private var errorCount = 0
    private val respondingKwpModules = mutableListOf<Int>()
    private val respondingCanModules = mutableListOf<String>()

    /**
     * A second call while a scan is running returns this error text at once and leaves the current
     * log and counters untouched.
     */
    suspend fun runFullSystemScan(): String = withContext(Dispatchers.IO) {
        if (_isRunning.value) return@withContext "ERRO: Varredura já em execução"
        _isRunning.value = true
        // Counters and module lists are reset at the start of each run, so the report covers only
        // this scan.
        logBuilder.clear()
        totalCommands = 0
        successCount = 0
        noDataCount = 0
        errorCount = 0
        respondingKwpModules.clear()
        respondingCanModules.clear()

        try {
            // Polling stays stopped for the whole scan and is restarted in the finally block,
            // whether the scan ends normally or fails.
            SuzukiOBDApp.instance.stopPolling()
            delay(500)

            logHeader()
            // Progress advances only after a phase returns. On an exception it stays at the last
            // value reached.
            _progressPercent.value = 0

            phase1PrepareElm()
            _progressPercent.value = 10

            phase2ScanKwp()
            _progressPercent.value = 35

            phase3DetailedKwpScan()
            _progressPercent.value = 55

            phase4ScanCan()
            _progressPercent.value = 70

            phase5DetailedCanScan()
            _progressPercent.value = 80

            phase6ExpandedKlineScan()
            _progressPercent.value = 95

            phase7RestoreAndReport()
            _progressPercent.value = 100

        } catch (e: Exception) {
            logLine("ERRO FATAL", "Exceção durante varredura: ${e.message}")
            Logger.error(TAG, "Exceção fatal no deep diagnostics: ${e.stackTraceToString()}")
            // Restoration is attempted here only on failure, since phase 7 already restores on the
            // normal path.
            tryRestore()
        } finally {
            // The flag is cleared in every case, so a failed scan does not block later scans.
            _isRunning.value = false
            SuzukiOBDApp.instance.startPolling()
        }

        // Returns the accumulated log text on both success and failure.
        logBuilder.toString()
    }

}
