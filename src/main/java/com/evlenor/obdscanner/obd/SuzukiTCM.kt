/*
 * Talks to a transmission module over a Bluetooth adapter that takes text commands, and publishes
 * what it reads as state flows for the rest of the app. initialize must succeed first: it sets up
 * the adapter and opens a diagnostic session, which marks the module as initialized. scanPids then
 * probes a fixed list of identifiers, guesses what each reply means and maps some of them to gear,
 * temperature or shaft speed. readTransmissionData, or the polling loop that calls it, decodes
 * those replies into one TransmissionData snapshot. The scan, reads and mapping share workingPids,
 * unmappedFields and the mapped PID fields. switchToECM ends the session and puts the adapter back
 * in automatic mode.
 */
package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Classe para comunicação com o TCM (Transmission Control Module) Suzuki
 * via protocolo ISO 14230-4 KWP
 */
class SuzukiTCM(private val bluetoothManager: BluetoothManager) {

    companion object {
        private const val TAG = "TCM"
        const val TCM_HEADER = "8118F1"
        const val ECM_HEADER = "8110F1"
        const val START_DIAGNOSTIC_SESSION = "1085"
        const val STOP_DIAGNOSTIC_SESSION = "1081"
        /**
         * Default wait in milliseconds for sendCommand; the scan and the read paths pass shorter
         * waits of their own.
         */
        const val TCM_TIMEOUT = 3000L

        // PIDs para scan
        private val TCM_PIDS_TO_SCAN = listOf(
            "01","02","03","04","05","06","07","08","09",
            "0A","0B","0C","0D","0E","0F","10","11","12",
            "13","14","15","16","17","18","19","1A","1B",
            "1C","1D","1E","1F","20","21","22","23","24",
            "25","30","31","32","40","41","42","50","60",
            "70","80"
        )
    }

    // PIDs descobertos após scan
    private val _discoveredPids = MutableStateFlow<List<DiscoveredPid>>(emptyList())
    /**
     * Read-only view of the last scan's results; it is replaced as a whole when a scan ends.
     */
    val discoveredPids: StateFlow<List<DiscoveredPid>> = _discoveredPids

    /**
     * Every update replaces the snapshot with a copy that has some fields changed, so collectors
     * always see a complete object.
     */
    private val _transmissionData = MutableStateFlow(TransmissionData())
    val transmissionData: StateFlow<TransmissionData> = _transmissionData

    /**
     * Set true only by tryStartSession and set false by a failed initialize or by switchToECM;
     * initialize returns this value.
     */
    private val _isInitialized = MutableStateFlow(false)
    val isInitialized: StateFlow<Boolean> = _isInitialized

    /**
     * SupervisorJob keeps the scope alive if the polling coroutine fails.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    private var pollingJob: Job? = null

    // PIDs funcionais descobertos
    private val workingPids = mutableListOf<String>()

    // Field -> unmapped PID that filled it first; that PID refreshes the field on later polls.
    private val unmappedFields = mutableMapOf<String, String>()

    // Mapeamento lógico descoberto
    private var gearPid: String? = null
    /**
     * Like gearPid and shaftsPid, this is set only by autoMapPids, where the first match wins and
     * a later scan never replaces it; readMappedPids reads these PIDs directly.
     */
    private var atTempPid: String? = null
    private var tcLockupPid: String? = null
    private var shaftsPid: String? = null
    private var solenoidsPid: String? = null

    /**
     * One identifier that answered during the scan; dataBytes holds the bytes after the reply code
     * and the echoed identifier, and description comes from guessDataMeaning.
     */
    data class DiscoveredPid(
        val pid: String,
        val rawResponse: String,
        val dataBytes: List<Int>,
        val description: String = "Desconhecido"
    )

    /**
     * Decoded values start as null and stay null until some read fills them; lastUpdate is set
     * when an instance is built and refreshed at the end of readMappedPids.
     */
    data class TransmissionData(
        val gear: Int? = null,
        val gearDisplay: String = "--",
        val atTemp: Int? = null,
        val tcLockup: Int? = null,
        val tcSlip: Int? = null,
        val inputShaftRpm: Int? = null,
        val outputShaftRpm: Int? = null,
        val solenoids: String? = null,
        val linePressure: Int? = null,
        val moduleInfo: String? = null,
        val lastUpdate: Long = System.currentTimeMillis()
    )

