/*
 * Drives an ELM327-style adapter over the Bluetooth link to read standard OBD data, and publishes
 * each result and status message as a StateFlow for observers. initialize must succeed first: it
 * resets and configures the adapter, selects a protocol and lets a StandardObdSession discover the
 * ECU before it stores the session and sets isInitialized. startPolling, readDTCCodes,
 * readTransmission and sendRawCommand all exchange commands inside sessionMutex, so their requests
 * never interleave on the link. resetVehicleData clears the shared state and drops the session, so
 * another initialize is needed before further reads.
 */
package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.config.AppConfig
import com.evlenor.obdscanner.config.VehicleProfile
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class OBDManager(private val bluetoothManager: BluetoothManager) {

    /**
     * Holds the readings from one polling cycle. Each reading is nullable, so a value the sample
     * did not return stays null instead of zero, and lastUpdate is set when the instance is built.
     */
    data class VehicleData(
        val rpm: Int? = null, val speed: Int? = null, val coolantTemp: Int? = null,
        val throttle: Float? = null, val engineLoad: Float? = null, val intakeTemp: Int? = null,
        val fuelLevel: Float? = null, val voltage: Float? = null,
        val shortTrimB1: Float? = null, val longTrimB1: Float? = null,
        val shortTrimB2: Float? = null, val longTrimB2: Float? = null,
        val mapPressure: Float? = null, val maf: Float? = null,
        val ignitionAdvance: Float? = null, val oxygenB1S1: Float? = null,
        val oxygenB1S2: Float? = null, val fuelSystem: Int? = null,
        val engineRunTime: Float? = null, val fuelRailPressure: Float? = null,
        val barometricPressure: Float? = null, val absoluteLoad: Float? = null,
        val relativeThrottle: Float? = null, val acceleratorPedalD: Float? = null,
        val ecu: String? = null,
        val lastUpdate: Long = System.currentTimeMillis()
    )

    private val _vehicleData = MutableStateFlow(VehicleData())
    val vehicleData: StateFlow<VehicleData> = _vehicleData
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized
    private val _dtcCodes = MutableStateFlow<List<String>>(emptyList())
    val dtcCodes: StateFlow<List<String>> = _dtcCodes
    private val _dtcStatus = MutableStateFlow("Ainda não consultado")
    val dtcStatus: StateFlow<String> = _dtcStatus
    private val _protocolInfo = MutableStateFlow<String?>(null)
    val protocolInfo: StateFlow<String?> = _protocolInfo
    private val _readStatus = MutableStateFlow("Selecione o carro em Configurações e conecte o adaptador")
    val readStatus: StateFlow<String> = _readStatus
    /**
     * Assigned only after discovery succeeds in initialize and cleared by resetVehicleData;
     * readers check it for null together with isInitialized.
     */
    private var session: StandardObdSession? = null
    private var detectedProtocol: String = ""
    /**
     * True for protocol digits 6 to 9, and passed to the stored-code decoder to pick the CAN or
     * non-CAN layout.
     */
    private var usesCan: Boolean = false
    private val _transmission = MutableStateFlow(TransmissionReadSession.Result("Ainda não consultado"))
    val transmission: StateFlow<TransmissionReadSession.Result> = _transmission
    private val _transmissionBusy = MutableStateFlow(false)
    val transmissionBusy: StateFlow<Boolean> = _transmissionBusy
    /**
     * SupervisorJob keeps a failing child from cancelling the scope; destroy cancels the scope
     * itself.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollingJob: Job? = null
    private val sessionMutex = Mutex()

    /**
     * Holds sessionMutex for the whole handshake. Any failed check throws IllegalStateException,
     * whose message becomes readStatus, and the call returns false. Cancellation clears state and
     * is rethrown.
     */
    suspend fun initialize(): Boolean = sessionMutex.withLock { try {
        // Waits for the old polling job to end, so only one poller can exist once initialize
        // finishes.
        pollingJob?.cancelAndJoin(); pollingJob = null
        resetVehicleData(); _readStatus.value = "Validando resposta do carro…"
        check(bluetoothManager.isConnected()) { "Adaptador desconectado" }
        // ATZ resets the adapter, so it gets a 4 s timeout and a half-second pause, and its reply
        // is ignored.
        command("ATZ", 4_000); delay(500)
        // ATE0 turns echo off and ATH1 turns headers on. Each setup reply must contain the '>'
        // prompt and OK, and the first one that doesn't aborts initialization and names the
        // command.
        for (cmd in listOf("ATD", "ATE0", "ATL1", "ATS1", "ATH1", "ATAT1")) {
            val reply = command(cmd)
            check(reply.contains('>') && reply.uppercase().contains("OK")) { "Adaptador não confirmou $cmd" }
        }
        // Protocol 6 (11-bit CAN at 500 kbit/s) is forced for the VITARA_2020 profile or a
        // configured CAN protocol; 0 lets the adapter search automatically.
        val protocol = if (AppConfig.vehicleProfile.value == VehicleProfile.VITARA_2020 || AppConfig.getObdProtocol() == "CAN") "6" else "0"
        check(command("ATSP$protocol").uppercase().contains("OK")) { "Protocolo não confirmado" }
        val discovered = StandardObdSession { cmd, timeoutMs -> command(cmd, timeoutMs) }
        // Discovery gets 4 s beyond the configured timeout, e.g. 1000 ms becomes 5000 ms, because
        // an automatic protocol search can delay the first reply.
        val probeTimeout = AppConfig.getCommandTimeoutMs() + 4_000
        check(discovered.discover(probeTimeout)) { "Sem resposta OBD válida (4100). Confira ignição e perfil." }
        session = discovered
        // ATDPN prefixes an A when the protocol was found automatically: "A6>" loses its prompt,
        // is trimmed and becomes "6". Anything outside 1 to 9 fails the next check.
        val protocolCode = command("ATDPN").replace(">", "").trim().removePrefix("A")
        check(protocolCode in (1..9).map(Int::toString)) { "Protocolo do carro não identificado" }
        usesCan = protocolCode in setOf("6", "7", "8", "9")
        detectedProtocol = protocolCode
        _protocolInfo.value = command("ATDP").replace(">", "").trim()
        // Set only after the session and protocol are stored.
        _isInitialized.value = true
        _readStatus.value = "ECU ${discovered.ecu} • ${discovered.supported.size} parâmetros anunciados"
        Logger.success("OBD", _readStatus.value); true
    } catch (e: CancellationException) { resetVehicleData(); throw e
    } catch (e: Exception) { _readStatus.value = e.message ?: "Falha ao inicializar"; Logger.error("OBD", _readStatus.value); false }
    }

    /**
     * Does nothing unless initialized, or while a previous job is still active. The loop runs
     * until it is cancelled or the adapter disconnects. Each cycle samples under sessionMutex and
     * then waits intervalMs, so the period is sampling time plus intervalMs.
     */
    fun startPolling(intervalMs: Long = 500) {
        if (!_isInitialized.value || pollingJob?.isActive == true) return
        pollingJob = scope.launch { while (isActive && bluetoothManager.isConnected()) {
            try {
                sessionMutex.withLock {
                    // A null session skips the cycle without ending the loop.
                    session?.let { active ->
                        val result = active.sample(AppConfig.getCommandTimeoutMs())
                        // Arguments are positional and must follow VehicleData's constructor
                        // order; keys missing from the sample leave their field null.
                        _vehicleData.value = VehicleData(
                            result[12]?.toInt(), result[13]?.toInt(), result[5]?.toInt(), result[17],
                            result[4], result[15]?.toInt(), result[47], result[66], result[6], result[7],
                            result[8], result[9], result[11], result[16], result[14], result[20],
                            result[21], result[3]?.toInt(), result[31], result[35], result[51], result[67],
                            result[69], result[73], active.ecu)
                        _readStatus.value = "ECU ${active.ecu} • ${result.size} leituras neste ciclo • ${active.supported.size} anunciados"
                    }
                }
            } catch (e: CancellationException) { throw e
            } catch (e: Exception) { _vehicleData.value = VehicleData(); _readStatus.value = "Leitura indisponível: ${e.message}"; Logger.warning("OBD", _readStatus.value) }
            delay(intervalMs)
        }; resetVehicleData() }
    }
    /**
     * Cancels without waiting, so the job may still be finishing when this returns.
     */
    fun stopPolling() { pollingJob?.cancel(); pollingJob = null }
    fun resetUnsupportedPids() { resetVehicleData() }
    /**
     * Also drops isInitialized and the session, so each read path reports that the car must be
     * validated again.
     */
    fun resetVehicleData() { _vehicleData.value = VehicleData(); _dtcCodes.value = emptyList(); _dtcStatus.value = "Ainda não consultado"; _isInitialized.value = false; _protocolInfo.value = null; session = null; detectedProtocol = ""; _transmission.value = TransmissionReadSession.Result("Ainda não consultado") }

    /**
     * Returns an empty list both when no codes are stored and on every failure. Only dtcStatus
     * tells these cases apart.
     */
    suspend fun readDTCCodes(): List<String> = sessionMutex.withLock { try {
        val ecu = session?.ecu
        if (!_isInitialized.value || ecu == null) { _dtcCodes.value = emptyList(); _dtcStatus.value = "Conecte e valide o carro primeiro"; return listOf() }
        _dtcCodes.value = emptyList(); _dtcStatus.value = "Consultando falhas armazenadas…"
        val reply = command("03", 5_000)
        // Mode 03 asks for stored codes, and 0x43 is its positive response. A null payload is
        // reported as no valid reply.
        val payload = ElmReply.payload(reply, 0x43, null, ecu) ?: run {
            _dtcStatus.value = "Consulta sem resposta válida; estado desconhecido"; return listOf() }
        // A null result means the payload could not be fully decoded, so the state is reported as
        // unknown.
        val codes = StandardSignals.storedDtcs(payload, usesCan) ?: run {
            _dtcStatus.value = "Resposta de falhas incompleta; estado desconhecido"; return listOf() }
        _dtcCodes.value = codes
        _dtcStatus.value = if (codes.isEmpty()) "Nenhuma falha armazenada nesta ECU" else "${codes.size} falhas armazenadas nesta ECU"
        codes
    } catch (e: CancellationException) { throw e
    } catch (e: Exception) { _dtcStatus.value = "Consulta falhou; estado desconhecido"; listOf() } }
    suspend fun clearDTCCodes(): Boolean = false

    /**
     * The busy flag makes an overlapping call return at once, and finally clears it even on
     * cancellation. Errors other than cancellation also disconnect the adapter.
     */
    suspend fun readTransmission() {
        if (_transmissionBusy.value) return
        _transmissionBusy.value = true
        try { sessionMutex.withLock { try {
            val engine = session?.ecu
            if (!_isInitialized.value || engine == null) { _transmission.value = TransmissionReadSession.Result("Conecte e valide o carro primeiro"); return@withLock }
            _transmission.value = TransmissionReadSession.Result("Consultando módulo de câmbio…")
            // True only for the VITARA_2020 profile. It is passed to the transmission read
            // together with the ATDPN digit and the engine ECU.
            val m32 = AppConfig.vehicleProfile.value == VehicleProfile.VITARA_2020
            _transmission.value = TransmissionReadSession { cmd, timeoutMs -> command(cmd, timeoutMs) }.read(detectedProtocol, m32, engine)
        } catch (e: CancellationException) { _transmission.value = TransmissionReadSession.Result("Consulta cancelada"); throw e
        } catch (e: Exception) {
            bluetoothManager.disconnect()
            _transmission.value = TransmissionReadSession.Result("Consulta interrompida: ${e.message}")
        } } } finally { _transmissionBusy.value = false }
    }
    /**
     * Commands that ReadOnlyCommands rejects get a blocking message and are never sent. Allowed
     * ones are sent under sessionMutex, with the prompt stripped from the reply.
     */
    suspend fun sendRawCommand(command: String, timeout: Long = AppConfig.getCommandTimeoutMs()): String = sessionMutex.withLock {
        if (!ReadOnlyCommands.allows(command)) "BLOQUEADO: esta versão permite somente leitura padrão." else this.command(command, timeout).replace(">", "").trim()
    }
    /**
     * Skips both the read-only filter and sessionMutex, and returns the reply unstripped.
     */
    suspend fun sendRecordedCommand(command: String, timeout: Long = 2_500): String =
        bluetoothManager.sendCommand(command, timeout, true)

    suspend fun captureReadOnlyCan(protocol: String, onSetup: (String, String, Long, Long) -> Unit): String =
        bluetoothManager.captureCanReadOnly(protocol, onSetup)

    /**
     * Used by the handshake, polling, stored-code and transmission paths, all of which call it
     * while holding sessionMutex.
     */
    private suspend fun command(command: String, timeout: Long = AppConfig.getCommandTimeoutMs()): String =
        bluetoothManager.sendCommand(command, timeout, true)

    /**
     * After this the scope is cancelled, so later startPolling calls launch nothing.
     */
    fun destroy() { stopPolling(); scope.cancel() }
}
