package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics {

    private val _progress = MutableStateFlow("")
    private val respondingKwpModules = mutableListOf<Int>()

    /**
     * Runs the KWP-2000 module scan: wakes each target address, probes it
     * with start-communication and diagnostic-session requests, and logs a
     * summary of the modules that answered.
     */
    private suspend fun phase2ScanKwp() {
        logSection("FASE 2: VARREDURA KWP (ISO 14230-4 — K-Line)")
        _progress.value = "Fase 2: Varredura KWP..."

        // Configurar para KWP ISO 14230-4 fast init
        sendAndLog("AT SP 5", 2000, 500, "Forçar protocolo ISO 14230-4 KWP (fast init)")

        // Wakeup message padrão Suzuki para KWP
        sendAndLog("AT WM 81 11 F1", 2000, 200, "Wakeup message padrão Suzuki (target ECM 0x11)")

        var current = 0
        val total = KWP_TARGETS.size

        for ((addr, label) in KWP_TARGETS) {
            // This is incremented before the progress update, so the counter is 1-based and the
            // first module shows (1/total).
            current++
            _progress.value = "Fase 2: KWP $label ($current/$total)"

            // Format byte 0x81, then the target address, then tester 0xF1, so addr 0x11 gives "81
            // 11 F1". The same string feeds AT SH and AT WM, which points the wakeup at the module
            // being probed.
            val header = "81 %02X F1".format(addr)
            logLine("", "")
            logLine("KWP_SCAN", "─── Testando $label (0x${"%02X".format(addr)}) — Header: $header ───")

            // 1. Setar header
            sendAndLog("AT SH $header", 2000, 200, "Header para $label")

            // 2. Enviar wakeup específico para o módulo
            sendAndLog("AT WM $header", 2000, 200, "Wakeup message para $label")

            // 3. Tentar StartCommunication (serviço 0x81)
            val startResp = sendAndLog("81", 5000, 150, "StartCommunication (serviço 0x81)")

            // A hit is any StartCommunication reply that is neither negative nor empty. Misses
            // skip the session and PID probes and never reach the summary.
            val responded = !isNegativeOrEmpty(startResp)

            if (responded) {
                respondingKwpModules.add(addr)
                logLine("KWP_HIT", "★ MÓDULO RESPONDEU: $label (0x${"%02X".format(addr)})")

                // 4. Tentar sessão de diagnóstico estendido
                sendAndLog("10 85", 5000, 150, "StartDiagnosticSession (extendedDiag 0x85)")

                // 5. Tentar sessão padrão
                sendAndLog("10 81", 5000, 150, "StartDiagnosticSession (default 0x81)")

                // 6. Ler PIDs suportados via KWP
                sendAndLog("01 00", 5000, 150, "PIDs suportados (0100)")

                // 7. StopCommunication
                sendAndLog("82", 5000, 200, "StopCommunication (serviço 0x82)")
            } else {
                logLine("KWP_MISS", "  ✗ $label: sem resposta")
            }
        }

        logLine("", "")
        logLine("KWP_RESUMO", "Módulos KWP encontrados: ${respondingKwpModules.size}")
        for (addr in respondingKwpModules) {
            // Each addr was taken from the KWP_TARGETS keys, so this lookup gives the label logged
            // during the scan.
            logLine("KWP_RESUMO", "  ★ 0x${"%02X".format(addr)} — ${KWP_TARGETS[addr]}")
        }
    }

}