    /**
     * Inicializa comunicação com TCM
     * ATH1 -> ATSP5 -> ATSH 8118F1 -> ATAT1 -> ATST 96 -> 1085
     * Se falhar: ATST C8
     */
    suspend fun initialize(): Boolean = withContext(Dispatchers.IO) {
        Logger.info(TAG, "Inicializando comunicação com TCM Suzuki...")

        /**
         * Any exception from the adapter ends the setup with false and leaves the initialized flag
         * as it was.
         */
        try {
            // 1) Habilitar headers primeiro
            Logger.info(TAG, "Habilitando headers (ATH1)...")
            var response = sendCommand("ATH1")
            Logger.info(TAG, "Resposta ATH1: $response")

            // 2) Definir protocolo
            Logger.info(TAG, "Configurando protocolo ISO 14230-4 KWP (ATSP5)...")
            response = sendCommand("ATSP5")
            Logger.info(TAG, "Resposta ATSP5: $response")

            // 3) Setar header para TCM (8118F1)
            Logger.info(TAG, "Configurando header para TCM ($TCM_HEADER)...")
            response = sendCommand("ATSH $TCM_HEADER")
            Logger.info(TAG, "Resposta ATSH: $response")

            // This is the only reply that stops the setup early; the ATH1 and ATSP5 replies are
            // logged but not checked.
            if (response.contains("ERROR") || response.contains("?")) {
                Logger.error(TAG, "Erro ao configurar header TCM")
                return@withContext false
            }

            // 3.1) Tentar sessão com step 1: ATAT1 + ATST 96
            var initOk = tryStartSession(timeoutHex = "96", retries = 2)

            // 3.2) Se falhar, tentar step 2: ATST C8
            if (!initOk) {
                // Second pass with a longer adapter timeout, so the session request can be sent up
                // to four times in all, two per timeout value.
                initOk = tryStartSession(timeoutHex = "C8", retries = 2)
            }

            if (!initOk) {
                _isInitialized.value = false
                return@withContext false
            }

            // 4) Tentativa opcional: identificação do módulo (1A 80)
            Logger.info(TAG, "Tentando obter identificação do módulo (1A 80)...")
            // The setup result does not depend on this identification request; a reply without NO
            // DATA or ERROR is stored as moduleInfo.
            response = sendCommand("1A80", TCM_TIMEOUT)
            if (!response.contains("NO DATA") && !response.contains("ERROR")) {
                Logger.info(TAG, "Identificação TCM: $response")
                _transmissionData.value = _transmissionData.value.copy(
                    moduleInfo = response
                )
            }

            // True only if tryStartSession marked the module as initialized.
            return@withContext _isInitialized.value
        } catch (e: Exception) {
            Logger.error(TAG, "Erro ao inicializar TCM: ${e.message}")
            return@withContext false
        }
    }

    /**
     * Realiza o passo de entrada na sessão diagnóstica do TCM com um ATST específico:
     * ATAT1 -> ATST xx -> 1085
     */
    private suspend fun tryStartSession(timeoutHex: String, retries: Int): Boolean {
        Logger.info(TAG, "Configuração TCM: ATAT1 + ATST $timeoutHex (retries=$retries)")

        // Configura timeouts para TCM
        sendCommand("ATAT1")         // Auto-timeout inteligente

        // The reply to ATST is only logged; a rejected timeout does not stop the session attempts.
        var response = sendCommand("ATST $timeoutHex")  // 96 ou C8
        Logger.info(TAG, "Resposta ATST: $response")

        // With retries = 2 the session request is sent twice; each failed attempt is followed by a
        // 150 ms wait, the last one included.
        for (attempt in 0 until retries) {
            Logger.info(TAG, "Tentativa ${attempt + 1}/$retries de sessão TCM (1085)...")

            response = sendCommand(START_DIAGNOSTIC_SESSION, TCM_TIMEOUT)
            Logger.info(TAG, "Resposta StartDiagnosticSession: $response")

            when {
                // Checked before the 7F case, and both spaced and unspaced forms are accepted
                // because the adapter may or may not separate bytes.
                response.contains("5085") || response.contains("50 85") -> {
                    // Resposta positiva da sessão diagnóstica 85
                    Logger.success(TAG, "Sessão diagnóstica TCM iniciada!")
                    _isInitialized.value = true
                    return true
                }

                // A negative reply still counts as success, since any answer shows the module is
                // listening; only silence or an unexpected reply leads to another attempt.
                response.contains("7F") -> {
                    // Resposta negativa (NRC). Ainda assim, o TCM pode estar "vivo"
                    val errorCode = extractNRC(response)
                    Logger.warning(TAG, "TCM recusou sessão diagnóstica. NRC: $errorCode (seguindo mesmo assim)")
                    _isInitialized.value = true
                    return true
                }

                response.contains("NO DATA") || response.contains("UNABLE") -> {
                    Logger.warning(TAG, "TCM não respondeu na tentativa ${attempt + 1}/$retries (timeout $timeoutHex)")
                }

                else -> {
                    Logger.warning(TAG, "Resposta inesperada do TCM: $response")
                }
            }

            // Pequeno delay entre tentativas
            delay(150)
        }

        // Não conseguiu iniciar sessão
        return false
    }

