package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics {
    // ═══════════════════════════════════════════════════════════════
    // FASE 3: SCAN DETALHADO KWP
    // Para cada módulo KWP que respondeu, faz scan completo
    // ═══════════════════════════════════════════════════════════════

    private val _progress = MutableStateFlow("")
    private val respondingKwpModules = mutableListOf<Int>()

    /**
     * For each module in respondingKwpModules, in list order: set the header and wakeup, start
     * communication and the session, run KWP_SERVICES, sweep Mode 21 from 0x00 to 0xFF, then stop
     * communication.
     */
    private suspend fun phase3DetailedKwpScan() {
        if (respondingKwpModules.isEmpty()) {
            logSection("FASE 3: SCAN DETALHADO KWP — PULADA (nenhum módulo respondeu)")
            return
        }

        logSection("FASE 3: SCAN DETALHADO KWP (${respondingKwpModules.size} módulo(s))")
        _progress.value = "Fase 3: Scan detalhado KWP..."

        for (targetId in respondingKwpModules) {
            val name = KWP_TARGETS[targetId] ?: "Desconhecido"
            // Built from 81, the target and the tester address F1, e.g. targetId 0x11 gives "81 11
            // F1"; AT SH and AT WM both use it.
            val header = String.format("81 %02X F1", targetId)

            logLine("", "")
            logLine("KWP_DETAIL", "═══ SCAN DETALHADO: $name (0x${"%02X".format(targetId)}) ═══")

            // Configura header
            sendAndLog("AT SH $header", 2000, 200, "Header $name")

            // Wakeup
            sendAndLog("AT WM $header", 2000, 200, "Wakeup $name")

            // StartCommunication
            sendAndLog("81", 5000, 150, "StartCommunication")

            // StartDiagnosticSession extended
            sendAndLog("10 85", 5000, 150, "StartDiagnosticSession (extended)")

            // Varredura de serviços úteis
            var cmdCount = 0
            for ((cmd, desc) in KWP_SERVICES) {
                sendAndLog(cmd, 5000, 150, desc)
                cmdCount++

                // TesterPresent a cada 10 comandos
                if (cmdCount % 10 == 0) {
                    // Sent after the 10th, 20th… service, counted per module.
                    sendAndLog("3E", 5000, 150, "TesterPresent (keep-alive)")
                }
            }

            // SubFunção 00-FF para Mode 21 (readDataByLocalId)
            logLine("KWP_DETAIL", "--- Varrendo Mode 21 (readDataByLocalId) 00-FF ---")
            // TesterPresent follows PIDs 0x14, 0x28 … 0xF0, twelve per module; sub 0 is excluded,
            // so none comes before the first read.
            for (sub in 0..255) {
                val cmd = String.format("21 %02X", sub)
                sendAndLog(cmd, 5000, 150, "readDataByLocalId PID 0x${"%02X".format(sub)}")

                // TesterPresent a cada 20
                if (sub % 20 == 0 && sub > 0) {
                    sendAndLog("3E", 5000, 150, "TesterPresent")
                }
            }

            // StopCommunication
            sendAndLog("82", 5000, 200, "StopCommunication")

            logLine("KWP_DETAIL", "═══ FIM SCAN: $name ═══")
        }
    }
}
