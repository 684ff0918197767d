package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Loop de polling do TCM: lê os dados da transmissão a cada intervalo.
 * Em caso de erro, registra a mensagem e aguarda 1 s antes de tentar de novo.
 */
suspend fun CoroutineScope.pollTcm(tcm: SuzukiTCM, intervalMs: Long) {
    Logger.info("TCM", "Iniciando polling TCM (${intervalMs}ms)")
    while (isActive) {
        try {
            tcm.readTransmissionData()
            // Wait the full interval only after a successful read.
            delay(intervalMs)
        } catch (e: Exception) {
            Logger.error("TCM", "Erro no polling TCM: ${e.message}")
            // Failures back off a fixed 1 s instead of intervalMs.
            delay(1000)
        }
    }
}
