package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics {

    private val _progress = MutableStateFlow("")
    private val respondingCanModules = mutableListOf<String>()

    private suspend fun phase5DetailedCanScan() {
        if (respondingCanModules.isEmpty()) {
            logSection("FASE 5: SCAN UDS DETALHADO — PULADA (nenhum módulo CAN respondeu)")
            return
        }

        logSection("FASE 5: SCAN UDS DETALHADO CAN")
        _progress.value = "Fase 5: Scan UDS detalhado..."

        // Para cada módulo CAN que respondeu, enviar UDS completo
        for (mod in respondingCanModules) {
            logLine("UDS_DETAIL", "═══ SCAN UDS: $mod ═══")

            // Extrair header e protocolo do log
            val headerMatch = Regex("""\]\s+(\w+)\s+—""").find(mod)
            // From an entry like "[P7] 7E0 — x" this yields header "7E0"; an entry without that
            // pattern is skipped.
            val header = headerMatch?.groupValues?.get(1) ?: continue
            val protoMatch = Regex("""\[(\w+)\]""").find(mod)
            val proto = protoMatch?.groupValues?.get(1)
            // A missing or unrecognized protocol tag falls back to "6".
            val protoCmd = when (proto) {
                "P6" -> "6"; "P7" -> "7"; "P8" -> "8"; "P9" -> "9"
                else -> "6"
            }

            // Protocol and header are set again for each module before its UDS requests, so those
            // requests go to that module's header.
            sendAndLog("AT SP $protoCmd", 2000, 1000, "Protocolo CAN")
            sendAndLog("AT SH $header", 2000, 200, "Header $header")

            // DiagSession Extended
            sendAndLog("10 03", 5000, 150, "UDS DiagSession extended")

            // Todos os DIDs
            for ((did, desc) in UDS_DIDS) {
                sendAndLog(did, 5000, 150, desc)
            }

            logLine("UDS_DETAIL", "═══ FIM UDS: $mod ═══")
        }
    }

}
