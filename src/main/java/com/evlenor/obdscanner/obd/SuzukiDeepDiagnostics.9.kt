package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow

class SuzukiDeepDiagnostics(private val bluetoothManager: BluetoothManager) {

    private val _progress = MutableStateFlow("")

    private val logBuilder = StringBuilder()
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    // Total de comandos enviados
    private var totalCommands = 0
    private var successCount = 0
    private var noDataCount = 0
    private var errorCount = 0

    // Endereços que responderam (achados na análise)
    private val respondingKwpModules = mutableListOf<Int>()
    private val respondingCanModules = mutableListOf<String>()

    // ============================================================
    // FASE 7: RESTAURAÇÃO + RELATÓRIO FINAL
    // ============================================================

    private suspend fun phase7RestoreAndReport() {
        logSection("FASE 7: RESTAURAÇÃO + RELATÓRIO FINAL")
        _progress.value = "Fase 7: Restaurando ELM327..."

        // Restaurar ELM327 seguro
        sendAndLog("AT Z", 3000, 1500, "Reset final")
        sendAndLog("AT E0", 2000, 200, "Echo OFF (normal)")
        sendAndLog("AT L0", 2000, 200, "Linefeeds OFF (normal)")
        sendAndLog("AT S0", 2000, 200, "Spaces OFF (normal)")
        sendAndLog("AT H0", 2000, 200, "Headers OFF (normal)")
        sendAndLog("AT AT1", 2000, 200, "Adaptive timing ON")
        sendAndLog("AT SP 0", 2000, 200, "Protocolo auto-detect")

        delay(500)

        // Teste final rápido
        val testResp = sendAndLog("01 00", 10000, 150, "Teste de restauração — esperando BUS INIT")
        sendAndLog("AT DPN", 2000, 200, "Protocolo restaurado")

        // === RELATÓRIO ===
        logLine("", "")
        logSection("RELATÓRIO FINAL")

        val endTime = dateFormat.format(Date())
        logLine("REPORT", "Data/Hora fim: $endTime")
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
        if (respondingCanModules.isEmpty()) {
            logLine("REPORT", "  (nenhum — veículo provavelmente NÃO tem barramento CAN OBD-II)")
        }
        logLine("REPORT", "")

        // Conclusão sobre a arquitetura de barramentos
        logLine("REPORT", "═══ CONCLUSÃO ARQUITETURA ═══")
        // The verdict needs both lists; an empty KWP list with an empty CAN list means nothing
        // answered at all.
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
        logLine("REPORT", "Protocolo restaurado: ${if (!isNegativeOrEmpty(testResp)) "SIM ✓" else "FALHA ✗"}")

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
        // Counts every call, including ones that throw, so the report total can exceed successes
        // plus no-data replies.
        totalCommands++
        val txTime = timestampFormat.format(Date())

        val response = try {
            bluetoothManager.sendCommand(command, timeout)
        } catch (e: Exception) {
            errorCount++
            "EXCEPTION: ${e.message}"
        }

        val rxTime = timestampFormat.format(Date())

        // Classificar resposta
        val status = when {
            // Order matters: exception text is checked first, so a message that happens to contain
            // "NO DATA" or "?" is still counted as an error.
            response.contains("EXCEPTION") -> {
                errorCount++; "ERR"
            }
            // Only an exact "ERROR" reply counts here; longer replies containing ERROR fall
            // through to the later checks.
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
            // A "?" reply counts as an error unless the reply also carries SEARCHING; anything not
            // matched above counts as success.
            response.contains("?") && !response.contains("SEARCHING") -> {
                errorCount++; "ERR"
            }
            else -> {
                successCount++; " OK"
            }
        }

        // Log formatado
        val tag = "[${txTime}] TX: %-20s → [${rxTime}] RX: %-60s [%s] // %s".format(
            command, response.take(60), status, description
        )
        // The main line holds at most 60 response characters; the Logger copy never gets the rest.
        logBuilder.appendLine(tag)
        Logger.debug("DEEP_DIAG", tag)

        // Se resposta for longa, logar tb o resto
        if (response.length > 60) {
            // For example, a 75-character reply puts characters 60 to 74 here, in the file log
            // only.
            logBuilder.appendLine("         RX (cont): ${response.substring(60)}")
        }

        delay(delayAfter)
        return response
    }

    /**
     * Envia comando sem registrar no log nem alterar os contadores.
     */
    private suspend fun sendSilent(command: String, timeout: Long, delayAfter: Long): String {
        // Exceptions become an "EXCEPTION: …" string, so callers always get a reply and must check
        // it themselves.
        val response = try {
            bluetoothManager.sendCommand(command, timeout)
        } catch (e: Exception) {
            "EXCEPTION: ${e.message}"
        }
        delay(delayAfter)
        return response
    }
}
