package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

// This file shows part of the class SuzukiDeepDiagnostics. This part holds the
// phase 6 routine that probes K-Line addresses and logs the ones that answer.
// Members used here but declared elsewhere in the class:
//   private val KWP_TARGETS: LinkedHashMap<Int, String> (companion object)
//   private suspend fun sendAndLog(command: String, timeout: Long, delayAfter: Long, description: String): String
//   private suspend fun sendSilent(command: String, timeout: Long, delayAfter: Long): String
//   private fun isNegativeOrEmpty(response: String): Boolean
//   private fun logSection(title: String)
//   private fun logLine(tag: String, message: String)
class SuzukiDeepDiagnostics {

    private val _progress = MutableStateFlow("")

    /**
     * FASE 6: K-Line Address Expanded Scan
     *
     * Testa endereços 0x01..0x7F via StartCommunication + DiagSession.
     * Usa AT SH e AT WM com o header "81 xx F1" para o ELM327.
     * Pula endereços já testados (KWP_TARGETS).
     * Para cada endereço não-KWP_TARGETS que responder: loga como INESPERADO.
     */
    private suspend fun phase6ExpandedKlineScan() {
        logSection("FASE 6: VARREDURA EXPANDIDA K-LINE (0x01..0x7F)")
        _progress.value = "Fase 6: Varredura expandida K-Line..."

        // Garantir KWP ativo
        sendAndLog("AT Z", 3000L, 1500L, "Reset para voltar a KWP")
        sendAndLog("AT E1", 2000L, 200L, "Echo ON")
        sendAndLog("AT H1", 2000L, 200L, "Headers ON")
        sendAndLog("AT ST FF", 2000L, 200L, "Timeout máximo")
        sendAndLog("AT SP 5", 2000L, 500L, "Protocolo KWP")

        val discovered = mutableListOf<Int>()
        // Only addresses outside KWP_TARGETS are probed, so every hit is reported as unexpected.
        val alreadyTested = KWP_TARGETS.keys

        logLine("KLINE_SCAN", "Testando endereços 0x01..0x7F (excluindo já testados)")

        for (addr in 0x01..0x7F) {
            // Pula endereços já testados
            if (addr in alreadyTested) continue

            // Two uppercase hex digits, e.g. addr 10 gives "0A" and the header "81 0A F1".
            val addrHex = "%02X".format(addr)
            val wmHeader = "81 $addrHex F1"
            _progress.value = "Fase 6: K-Line 0x$addrHex"

            // Configurar headers para este endereço
            sendSilent("AT SH $wmHeader", 2000L, 200L)
            // AT SH addresses the requests and AT WM the periodic wakeup messages, so both must
            // target the same address or the keep-alive would go to another module during the
            // probe.
            sendSilent("AT WM $wmHeader", 2000L, 200L)

            // StartCommunication
            val scRaw = sendAndLog("81", 5000L, 150L, "StartComm → 0x$addrHex")
            // Any reply that is neither negative nor empty counts as a hit. The follow-up requests
            // below are logged but never checked.
            val scOk = !isNegativeOrEmpty(scRaw)

            if (scOk) {
                discovered.add(addr)
                logLine("KLINE_HIT", "★ ENDEREÇO INESPERADO: 0x$addrHex RESPONDEU!")

                // Se respondeu, tentar DiagSession + readEcuId
                sendAndLog("10 85", 5000L, 150L, "DiagSession extended")
                sendAndLog("1A 80", 5000L, 150L, "readEcuId")
                // PID 00 = suportados
                sendAndLog("01 00", 5000L, 150L, "PIDs suportados")
                // Ends the session before the next address is tried.
                sendAndLog("82", 5000L, 200L, "StopComm")
            }
        }

        // Log de resumo
        logLine("", "")
        // Logged even when no address answered, giving a count of 0.
        logLine("KLINE_RESUMO", "Endereços inesperados encontrados: ${discovered.size}")
        discovered.forEach { addr ->
            logLine("KLINE_RESUMO", "  ★ 0x${"%02X".format(addr)}")
        }
    }

}