    /**
     * Envia comando e retorna resposta
     */
    internal suspend fun sendCommand(command: String, timeout: Long = TCM_TIMEOUT): String {
        // All traffic goes through the shared BluetoothManager, so timing and reply format are set
        // by it.
        return bluetoothManager.sendCommand(command, timeout)
    }

    /**
     * Extrai código NRC de mensagem de erro
     */
    private fun extractNRC(response: String): String {
        // Spaces are removed, then the two hex characters four places after the first 7F are
        // taken, skipping the byte that echoes the service. Example: "7F 10 12" becomes "7F1012",
        // index 0, and "12" gives "Sub-função não suportada".
        return try {
            val clean = response.replace(" ", "")
            val index = clean.indexOf("7F")
            // Fewer than six characters from 7F onward means there is no code byte, so the result
            // is Desconhecido.
            if (index >= 0 && clean.length >= index + 6) {
                val nrc = clean.substring(index + 4, index + 6)
                when (nrc) {
                    "10" -> "Serviço não suportado"
                    "12" -> "Sub-função não suportada"
                    "13" -> "Tamanho inválido"
                    "14" -> "Resposta muito longa"
                    "21" -> "ECU ocupada"
                    "22" -> "Condições incorretas"
                    "31" -> "Request out of range"
                    "33" -> "Acesso negado"
                    "35" -> "Chave inválida"
                    "36" -> "Tentativas excedidas"
                    "37" -> "Timeout"
                    "78" -> "Request received, response pending"
                    else -> "Código $nrc"
                }
            } else {
                "Desconhecido"
            }
        } catch (e: Exception) {
            "Parse error"
        }
    }

    /**
     * Faz scan de todos os PIDs disponíveis no TCM
     */
    suspend fun scanPids(): List<DiscoveredPid> = withContext(Dispatchers.IO) {
        Logger.info(TAG, "Iniciando scan de PIDs do TCM...")
        val discovered = mutableListOf<DiscoveredPid>()
        // Each scan rebuilds the working list from scratch, but the mapped PIDs and unmappedFields
        // are kept.
        workingPids.clear()

        // Each identifier is sent as "21" followed by it; the 47 entries are probed one after
        // another.
        for (pid in TCM_PIDS_TO_SCAN) {
            try {
                val response = sendCommand("21$pid", 1500)

                // Resposta positiva contém 61
                if (response.contains("61") && !response.contains("NO DATA")
                    && !response.contains("ERROR") && !response.contains("7F")) {

                    // A reply that passes the text checks but yields no data bytes is not
                    // recorded.
                    val dataBytes = parseDataBytes(response)
                    if (dataBytes.isNotEmpty()) {
                        val pidInfo = DiscoveredPid(
                            pid = pid,
                            rawResponse = response,
                            dataBytes = dataBytes,
                            description = guessDataMeaning(pid, dataBytes)
                        )
                        discovered.add(pidInfo)
                        workingPids.add(pid)
                        Logger.success(TAG, "PID $pid encontrado: ${dataBytes.size} bytes - ${pidInfo.description}")
                    }
                }

                delay(50) // Delay entre PIDs

            } catch (e: Exception) {
                Logger.debug(TAG, "PID $pid falhou: ${e.message}")
            }
        }

        Logger.info(TAG, "Scan concluído. ${discovered.size} PIDs encontrados.")
        // The flow is published before mapping, so collectors can see the list while the mapped
        // PIDs are not set yet.
        _discoveredPids.value = discovered

        // Tentar mapear PIDs automaticamente
        autoMapPids(discovered)

        return@withContext discovered
    }

