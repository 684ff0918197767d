/*
 * Runs a full bus scan through an ELM327 adapter, writes a timestamped record of every command and
 * reply into one text log, and saves that log to the app cache. runFullSystemScan pauses app
 * polling, then calls seven phases strictly in order. The phases are ELM setup, a K-line probe of
 * known addresses, a detailed K-line dump of the modules that answered, a CAN probe over protocols
 * 6 to 9, a UDS dump of the CAN modules that answered, a sweep of the remaining K-line addresses,
 * and a reset with a final report. All sends go through sendAndLog, which updates the shared
 * counters and log. Later phases read the responder lists that earlier phases fill, so the order
 * of the calls matters.
 */
package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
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
     * Timeouts are passed to bluetoothManager.sendCommand and delays to delay(); both are in
     * milliseconds.
     */
    companion object {
        private const val TAG = "DEEP_DIAG"
        private const val TIMEOUT_KWP = 5000L
        private const val TIMEOUT_CAN_INIT = 8000L
        private const val TIMEOUT_AT = 2000L
        private const val TIMEOUT_OBD = 5000L
        private const val TIMEOUT_SLOW = 10000L
        private const val TIMEOUT_RESET = 3000L
        private const val TIMEOUT_SHORT = 3000L
        private const val TIMEOUT_LONG = 10000L
        private const val DELAY_AT = 200L
        private const val DELAY_COMMAND = 150L
        private const val DELAY_RESET = 1500L
        private const val DELAY_PROTOCOL_SWITCH = 1000L
        private const val DELAY_KWP_INIT = 500L

        /**
         * A linkedMapOf keeps insertion order, so phase 2 probes the addresses and counts progress
         * in the order listed. Phase 6 also uses the keys as the set of addresses to skip, so any
         * key added here is left out of that sweep.
         */
        private val KWP_TARGETS = linkedMapOf(
            0x10 to "ECM (alt)", 0x11 to "ECM (Motor)", 0x12 to "ECM (alt2)",
            0x18 to "TCM (Transmissão)", 0x19 to "TCM (alt)", 0x28 to "ABS/ESP",
            0x29 to "ABS (alt)", 0x30 to "AC/Climatização", 0x40 to "BCM (Body)",
            0x41 to "BCM (alt)", 0x50 to "EPS (Direção)", 0x58 to "SRS (Airbag)",
            0x60 to "Airbag (alt)", 0x68 to "4WD (Tração)", 0x70 to "Instrumentos",
            0x78 to "Imobilizador"
        )

        /**
         * Each key is sent verbatim after "AT SH" and is embedded in the strings stored in
         * respondingCanModules, which phase 5 later parses back out with a regex.
         */
        private val CAN_TARGETS = linkedMapOf(
            "7E0" to "ECM CAN (Motor)", "7E1" to "TCM CAN (Transmissão Aisin)",
            "7E2" to "ABS CAN", "7E3" to "BCM CAN",
            "7E4" to "Módulo 4", "7E5" to "Módulo 5",
            "7E6" to "Módulo 6", "7E7" to "Módulo 7",
            "750" to "Suzuki Funcional",
            "7C0" to "TCM Aisin (alt)", "7C1" to "TCM Aisin (alt2)"
        )

        /**
         * These 19 requests are sent in this order to every KWP module found in phase 2. The
         * counter in phase 3 inserts one TesterPresent after the 10th entry.
         */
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

        /**
         * Sent one after another to each CAN module found in phase 4, after "10 03" has been sent
         * to it in phase 5.
         */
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

    /**
     * Guards against re-entry: runFullSystemScan returns early while it is true, and the finally
     * block clears it.
     */
    private val _isRunning = MutableStateFlow(false)
    val isRunning: StateFlow<Boolean> = _isRunning
    private val _progress = MutableStateFlow("")
    val progress: StateFlow<String> = _progress
    private val _progressPercent = MutableStateFlow(0)
    val progressPercent: StateFlow<Int> = _progressPercent
    /**
     * Holds the whole report text for one run. It is cleared at the start of each scan and
     * returned, saved, and exposed through getCurrentLog.
     */
    private val logBuilder = StringBuilder()
    /**
     * The three formats build the per-line times, the header and report dates, and the file-name
     * stamp. Hyphens and underscores replace the spaces and colons in the file-name form.
     */
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val fileDateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())

    /**
     * Only sendAndLog changes these counters. runFullSystemScan resets them so the final report
     * covers only the current run.
     */
    private var totalCommands = 0
    private var successCount = 0
    private var noDataCount = 0
    private var errorCount = 0
    /**
     * Filled in discovery order by phase 2 and scanCanTargets. Phases 3, 5 and 7 only read them,
     * so they must be cleared before phase 2 runs.
     */
    private val respondingKwpModules = mutableListOf<Int>()
    private val respondingCanModules = mutableListOf<String>()

    /**
     * Runs on Dispatchers.IO and returns the full log text, whether the phases complete or an
     * exception cuts them short.
     */
    suspend fun runFullSystemScan(): String = withContext(Dispatchers.IO) {
        // A second call made during a scan gets this message back and leaves the log and counters
        // of the running scan untouched.
        if (_isRunning.value) return@withContext "ERRO: Varredura já em execução"
        _isRunning.value = true
        logBuilder.clear()
        totalCommands = 0
        successCount = 0
        noDataCount = 0
        errorCount = 0
        respondingKwpModules.clear()
        respondingCanModules.clear()

        try {
            // Polling is stopped for the whole scan. The finally block restarts it on every exit
            // path, including exceptions.
            SuzukiOBDApp.instance.stopPolling()
            delay(500)

            logHeader()
            // The percentages are fixed steps set after each phase returns, so the value jumps,
            // for example from 10 straight to 35 once the whole K-line probe ends.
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
            // An exception here skips every remaining phase, phase 7 included. That means no
            // report section is written and saveToFile is not called; tryRestore only attempts to
            // reset the adapter.
            logLine("ERRO FATAL", "Exceção durante varredura: ${e.message}")
            Logger.error(TAG, "Exceção fatal no deep diagnostics: ${e.stackTraceToString()}")
            tryRestore()
        } finally {
            _isRunning.value = false
            SuzukiOBDApp.instance.startPolling()
        }

        // Built after the finally block, so the caller gets the log even after a failure, ending
        // with the fatal and restore lines.
        logBuilder.toString()
    }

    // Prepares the ELM327 adapter by sending its setup commands in order and logging each step.
    private suspend fun phase1PrepareElm() {
        // Each command below waits for its own delay before the next one is sent. The reset goes
        // first with the longer DELAY_RESET so the settings that follow are applied to a freshly
        // reset adapter.
        logSection("FASE 1: PREPARAÇÃO DO ELM327")
        _progress.value = "Fase 1: Preparando ELM327..."

        sendAndLog("AT Z", TIMEOUT_RESET, DELAY_RESET, "Reset completo do ELM327")
        sendAndLog("AT E1", TIMEOUT_AT, DELAY_AT, "Echo ON para debug")
        sendAndLog("AT L1", TIMEOUT_AT, DELAY_AT, "Linefeeds ON")
        sendAndLog("AT H1", TIMEOUT_AT, DELAY_AT, "Headers ON (ver endereço da ECU)")
        sendAndLog("AT ST FF", TIMEOUT_AT, DELAY_AT, "Timeout máximo (255 * 4ms = 1020ms)")
        sendAndLog("AT I", TIMEOUT_AT, DELAY_AT, "Identificação do adaptador")
        sendAndLog("AT RV", TIMEOUT_AT, DELAY_AT, "Voltagem da bateria do veículo")
        sendAndLog("AT DP", TIMEOUT_AT, DELAY_AT, "Protocolo atual descritivo")
        sendAndLog("AT DPN", TIMEOUT_AT, DELAY_AT, "Protocolo atual numérico")

        logLine("INFO", "Fase 1 concluída — ELM327 preparado para varredura")
    }

    /**
     * Runs the KWP-2000 module scan: wakes each target address, probes it
     * with start-communication and diagnostic-session requests, and logs a
     * summary of the modules that answered.
     */
    private suspend fun phase2ScanKwp() {
        // Assumes the adapter state left by phase 1. The protocol and wakeup settings below stay
        // in force for every address in the loop.
        logSection("FASE 2: VARREDURA KWP (ISO 14230-4 — K-Line)")
        _progress.value = "Fase 2: Varredura KWP..."

        // Configurar para KWP ISO 14230-4 fast init
        sendAndLog("AT SP 5", TIMEOUT_AT, DELAY_KWP_INIT, "Forçar protocolo ISO 14230-4 KWP (fast init)")

        // Wakeup message padrão Suzuki para KWP
        sendAndLog("AT WM 81 11 F1", TIMEOUT_AT, DELAY_AT, "Wakeup message padrão Suzuki (target ECM 0x11)")

        // current counts from 1, so the progress text reads, for example, "(3/16)" while the third
        // of the 16 targets is being probed.
        var current = 0
        val total = KWP_TARGETS.size

        for ((addr, label) in KWP_TARGETS) {
            current++
            _progress.value = "Fase 2: KWP $label ($current/$total)"

            // Builds the three-byte header from the target address, for example 0x28 gives "81 28
            // F1". The same string is used for AT SH and AT WM.
            val header = "81 %02X F1".format(addr)
            logLine("", "")
            logLine("KWP_SCAN", "─── Testando $label (0x${"%02X".format(addr)}) — Header: $header ───")

            // 1. Setar header
            sendAndLog("AT SH $header", TIMEOUT_AT, DELAY_AT, "Header para $label")

            // 2. Enviar wakeup específico para o módulo
            sendAndLog("AT WM $header", TIMEOUT_AT, DELAY_AT, "Wakeup message para $label")

            // 3. Tentar StartCommunication (serviço 0x81)
            val startResp = sendAndLog("81", TIMEOUT_KWP, DELAY_COMMAND, "StartCommunication (serviço 0x81)")

            // Only the StartCommunication reply decides whether a module counts as present. The
            // session and PID requests below are logged, but their results never change that
            // decision.
            val responded = !isNegativeOrEmpty(startResp)

            if (responded) {
                // Phase 3 and the final report depend on this list, so a module missed here gets
                // no detailed scan.
                respondingKwpModules.add(addr)
                logLine("KWP_HIT", "★ MÓDULO RESPONDEU: $label (0x${"%02X".format(addr)})")

                // 4. Tentar sessão de diagnóstico estendido
                sendAndLog("10 85", TIMEOUT_KWP, DELAY_COMMAND, "StartDiagnosticSession (extendedDiag 0x85)")

                // 5. Tentar sessão padrão
                sendAndLog("10 81", TIMEOUT_KWP, DELAY_COMMAND, "StartDiagnosticSession (default 0x81)")

                // 6. Ler PIDs suportados via KWP
                sendAndLog("01 00", TIMEOUT_KWP, DELAY_COMMAND, "PIDs suportados (0100)")

                // 7. StopCommunication
                sendAndLog("82", TIMEOUT_KWP, 200, "StopCommunication (serviço 0x82)")
            } else {
                // Absent modules get only this line, on top of the three TX/RX lines already
                // logged for them.
                logLine("KWP_MISS", "  ✗ $label: sem resposta")
            }
        }

        logLine("", "")
        // KWP_TARGETS[addr] can never be null in the loop below, because every address in the list
        // comes from that map's keys.
        logLine("KWP_RESUMO", "Módulos KWP encontrados: ${respondingKwpModules.size}")
        for (addr in respondingKwpModules) {
            logLine("KWP_RESUMO", "  ★ 0x${"%02X".format(addr)} — ${KWP_TARGETS[addr]}")
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // FASE 3: SCAN DETALHADO KWP
    // Para cada módulo KWP que respondeu, faz scan completo
    // ═══════════════════════════════════════════════════════════════
    private suspend fun phase3DetailedKwpScan() {
        // When phase 2 found nothing, this phase logs a "skipped" section and sends no commands.
        if (respondingKwpModules.isEmpty()) {
            logSection("FASE 3: SCAN DETALHADO KWP — PULADA (nenhum módulo respondeu)")
            return
        }

        logSection("FASE 3: SCAN DETALHADO KWP (${respondingKwpModules.size} módulo(s))")
        _progress.value = "Fase 3: Scan detalhado KWP..."

        // The header, wakeup, StartCommunication and extended session are sent again for each
        // module, because the previous module's loop ends with StopCommunication.
        for (targetId in respondingKwpModules) {
            val name = KWP_TARGETS[targetId] ?: "Desconhecido"
            // Produces the same "81 xx F1" string as phase 2, for example 0x11 gives "81 11 F1".
            val header = String.format("81 %02X F1", targetId)

            logLine("", "")
            logLine("KWP_DETAIL", "═══ SCAN DETALHADO: $name (0x${"%02X".format(targetId)}) ═══")

            // Configura header
            sendAndLog("AT SH $header", TIMEOUT_AT, DELAY_AT, "Header $name")

            // Wakeup
            sendAndLog("AT WM $header", TIMEOUT_AT, DELAY_AT, "Wakeup $name")

            // StartCommunication
            sendAndLog("81", TIMEOUT_KWP, DELAY_COMMAND, "StartCommunication")

            // StartDiagnosticSession extended
            sendAndLog("10 85", TIMEOUT_KWP, DELAY_COMMAND, "StartDiagnosticSession (extended)")

            // Varredura de serviços úteis
            var cmdCount = 0
            // Every service is sent whatever the previous reply was; failures only change the
            // counters and the status column.
            for ((cmd, desc) in KWP_SERVICES) {
                sendAndLog(cmd, TIMEOUT_KWP, DELAY_COMMAND, desc)
                cmdCount++

                // TesterPresent a cada 10 comandos
                if (cmdCount % 10 == 0) {
                    // cmdCount reaches 10 only once in 19 services, so this keep-alive is sent a
                    // single time per module.
                    sendAndLog("3E", TIMEOUT_KWP, DELAY_COMMAND, "TesterPresent (keep-alive)")
                }
            }

            // SubFunção 00-FF para Mode 21 (readDataByLocalId)
            logLine("KWP_DETAIL", "--- Varrendo Mode 21 (readDataByLocalId) 00-FF ---")
            // Sends all 256 subfunctions "21 00" to "21 FF", including the ones already sent from
            // KWP_SERVICES, so those appear twice in the log.
            for (sub in 0..255) {
                val cmd = String.format("21 %02X", sub)
                sendAndLog(cmd, TIMEOUT_KWP, DELAY_COMMAND, "readDataByLocalId PID 0x${"%02X".format(sub)}")

                // TesterPresent a cada 20
                if (sub % 20 == 0 && sub > 0) {
                    // Fires at sub 20, 40 and so on up to 240, which is 12 keep-alives per module;
                    // sub 0 is left out by the sub > 0 check.
                    sendAndLog("3E", TIMEOUT_KWP, DELAY_COMMAND, "TesterPresent")
                }
            }

            // StopCommunication
            sendAndLog("82", TIMEOUT_KWP, 200, "StopCommunication")

            // At DELAY_COMMAND alone, each module adds over 40 seconds of waiting to this phase,
            // not counting reply times.
            logLine("KWP_DETAIL", "═══ FIM SCAN: $name ═══")
        }
    }

    // ═══════════════════════════════════════════════════════════════
    //  FASE 4: Varredura CAN
    // ═══════════════════════════════════════════════════════════════

    private suspend fun phase4ScanCan() {
        // Starts CAN work from a reset, because phases 2 and 3 left the adapter forced to K-line
        // with custom headers.
        logSection("FASE 4: VARREDURA CAN (ISO 15765-4)")
        _progress.value = "Fase 4: Varredura CAN..."

        // Preparar ELM para CAN
        sendAndLog("AT Z", TIMEOUT_RESET, DELAY_RESET, "Reset antes de CAN")
        // Echo and headers are switched back on after the reset so replies keep the same raw form
        // as the K-line phases.
        sendAndLog("AT E1", TIMEOUT_AT, DELAY_AT, "Echo ON")
        sendAndLog("AT L1", TIMEOUT_AT, DELAY_AT, "Linefeeds ON")
        sendAndLog("AT H1", TIMEOUT_AT, DELAY_AT, "Headers ON")
        sendAndLog("AT ST FF", TIMEOUT_AT, DELAY_AT, "Timeout máximo")

        // Protocolo 6: CAN 11-bit, 500 kbps
        logLine("CAN_SCAN", "─── Protocolo 6: CAN 11-bit / 500kbps ───")
        // DELAY_PROTOCOL_SWITCH gives the adapter time after each protocol change before
        // scanCanTargets sends its first ping.
        sendAndLog("AT SP 6", TIMEOUT_AT, DELAY_PROTOCOL_SWITCH, "Set Protocol 6 (CAN 11/500)")

        // The tag is stored with each hit, so the same address can appear up to four times, once
        // per protocol that answered.
        scanCanTargets("P6")

        // Protocolo 7: CAN 29-bit, 500 kbps
        logLine("CAN_SCAN", "─── Protocolo 7: CAN 29-bit / 500kbps ───")
        sendAndLog("AT SP 7", TIMEOUT_AT, DELAY_PROTOCOL_SWITCH, "Set Protocol 7 (CAN 29/500)")

        scanCanTargets("P7")

        // Protocolo 8: CAN 11-bit, 250 kbps
        logLine("CAN_SCAN", "─── Protocolo 8: CAN 11-bit / 250kbps ───")
        sendAndLog("AT SP 8", TIMEOUT_AT, DELAY_PROTOCOL_SWITCH, "Set Protocol 8 (CAN 11/250)")

        scanCanTargets("P8")

        // Protocolo 9: CAN 29-bit, 250 kbps
        logLine("CAN_SCAN", "─── Protocolo 9: CAN 29-bit / 250kbps ───")
        sendAndLog("AT SP 9", TIMEOUT_AT, DELAY_PROTOCOL_SWITCH, "Set Protocol 9 (CAN 29/250)")

        scanCanTargets("P9")

        // Resumo
        logLine("", "")
        // Entries are already-formatted strings, so they are printed as they are.
        logLine("CAN_RESUMO", "Módulos CAN encontrados: ${respondingCanModules.size}")
        for (mod in respondingCanModules) {
            logLine("CAN_RESUMO", "  ★ $mod")
        }
    }

    // Walks the CAN target table, probes each module's header and records the modules that answer.
    private suspend fun scanCanTargets(protocolTag: String) {
        // Teste genérico — se UNABLE TO CONNECT, CAN não disponível
        val canAlive = sendAndLog("01 00", timeout = TIMEOUT_CAN_INIT, delayAfter = DELAY_COMMAND, description = "Ping genérico CAN 0100")
        // The target loop is skipped only when the ping is negative and its text also contains
        // "UNABLE". A ping that returns NO DATA still goes through all 11 targets.
        if (isNegativeOrEmpty(canAlive) && canAlive.contains("UNABLE")) {
            logLine("CAN_SCAN", "  ✗ $protocolTag: CAN não disponível (UNABLE TO CONNECT)")
            return
        }

        val total = CAN_TARGETS.size
        var i = 0
        // The header set for one target stays active until the next AT SH, and the last one is
        // still set when the next protocol is selected.
        for ((addr, name) in CAN_TARGETS) {
            i++
            _progress.value = "Fase 4: CAN $name ($i/$total) [$protocolTag]"
            logLine("CAN_SCAN", "─── [$protocolTag] $name — Header: $addr ───")
            sendAndLog("AT SH $addr", timeout = TIMEOUT_AT, delayAfter = DELAY_AT, description = "Header CAN $name")

            // A reply counts as a hit when isNegativeOrEmpty is false, so any text apart from
            // blank, ERROR, NO DATA, UNABLE, STOPPED, a 7F-prefixed reply or a trailing "?" is
            // enough.
            val resp = sendAndLog("01 00", timeout = TIMEOUT_OBD, delayAfter = DELAY_COMMAND, description = "PIDs suportados CAN")
            if (!isNegativeOrEmpty(resp)) {
                // Stored as "[P6] 7E0 — ECM CAN (Motor)". Phase 5 depends on this exact pattern to
                // recover the protocol and header.
                respondingCanModules.add("[$protocolTag] $addr — $name")
                logLine("CAN_HIT", "★ MÓDULO CAN RESPONDEU: $name ($addr) em $protocolTag")
                // Probes básicos
                sendAndLog("09 02", timeout = TIMEOUT_OBD, delayAfter = DELAY_COMMAND, description = "VIN via CAN")
                // These four probes are sent once per hit and their replies only go to the log.
                sendAndLog("21 82", timeout = TIMEOUT_OBD, delayAfter = DELAY_COMMAND, description = "Temp AT Aisin (KWP-over-CAN)")
                sendAndLog("10 01", timeout = TIMEOUT_OBD, delayAfter = DELAY_COMMAND, description = "UDS DiagSession default")
                sendAndLog("10 03", timeout = TIMEOUT_OBD, delayAfter = DELAY_COMMAND, description = "UDS DiagSession extended")

            }
        }
    }

    /**
     * Works only from the strings in respondingCanModules; no other record of the header or
     * protocol is kept.
     */
    private suspend fun phase5DetailedCanScan() {
        if (respondingCanModules.isEmpty()) {
            logSection("FASE 5: SCAN UDS DETALHADO — PULADA (nenhum módulo CAN respondeu)")
            return
        }

        logSection("FASE 5: SCAN UDS DETALHADO CAN")
        _progress.value = "Fase 5: Scan UDS detalhado..."

        // Para cada módulo CAN que respondeu, enviar UDS completo
        for (mod in respondingCanModules) {
            // Logged before parsing, so an entry whose header cannot be extracted still shows its
            // section line and is then skipped by continue.
            logLine("UDS_DETAIL", "═══ SCAN UDS: $mod ═══")

            // Extrair header e protocolo do log
            val headerMatch = Regex("""\]\s+(\w+)\s+—""").find(mod)
            // For "[P7] 7E1 — TCM CAN (Transmissão Aisin)" the header regex captures "7E1" and the
            // protocol regex captures "P7".
            val header = headerMatch?.groupValues?.get(1) ?: continue
            val protoMatch = Regex("""\[(\w+)\]""").find(mod)
            val proto = protoMatch?.groupValues?.get(1)
            // A tag other than P6 to P9, or no tag, falls back to protocol 6.
            val protoCmd = when (proto) {
                "P6" -> "6"; "P7" -> "7"; "P8" -> "8"; "P9" -> "9"
                else -> "6"
            }

            // The protocol is reselected for every module because modules found under different
            // protocols may follow each other in the list.
            sendAndLog("AT SP $protoCmd", TIMEOUT_AT, DELAY_PROTOCOL_SWITCH, "Protocolo CAN")
            sendAndLog("AT SH $header", TIMEOUT_AT, DELAY_AT, "Header $header")

            // DiagSession Extended
            sendAndLog("10 03", TIMEOUT_OBD, DELAY_COMMAND, "UDS DiagSession extended")

            // Todos os DIDs
            for ((did, desc) in UDS_DIDS) {
                sendAndLog(did, TIMEOUT_OBD, DELAY_COMMAND, desc)
            }

            logLine("UDS_DETAIL", "═══ FIM UDS: $mod ═══")
        }
    }

    /**
     * FASE 6: K-Line Address Expanded Scan
     *
     * Testa endereços 0x01..0x7F via StartCommunication + DiagSession.
     * Usa AT SH e AT WM com o header "81 xx F1" para o ELM327.
     * Pula endereços já testados (KWP_TARGETS).
     * Para cada endereço não-KWP_TARGETS que responder: loga como INESPERADO.
     */
    private suspend fun phase6ExpandedKlineScan() {
        // Runs after CAN work, so it resets the adapter and forces KWP again before sweeping
        // addresses.
        logSection("FASE 6: VARREDURA EXPANDIDA K-LINE (0x01..0x7F)")
        _progress.value = "Fase 6: Varredura expandida K-Line..."

        // Garantir KWP ativo
        sendAndLog("AT Z", TIMEOUT_RESET, DELAY_RESET, "Reset para voltar a KWP")
        // Linefeeds are not switched on here, unlike phases 1 and 4.
        sendAndLog("AT E1", TIMEOUT_AT, DELAY_AT, "Echo ON")
        sendAndLog("AT H1", TIMEOUT_AT, DELAY_AT, "Headers ON")
        sendAndLog("AT ST FF", TIMEOUT_AT, DELAY_AT, "Timeout máximo")
        // DELAY_KWP_INIT follows the protocol change, the same as at the start of phase 2.
        sendAndLog("AT SP 5", TIMEOUT_AT, DELAY_KWP_INIT, "Protocolo KWP")

        val discovered = mutableListOf<Int>()
        // Using a live view of the map keys is enough here, since the map is never changed.
        val alreadyTested = KWP_TARGETS.keys

        logLine("KLINE_SCAN", "Testando endereços 0x01..0x7F (excluindo já testados)")

        // The range holds 127 addresses, and all 16 KWP_TARGETS keys fall inside it, so 111
        // addresses are probed.
        for (addr in 0x01..0x7F) {
            // Pula endereços já testados
            if (addr in alreadyTested) continue

            val addrHex = "%02X".format(addr)
            val wmHeader = "81 $addrHex F1"
            _progress.value = "Fase 6: K-Line 0x$addrHex"

            // Configurar headers para este endereço
            sendSilent("AT SH $wmHeader", TIMEOUT_AT, DELAY_AT)
            // Header and wakeup setup go through sendSilent, so across 111 addresses they add no
            // log lines and no counter increments. Only the StartCommunication attempt below is
            // recorded.
            sendSilent("AT WM $wmHeader", TIMEOUT_AT, DELAY_AT)

            // StartCommunication
            val scRaw = sendAndLog("81", TIMEOUT_KWP, DELAY_COMMAND, "StartComm → 0x$addrHex")
            // The same rule as phase 2 decides a hit: any reply that isNegativeOrEmpty does not
            // reject.
            val scOk = !isNegativeOrEmpty(scRaw)

            if (scOk) {
                // Kept in a local list, so these addresses appear only in this phase's summary and
                // are left out of the final report's module counts.
                discovered.add(addr)
                logLine("KLINE_HIT", "★ ENDEREÇO INESPERADO: 0x$addrHex RESPONDEU!")

                // Se respondeu, tentar DiagSession + readEcuId
                sendAndLog("10 85", TIMEOUT_KWP, DELAY_COMMAND, "DiagSession extended")
                sendAndLog("1A 80", TIMEOUT_KWP, DELAY_COMMAND, "readEcuId")
                // PID 00 = suportados
                sendAndLog("01 00", TIMEOUT_KWP, DELAY_COMMAND, "PIDs suportados")
                // Closes the session on the found address before the loop sets the next header.
                sendAndLog("82", TIMEOUT_KWP, 200L, "StopComm")
            }
        }

        // Log de resumo
        logLine("", "")
        logLine("KLINE_RESUMO", "Endereços inesperados encontrados: ${discovered.size}")
        discovered.forEach { addr ->
            logLine("KLINE_RESUMO", "  ★ 0x${"%02X".format(addr)}")
        }
    }

    // ============================================================
    // FASE 7: RESTAURAÇÃO + RELATÓRIO FINAL
    // ============================================================

    private suspend fun phase7RestoreAndReport() {
        // The commands below put the adapter back into the settings it had for normal use: echo,
        // linefeeds, spaces and headers off, adaptive timing on, and automatic protocol.
        logSection("FASE 7: RESTAURAÇÃO + RELATÓRIO FINAL")
        _progress.value = "Fase 7: Restaurando ELM327..."

        // Restaurar ELM327 seguro
        sendAndLog("AT Z", TIMEOUT_RESET, DELAY_RESET, "Reset final")
        // Each setting is sent after the reset, because AT Z alone would not give the spaces-off
        // and adaptive-timing state set here.
        sendAndLog("AT E0", TIMEOUT_AT, DELAY_AT, "Echo OFF (normal)")
        sendAndLog("AT L0", TIMEOUT_AT, DELAY_AT, "Linefeeds OFF (normal)")
        sendAndLog("AT S0", TIMEOUT_AT, DELAY_AT, "Spaces OFF (normal)")
        sendAndLog("AT H0", TIMEOUT_AT, DELAY_AT, "Headers OFF (normal)")
        sendAndLog("AT AT1", TIMEOUT_AT, DELAY_AT, "Adaptive timing ON")
        // Protocol 0 makes the adapter search for the protocol on the next OBD request, which is
        // why the test below uses TIMEOUT_LONG.
        sendAndLog("AT SP 0", TIMEOUT_AT, DELAY_AT, "Protocolo auto-detect")

        // Short pause before the test request so the adapter has settled after the last setting.
        delay(500)

        // Teste final rápido
        val testResp = sendAndLog("01 00", TIMEOUT_LONG, DELAY_COMMAND, "Teste de restauração — esperando BUS INIT")
        // Logs which protocol the automatic search settled on.
        sendAndLog("AT DPN", TIMEOUT_AT, DELAY_AT, "Protocolo restaurado")

        // === RELATÓRIO ===
        logLine("", "")
        logSection("RELATÓRIO FINAL")

        // Only an end time is logged here; the start time is in the header written by logHeader.
        val endTime = dateFormat.format(Date())
        logLine("REPORT", "Data/Hora fim: $endTime")
        // The counters include every sendAndLog call from all phases, the restoration commands
        // above among them. The silent phase 6 header commands are not counted.
        logLine("REPORT", "Total de comandos: $totalCommands")
        logLine("REPORT", "Respostas com dados: $successCount")
        logLine("REPORT", "Respostas NO DATA/UNABLE: $noDataCount")
        logLine("REPORT", "Erros: $errorCount")
        logLine("REPORT", "")

        logLine("REPORT", "═══ MÓDULOS KWP ENCONTRADOS: ${respondingKwpModules.size} ═══")
        for (addr in respondingKwpModules) {
            logLine("REPORT", "  ★ KWP 0x${"%02X".format(addr)} — ${KWP_TARGETS[addr]}")
        }
        logLine("REPORT", "")

        logLine("REPORT", "═══ MÓDULOS CAN ENCONTRADOS: ${respondingCanModules.size} ═══")
        for (mod in respondingCanModules) {
            logLine("REPORT", "  ★ $mod")
        }
        // This fallback line is printed only when the CAN list is empty; the KWP list gets no such
        // line.
        if (respondingCanModules.isEmpty()) {
            logLine("REPORT", "  (nenhum — veículo provavelmente NÃO tem barramento CAN OBD-II)")
        }
        logLine("REPORT", "")

        // Conclusão sobre a arquitetura de barramentos
        logLine("REPORT", "═══ CONCLUSÃO ARQUITETURA ═══")
        // The four branches cover every pairing of empty and non-empty lists. For example, KWP
        // hits with no CAN hits give the "K-Line only" conclusion.
        if (respondingKwpModules.isNotEmpty() && respondingCanModules.isEmpty()) {
            logLine("REPORT", "  ➤ Veículo utiliza APENAS K-Line (ISO 14230-4 KWP)")
            logLine("REPORT", "  ➤ Todos os módulos comunicam via barramento K")
            logLine("REPORT", "  ➤ Hipótese CAN para TCM: NEGATIVA")
        } else if (respondingKwpModules.isNotEmpty() && respondingCanModules.isNotEmpty()) {
            logLine("REPORT", "  ➤ Veículo com ARQUITETURA HÍBRIDA: K-Line + CAN")
            logLine("REPORT", "  ➤ Investigar quais módulos em qual barramento")
        } else if (respondingKwpModules.isEmpty() && respondingCanModules.isNotEmpty()) {
            logLine("REPORT", "  ➤ Veículo utiliza APENAS CAN (ISO 15765-4)")
        } else {
            logLine("REPORT", "  ➤ NENHUM módulo encontrado — verificar conexão física")
        }

        logLine("REPORT", "")
        // The verdict depends only on the "01 00" test reply above. Any reply that
        // isNegativeOrEmpty rejects prints FALHA.
        logLine("REPORT", "Protocolo restaurado: ${if (!isNegativeOrEmpty(testResp)) "SIM ✓" else "FALHA ✗"}")

        // Saved last so the file holds the full report. The "FILE" line is written after
        // writeText, so it is in the returned log but not in the saved file.
        saveToFile()
    }

    // ============================================================
    // SEND + LOG HELPERS
    // ============================================================

    /**
     * Envia comando, loga TX e RX com timestamp, classifica resposta.
     */
    private suspend fun sendAndLog(
        command: String,
        timeout: Long,
        delayAfter: Long,
        description: String
    ): String {
        // Counted before sending, so a command that throws still counts toward the total.
        totalCommands++
        val txTime = timestampFormat.format(Date())

        // A thrown exception becomes a text reply starting with "EXCEPTION:", so the
        // classification and log code below always has a string to work with.
        val response = try {
            bluetoothManager.sendCommand(command, timeout)
        } catch (e: Exception) {
            errorCount++
            "EXCEPTION: ${e.message}"
        }

        // The gap between txTime and rxTime in each line shows how long the adapter took to
        // answer.
        val rxTime = timestampFormat.format(Date())

        // Classificar resposta
        val status = when {
            // Branch order matters. The EXCEPTION text is checked before anything else, and "?" is
            // checked only after the status words. A reply starting with 7F still falls through to
            // OK here, while isNegativeOrEmpty treats it as no answer.
            response.contains("EXCEPTION") -> {
                errorCount++; "ERR"
            }
            // Only an exact "ERROR" matches here; a longer reply that contains ERROR goes on to
            // the later checks.
            response.isBlank() || response == "ERROR" -> {
                errorCount++; "ERR"
            }
            response.contains("NO DATA") -> {
                noDataCount++; "N/D"
            }
            response.contains("UNABLE") -> {
                noDataCount++; "N/D"
            }
            response.contains("STOPPED") -> {
                noDataCount++; "STP"
            }
            // A reply containing "?" counts as an error unless it also contains "SEARCHING".
            response.contains("?") && !response.contains("SEARCHING") -> {
                errorCount++; "ERR"
            }
            else -> {
                successCount++; " OK"
            }
        }

        // Log formatado
        val line = "[${txTime}] TX: %-20s → [${rxTime}] RX: %-60s [%s] // %s".format(
            command, response.take(60), status, description
        )
        // The line goes to both the report and the debug log. The padding (%-20s, %-60s) keeps the
        // TX, RX and status columns aligned for short values.
        logBuilder.appendLine(line)
        Logger.debug(TAG, line)

        // Se resposta for longa, logar tb o resto
        if (response.length > 60) {
            // Only the report gets the overflow; a 100-character reply shows its first 60
            // characters in the main line and the other 40 here, while the debug log keeps the
            // shortened line only.
            logBuilder.appendLine("         RX (cont): ${response.substring(60)}")
        }

        // The delay runs after logging, whatever the result, so every command uses up its full
        // delayAfter.
        delay(delayAfter)
        return response
    }

    /**
     * Envia comando sem registrar no log nem alterar os contadores.
     */
    private suspend fun sendSilent(command: String, timeout: Long, delayAfter: Long): String {
        // Exceptions are turned into a text reply the same way as in sendAndLog, but no counter
        // changes and nothing is logged.
        val response = try {
            bluetoothManager.sendCommand(command, timeout)
        } catch (e: Exception) {
            "EXCEPTION: ${e.message}"
        }
        delay(delayAfter)
        return response
    }

    /**
     * Decides presence for every phase. For example, "7F 81 11" loses its spaces to become
     * "7F8111" and is rejected because it starts with 7F, and "41 00 BE 1F" is accepted.
     */
    private fun isNegativeOrEmpty(response: String): Boolean {
        if (response.isBlank()) return true
        if (response == "ERROR") return true
        if (response.contains("NO DATA")) return true
        if (response.contains("UNABLE")) return true
        if (response.contains("STOPPED")) return true
        // Spaces are removed only for the 7F and "?" checks, so "7F 10" and "7F10" are treated the
        // same.
        val clean = response.replace(" ", "")
        if (clean.startsWith("7F")) return true  // Negative response
        // Catches a bare "?" and any reply that ends with one.
        if (clean == "?" || clean.endsWith("?")) return true
        return false
    }

    /**
     * Calls bluetoothManager directly, so its commands add no TX/RX lines or counter changes. An
     * exception at any step skips the rest and is logged as a failure.
     */
    private suspend fun tryRestore() {
        try {
            logLine("RESTORE", "Tentando restaurar ELM327...")
            // The same reset delay follows as in the normal phases, so the settings after it reach
            // a reset adapter.
            bluetoothManager.sendCommand("AT Z", TIMEOUT_SHORT)
            delay(DELAY_RESET)
            bluetoothManager.sendCommand("AT E0", TIMEOUT_AT)
            bluetoothManager.sendCommand("AT H0", TIMEOUT_AT)
            bluetoothManager.sendCommand("AT SP 0", TIMEOUT_AT)
            delay(500)
            // The reply is not checked; only reaching the next line counts as "concluída".
            bluetoothManager.sendCommand("01 00", TIMEOUT_LONG)
            logLine("RESTORE", "Restauração concluída")
        } catch (e: Exception) {
            logLine("RESTORE", "FALHA na restauração: ${e.message}")
        }
    }

    /**
     * Reads the adapter version and device name from app-level state at scan start. A missing
     * device name prints "N/A".
     */
    private fun logHeader() {
        val timestamp = dateFormat.format(Date())
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("  SUZUKI DEEP DIAGNOSTICS — TESTE DE PENETRAÇÃO DE REDE")
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("Data/Hora: $timestamp")
        logBuilder.appendLine("Veículo: Suzuki Grand Vitara 2014 2.0 AT")
        logBuilder.appendLine("Adaptador: ${SuzukiOBDApp.elmVersion.value}")
        logBuilder.appendLine("Device: ${SuzukiOBDApp.bluetoothManager.connectedDeviceName.value ?: "N/A"}")
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine()
        // The FORMATO and STATUS legend matches the column layout and status codes that sendAndLog
        // writes.
        logBuilder.appendLine("FORMATO: [TIMESTAMP] TX: comando → [TIMESTAMP] RX: resposta [STATUS] // descrição")
        logBuilder.appendLine("STATUS: OK=resposta válida | N/D=NO DATA | STP=STOPPED | ERR=erro")
        logBuilder.appendLine()
    }

    /**
     * The blank line and the 80-character rules mark phase boundaries in the report. Only the
     * title is sent to Logger.
     */
    private fun logSection(title: String) {
        logBuilder.appendLine()
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("  $title")
        logBuilder.appendLine("═".repeat(80))
        Logger.info(TAG, title)
    }

    private fun logLine(tag: String, message: String) {
        val timestamp = timestampFormat.format(Date())
        // Untagged lines are written as-is, without a timestamp
        val line = if (tag.isNotEmpty()) "[$timestamp] [$tag] $message" else message
        logBuilder.appendLine(line)
        // Untagged or empty messages, used as spacers, go only to the report and never to Logger.
        if (tag.isNotEmpty() && message.isNotEmpty()) {
            Logger.debug(TAG, "[$tag] $message")
        }
    }

    /**
     * Writes to cacheDir/diagnostics, creating it if needed, and returns null when any step
     * throws, after logging the error.
     */
    private fun saveToFile(): File? {
        return try {
            val context = SuzukiOBDApp.instance
            val diagDir = File(context.cacheDir, "diagnostics")
            if (!diagDir.exists()) diagDir.mkdirs()
            // The time stamp in the name sorts in time order and contains no colons.
            val fileName = "deep_diag_${fileDateFormat.format(Date())}.txt"
            val file = File(diagDir, fileName)
            file.writeText(logBuilder.toString())
            Logger.info(TAG, "Relatório salvo: ${file.absolutePath}")
            logLine("FILE", "Relatório salvo: ${file.name}")
            file
        } catch (e: Exception) {
            Logger.error(TAG, "Erro ao salvar relatório: ${e.message}")
            null
        }
    }

    /**
     * Returns a snapshot of the log at the moment of the call, so during a scan it holds only the
     * lines written so far.
     */
    fun getCurrentLog(): String = logBuilder.toString()

    /**
     * Returns the newest file with the "deep_diag_" prefix by modification time. The result is
     * null when no such file exists or listFiles() returns null because the folder is missing.
     */
    fun getLastReportFile(): File? {
        val context = SuzukiOBDApp.instance
        val diagDir = File(context.cacheDir, "diagnostics")
        return diagDir.listFiles()
            ?.filter { it.name.startsWith("deep_diag_") }
            ?.maxByOrNull { it.lastModified() }
    }
}
