package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics {

    private val _progress = MutableStateFlow("")

    private val respondingCanModules = mutableListOf<String>()

    // Walks the CAN target table, probes each module's header and records the modules that answer.
    private suspend fun scanCanTargets(protocolTag: String) {
        // Teste genérico — se UNABLE TO CONNECT, CAN não disponível
        val canAlive = sendAndLog("01 00", timeout = 8000, delayAfter = 150, description = "Ping genérico CAN 0100")
        // Only a failed reply that mentions UNABLE stops the scan; a timeout or NO DATA still goes
        // on to probe every target.
        if (isNegativeOrEmpty(canAlive) && canAlive.contains("UNABLE")) {
            logLine("CAN_SCAN", "  ✗ $protocolTag: CAN não disponível (UNABLE TO CONNECT)")
            return
        }

        val total = CAN_TARGETS.size
        var i = 0
        for ((addr, name) in CAN_TARGETS) {
            i++
            _progress.value = "Fase 4: CAN $name ($i/$total) [$protocolTag]"
            logLine("CAN_SCAN", "─── [$protocolTag] $name — Header: $addr ───")
            // Each probe goes to this header. It is never reset here, so the last target's header
            // stays active after the loop.
            sendAndLog("AT SH $addr", timeout = 2000, delayAfter = 200, description = "Header CAN $name")

            val resp = sendAndLog("01 00", timeout = 5000, delayAfter = 150, description = "PIDs suportados CAN")
            if (!isNegativeOrEmpty(resp)) {
                // Entries are never cleared, so results pile up across protocol passes, each
                // tagged with its protocol.
                respondingCanModules.add("[$protocolTag] $addr — $name")
                logLine("CAN_HIT", "★ MÓDULO CAN RESPONDEU: $name ($addr) em $protocolTag")
                // Probes básicos
                sendAndLog("09 02", timeout = 5000, delayAfter = 150, description = "VIN via CAN")
                sendAndLog("21 82", timeout = 5000, delayAfter = 150, description = "Temp AT Aisin (KWP-over-CAN)")
                sendAndLog("10 01", timeout = 5000, delayAfter = 150, description = "UDS DiagSession default")
                sendAndLog("10 03", timeout = 5000, delayAfter = 150, description = "UDS DiagSession extended")

            }
        }
    }

}
