package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

// CAN bus scanning phase of SuzukiDeepDiagnostics: it resets and configures the
// adapter, then tries each CAN protocol in turn and finally writes a summary of
// the modules that answered.
//
// Members used here but declared elsewhere in the class:
//   private suspend fun scanCanTargets(protocolTag: String)
//   private suspend fun sendAndLog(command: String, timeout: Long, delayAfter: Long, description: String): String
//   private fun logSection(title: String)
//   private fun logLine(tag: String, message: String)
class SuzukiDeepDiagnostics {

    // ─── Estado do scan ──────────────────────────────────────────

    private val _progress = MutableStateFlow("")
    private val respondingCanModules = mutableListOf<String>()

    // ═══════════════════════════════════════════════════════════════
    //  FASE 4: Varredura CAN
    // ═══════════════════════════════════════════════════════════════

    private suspend fun phase4ScanCan() {
        logSection("FASE 4: VARREDURA CAN (ISO 15765-4)")
        _progress.value = "Fase 4: Varredura CAN..."

        // Preparar ELM para CAN
        sendAndLog("AT Z", 3000, 1500, "Reset antes de CAN")
        // AT Z restores the adapter's defaults, so the echo, linefeed, header and timeout settings
        // below must come after it.
        sendAndLog("AT E1", 2000, 200, "Echo ON")
        sendAndLog("AT L1", 2000, 200, "Linefeeds ON")
        // Headers make each reply carry the sender's CAN ID, which is what tells the answering
        // modules apart.
        sendAndLog("AT H1", 2000, 200, "Headers ON")
        // FF is the largest value; the ELM multiplies it by 4 ms, giving about 1020 ms of wait per
        // reply.
        sendAndLog("AT ST FF", 2000, 200, "Timeout máximo")

        // Protocolo 6: CAN 11-bit, 500 kbps
        logLine("CAN_SCAN", "─── Protocolo 6: CAN 11-bit / 500kbps ───")
        sendAndLog("AT SP 6", 2000, 1000, "Set Protocol 6 (CAN 11/500)")

        // scanCanTargets runs under whichever protocol was set just before it, so each AT SP must
        // precede its scan.
        scanCanTargets("P6")

        // Protocolo 7: CAN 29-bit, 500 kbps
        logLine("CAN_SCAN", "─── Protocolo 7: CAN 29-bit / 500kbps ───")
        sendAndLog("AT SP 7", 2000, 1000, "Set Protocol 7 (CAN 29/500)")

        scanCanTargets("P7")

        // Protocolo 8: CAN 11-bit, 250 kbps
        logLine("CAN_SCAN", "─── Protocolo 8: CAN 11-bit / 250kbps ───")
        sendAndLog("AT SP 8", 2000, 1000, "Set Protocol 8 (CAN 11/250)")

        scanCanTargets("P8")

        // Protocolo 9: CAN 29-bit, 250 kbps
        logLine("CAN_SCAN", "─── Protocolo 9: CAN 29-bit / 250kbps ───")
        sendAndLog("AT SP 9", 2000, 1000, "Set Protocol 9 (CAN 29/250)")

        scanCanTargets("P9")

        // Resumo
        logLine("", "")
        // This phase never clears the list, so the count covers every entry added across all four
        // protocols plus anything already there.
        logLine("CAN_RESUMO", "Módulos CAN encontrados: ${respondingCanModules.size}")
        for (mod in respondingCanModules) {
            logLine("CAN_RESUMO", "  ★ $mod")
        }
    }

}
