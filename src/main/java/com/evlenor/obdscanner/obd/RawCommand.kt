package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger

/**
 * Envia um comando raw e registra o par comando/resposta no log.
 */
suspend fun SuzukiTCM.sendRawCommandLogged(command: String): String {
    Logger.debug("TCM", "Comando raw: $command")
    // Fixed 3000 ms timeout for every raw command.
    val response = sendCommand(command, SuzukiTCM.TCM_TIMEOUT)
    Logger.debug("TCM", "Resposta raw: $response")
    return response
}
