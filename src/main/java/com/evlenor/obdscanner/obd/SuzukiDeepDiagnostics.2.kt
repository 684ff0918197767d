package com.evlenor.obdscanner.obd

import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics {

    private val _progress = MutableStateFlow("Pronto")

    // Prepares the ELM327 adapter by sending its setup commands in order and logging each step.
    private suspend fun phase1PrepareElm() {
        logSection("FASE 1: PREPARAÇÃO DO ELM327")
        _progress.value = "Fase 1: Preparando ELM327..."

        // Reset must come first, since AT Z restores the adapter's defaults and would undo the
        // echo, linefeed, header and timeout settings below; it also gets larger waits while the
        // chip restarts.
        sendAndLog("AT Z", 3000, 1500, "Reset completo do ELM327")
        sendAndLog("AT E1", 2000, 200, "Echo ON para debug")
        sendAndLog("AT L1", 2000, 200, "Linefeeds ON")
        sendAndLog("AT H1", 2000, 200, "Headers ON (ver endereço da ECU)")
        sendAndLog("AT ST FF", 2000, 200, "Timeout máximo (255 * 4ms = 1020ms)")
        sendAndLog("AT I", 2000, 200, "Identificação do adaptador")
        sendAndLog("AT RV", 2000, 200, "Voltagem da bateria do veículo")
        sendAndLog("AT DP", 2000, 200, "Protocolo atual descritivo")
        sendAndLog("AT DPN", 2000, 200, "Protocolo atual numérico")

        logLine("INFO", "Fase 1 concluída — ELM327 preparado para varredura")
    }
}