    /**
     * Extrai bytes de dados da resposta
     */
    private fun parseDataBytes(response: String): List<Int> {
        return try {
            // Everything that is not a hex digit is removed, such as prompts, colons and line
            // breaks, so only the raw byte pairs remain.
            val reply = response.replace(" ", "").replace("[^0-9A-Fa-f]".toRegex(), "")
            // With headers on (initialize sends ATH1), a KWP reply starts with its format byte,
            // 0x80 to 0xBF, and ends with a checksum byte, which is not data.
            val clean = if (reply.length >= 2 && reply.take(2).toInt(16) in 0x80..0xBF) reply.dropLast(2) else reply
            // Data starts two bytes after the first 61. Example: "83F11861012DAB" has its first
            // byte 0x83 in range, so "AB" is dropped; 61 is at index 6, data starts at 10, and the
            // result is [0x2D] = [45].
            val index = clean.indexOf("61")
            if (index == -1 || clean.length < index + 4) {
                emptyList()
            } else {
                val dataStart = index + 4
                val dataHex = clean.substring(dataStart)
                // An odd leftover character forms a one-character chunk, which the filter drops
                // before parsing.
                dataHex.chunked(2)
                    .filter { it.length == 2 }
                    .map { it.toInt(16) }
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /**
     * Tenta descobrir significado dos dados
     */
    private fun guessDataMeaning(pid: String, data: List<Int>): String {
        // Branches are tried in order, so one byte of 0..10 is called a gear, 11..19 falls to the
        // percentage branch, and 20..150 is called a temperature.
        return when {
            data.size == 1 && data[0] in 0..10 -> "Possível: Posição marcha"
            data.size == 1 && data[0] in 20..150 -> "Possível: Temperatura (${data[0]-40}°C)"
            data.size == 1 && data[0] in 0..100 -> "Possível: Percentual"
            data.size == 2 -> {
                // Big-endian 16-bit value. Example: [0x1F, 0x40] gives 31*256+64 = 8000, which
                // takes the first branch because it lies in both ranges.
                val value = (data[0] * 256) + data[1]
                when {
                    value in 0..8000 -> "Possível: RPM ($value)"
                    value in 8000..65535 -> "Possível: RPM ou valor alto"
                    else -> "2 bytes: $value"
                }
            }
            data.size >= 3 -> "Multi-byte: ${data.size} bytes"
            else -> "${data.size} byte(s)"
        }
    }

    /**
     * Tenta mapear PIDs para funções conhecidas automaticamente
     */
    private suspend fun autoMapPids(discovered: List<DiscoveredPid>) {
        // Heurística para identificar PIDs
        for (pid in discovered) {
            // A PID maps to at most one role. Example: with replies [3] and [5], the first becomes
            // GEAR and the second stays unmapped, so readMappedPids sends it through
            // updateDataFromPid.
            when {
                // PID com 1 byte entre 0-7 provavelmente é posição da marcha
                pid.dataBytes.size == 1 && pid.dataBytes[0] in 0..7 &&
                        gearPid == null -> {
                    gearPid = pid.pid
                    Logger.info(TAG, "Mapeado PID ${pid.pid} como GEAR")
                }
                // PID com 1 byte entre 40-150 provavelmente é temperatura
                pid.dataBytes.size == 1 && pid.dataBytes[0] in 40..150 &&
                        atTempPid == null -> {
                    atTempPid = pid.pid
                    Logger.info(TAG, "Mapeado PID ${pid.pid} como AT_TEMP")
                }
                // PID com 2 bytes pode ser eixos
                pid.dataBytes.size == 2 && shaftsPid == null -> {
                    shaftsPid = pid.pid
                    Logger.info(TAG, "Mapeado PID ${pid.pid} como SHAFTS")
                }
            }
        }
    }

    /**
     * Lê dados da transmissão
     */
    suspend fun readTransmissionData(): TransmissionData = withContext(Dispatchers.IO) {
        // Without a scan, the common-PID probe adds any PID that answers to workingPids, so later
        // calls go to readMappedPids with no mapped PIDs and decode every PID through
        // updateDataFromPid.
        if (workingPids.isEmpty()) {
            // Tentar ler PIDs básicos mesmo sem scan
            tryReadKnownPids()
        } else {
            // Ler PIDs descobertos
            readMappedPids()
        }

        // Returns the shared snapshot, which may include values left from earlier reads if this
        // one failed.
        return@withContext _transmissionData.value
    }

    /**
     * Reached only while workingPids is empty, so each PID is added once; this path does not
     * refresh lastUpdate.
     */
    private suspend fun tryReadKnownPids() {
        // Tentar PIDs comuns com dados numéricos
        val commonPids = listOf("01", "02", "03", "04", "05", "10", "11", "12")

        for (pid in commonPids) {
            try {
                val response = sendCommand("21$pid", 1000)
                if (response.contains("61") && !response.contains("NO DATA")) {
                    val data = parseDataBytes(response)
                    if (data.isNotEmpty()) {
                        workingPids.add(pid)
                        updateDataFromPid(pid, data)
                    }
                }
            } catch (e: Exception) {
                // Ignorar erros
            }
        }
    }

    /**
     * Mapped PIDs are decoded by their role and write to the snapshot without recording ownership
     * in unmappedFields, so a value written here blocks unmapped PIDs from that field.
     */
    private suspend fun readMappedPids() {
        // Ler PIDs mapeados
        gearPid?.let { pid ->
            try {
                val response = sendCommand("21$pid", 1000)
                val data = parseDataBytes(response)
                if (data.isNotEmpty()) {
                    // The first byte is used as the gear with no range check; getGearText turns
                    // unknown values into "?".
                    val gear = data[0]
                    _transmissionData.value = _transmissionData.value.copy(
                        gear = gear,
                        gearDisplay = getGearText(gear)
                    )
                }
            } catch (e: Exception) { }
        }

        atTempPid?.let { pid ->
            try {
                val response = sendCommand("21$pid", 1000)
                val data = parseDataBytes(response)
                if (data.isNotEmpty()) {
                    // Offset of 40. Example: a byte of 90 gives 50.
                    val temp = data[0] - 40
                    _transmissionData.value = _transmissionData.value.copy(
                        atTemp = temp
                    )
                }
            } catch (e: Exception) { }
        }

        shaftsPid?.let { pid ->
            try {
                val response = sendCommand("21$pid", 1000)
                val data = parseDataBytes(response)
                if (data.size >= 2) {
                    // Only the input shaft is filled from the mapped pair; outputShaftRpm comes
                    // from unmapped PIDs.
                    val rpm = (data[0] * 256) + data[1]
                    _transmissionData.value = _transmissionData.value.copy(
                        inputShaftRpm = rpm
                    )
                }
            } catch (e: Exception) { }
        }

        // Ler outros PIDs descobertos
        for (pid in workingPids) {
            // Mapped PIDs were already read above, so they are skipped to avoid a second request
            // in the same cycle.
            if (pid != gearPid && pid != atTempPid && pid != shaftsPid) {
                try {
                    val response = sendCommand("21$pid", 1000)
                    val data = parseDataBytes(response)
                    // An empty or too long byte list matches no size branch in updateDataFromPid
                    // and changes nothing.
                    updateDataFromPid(pid, data)
                } catch (e: Exception) { }
            }
        }

        // The timestamp is refreshed even when every request in this cycle failed.
        _transmissionData.value = _transmissionData.value.copy(
            lastUpdate = System.currentTimeMillis()
        )
    }

    /**
     * Decodes an unmapped PID by its byte count and writes it only to a field that is empty or
     * that this PID already owns. takes records ownership as a side effect, and the && only
     * evaluates it once the value range matches.
     */
    private fun updateDataFromPid(pid: String, data: List<Int>) {
        // A field is taken when it is empty or this PID filled it before, so each PID keeps
        // refreshing the field it filled first.
        fun takes(field: String, current: Any?) =
            (current == null || unmappedFields[field] == pid).also { if (it) unmappedFields[field] = pid }
        // Interpretar dados baseado no tamanho; só preenche campos vazios ou deste PID
        when (data.size) {
            1 -> {
                val value = data[0]
                when {
                    // A field filled by another PID or by a mapped read is left alone. A value
                    // 0..7 that arrives after another PID set gear drops through to the percentage
                    // branch.
                    value in 0..7 && takes("gear", _transmissionData.value.gear) -> {
                        // Possível marcha
                        _transmissionData.value = _transmissionData.value.copy(
                            gear = value,
                            gearDisplay = getGearText(value)
                        )
                    }
                    // Only reached when the value is not 0..7 or gear belongs to another PID; a
                    // value of 90 becomes 50 as in readMappedPids.
                    value in 40..150 && takes("atTemp", _transmissionData.value.atTemp) -> {
                        // Possível temperatura
                        _transmissionData.value = _transmissionData.value.copy(
                            atTemp = value - 40
                        )
                    }
                    value in 0..100 && takes("tcLockup", _transmissionData.value.tcLockup) -> {
                        // Possível percentual
                        _transmissionData.value = _transmissionData.value.copy(
                            tcLockup = value
                        )
                    }
                }
            }
            2 -> {
                // Values 0..8000 are taken as a speed and fill the input shaft first, then the
                // output shaft; a third such PID is dropped.
                val value = (data[0] * 256) + data[1]
                when {
                    value in 0..8000 -> {
                        // Possível RPM
                        if (takes("inputShaftRpm", _transmissionData.value.inputShaftRpm)) {
                            _transmissionData.value = _transmissionData.value.copy(
                                inputShaftRpm = value
                            )
                        } else if (takes("outputShaftRpm", _transmissionData.value.outputShaftRpm)) {
                            _transmissionData.value = _transmissionData.value.copy(
                                outputShaftRpm = value
                            )
                        }
                    }
                    else -> {
                        // Outro valor (slip?)
                        if (takes("tcSlip", _transmissionData.value.tcSlip)) {
                            // Two's complement on 16 bits. Example: 0xFF38 = 65336 becomes -200,
                            // while 9000 stays 9000.
                            val signedValue = if (value > 32767) value - 65536 else value
                            _transmissionData.value = _transmissionData.value.copy(
                                tcSlip = signedValue
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * Lookup for the values 0 to 6; autoMapPids also accepts 7 as a gear, which is shown as "?".
     */
    private fun getGearText(gear: Int): String {
        return when (gear) {
            0 -> "P"
            1 -> "R"
            2 -> "N"
            3 -> "D4"
            4 -> "D3"
            5 -> "2"
            6 -> "L"
            else -> "?"
        }
    }

    /**
     * Volta para comunicação com ECM
     */
    suspend fun switchToECM() {
        withContext(Dispatchers.IO) {
            Logger.info(TAG, "Retornando para ECM...")

            // Sair da sessão TCM
            sendCommand(STOP_DIAGNOSTIC_SESSION, TCM_TIMEOUT)
            // Short pauses between steps give the adapter time to finish each command before the
            // next one.
            delay(100)

            // Desabilitar headers e restaurar protocolo automático
            sendCommand("ATH0", TCM_TIMEOUT)
            delay(100)
            sendCommand("ATSP0", TCM_TIMEOUT)

            // The flag is cleared without waiting for replies; none of the three commands is
            // checked.
            _isInitialized.value = false

            // Resetar PIDs ECM não suportados
            try {
                // A failure here is only logged, so the switch back always counts as done.
                SuzukiOBDApp.obdManager.resetUnsupportedPids()
            } catch (e: Exception) {
                Logger.warning(TAG, "Não foi possível resetar PIDs: ${e.message}")
            }

            Logger.info(TAG, "Comunicação restaurada para ECM")
        }
    }

    /**
     * Inicia polling de dados em background
     */
    fun startPolling(intervalMs: Long = 300) {
        // Cancels any running loop first, so at most one polling coroutine runs at a time.
        stopPolling()
        pollingJob = scope.launch {
            while (isActive) {
                try {
                    // A failed read is logged and polling goes on; after cancellation the delay
                    // throws and ends the loop.
                    readTransmissionData()
                } catch (e: Exception) {
                    Logger.error(TAG, "TCM polling error: ${e.message}")
                }
                delay(intervalMs)
            }
        }
    }

    /**
     * Para polling
     */
    fun stopPolling() {
        // Safe to call when no polling runs, and startPolling calls it each time.
        pollingJob?.cancel()
        pollingJob = null
        Logger.info(TAG, "Polling TCM parado")
    }

    /**
     * Envia comando personalizado para TCM
     */
    suspend fun sendRawCommand(command: String): String = withContext(Dispatchers.IO) {
        // Sent as given with a 1000 ms wait, and the reply is returned without any checks.
        return@withContext sendCommand(command, 1000)
    }
}
