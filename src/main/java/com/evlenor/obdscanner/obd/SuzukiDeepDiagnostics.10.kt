package com.evlenor.obdscanner.obd

import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import kotlinx.coroutines.delay
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class SuzukiDeepDiagnostics {

    companion object {
        private const val TIMEOUT_SHORT = 3000L
        private const val TIMEOUT_LONG = 10000L
    }

    private val bluetoothManager: BluetoothManager = SuzukiOBDApp.bluetoothManager

    private val logBuilder = StringBuilder()
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    private val fileDateFormat = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault())

    private fun isNegativeOrEmpty(response: String): Boolean {
        if (response.isBlank()) return true
        if (response == "ERROR") return true
        if (response.contains("NO DATA")) return true
        if (response.contains("UNABLE")) return true
        if (response.contains("STOPPED")) return true
        val clean = response.replace(" ", "")
        // Spaces are stripped first, so a reply like "7F 22 31" becomes "7F2231" and is caught as
        // a negative response by its leading service byte.
        if (clean.startsWith("7F")) return true  // Negative response
        // ELM327 answers "?" to a command it cannot parse, so a reply ending in "?" counts as a
        // rejection.
        if (clean == "?" || clean.endsWith("?")) return true
        return false
    }

    /**
     * Failures are only logged here, never rethrown, so a failed restore does not stop the caller.
     */
    private suspend fun tryRestore() {
        try {
            logLine("RESTORE", "Tentando restaurar ELM327...")
            bluetoothManager.sendCommand("AT Z", TIMEOUT_SHORT)
            // AT Z restarts the adapter; the pause lets it finish booting before the next command
            // is sent.
            delay(1500)
            bluetoothManager.sendCommand("AT E0", 2000)
            bluetoothManager.sendCommand("AT H0", 2000)
            bluetoothManager.sendCommand("AT SP 0", 2000)
            delay(500)
            // With protocol set to automatic, this first request triggers the protocol search,
            // hence the long timeout.
            bluetoothManager.sendCommand("01 00", TIMEOUT_LONG)
            logLine("RESTORE", "Restauração concluída")
        } catch (e: Exception) {
            logLine("RESTORE", "FALHA na restauração: ${e.message}")
        }
    }

    private fun logHeader() {
        val timestamp = dateFormat.format(Date())
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("  SUZUKI DEEP DIAGNOSTICS — TESTE DE PENETRAÇÃO DE REDE")
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("Data/Hora: $timestamp")
        logBuilder.appendLine("Veículo: Suzuki Grand Vitara 2014 2.0 AT")
        logBuilder.appendLine("Adaptador: ${SuzukiOBDApp.elmVersion.value}")
        logBuilder.appendLine("Device: ${SuzukiOBDApp.bluetoothManager.connectedDeviceName.value ?: "N/A"}")
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine()
        logBuilder.appendLine("FORMATO: [TIMESTAMP] TX: comando → [TIMESTAMP] RX: resposta [STATUS] // descrição")
        logBuilder.appendLine("STATUS: OK=resposta válida | N/D=NO DATA | STP=STOPPED | ERR=erro")
        logBuilder.appendLine()
    }

    private fun logSection(title: String) {
        logBuilder.appendLine()
        logBuilder.appendLine("═".repeat(80))
        logBuilder.appendLine("  $title")
        logBuilder.appendLine("═".repeat(80))
        Logger.info("DEEP_DIAG", title)
    }

    private fun logLine(tag: String, message: String) {
        val timestamp = timestampFormat.format(Date())
        // Untagged lines are written as-is, without a timestamp
        val line = if (tag.isNotEmpty()) "[$timestamp] [$tag] $message" else message
        logBuilder.appendLine(line)
        // Only tagged lines with text reach Logger; untagged or empty lines go to the report
        // alone.
        if (tag.isNotEmpty() && message.isNotEmpty()) {
            Logger.debug("DEEP_DIAG", "[$tag] $message")
        }
    }

    private fun saveToFile(): File? {
        return try {
            val context = SuzukiOBDApp.instance
            val diagDir = File(context.cacheDir, "diagnostics")
            if (!diagDir.exists()) diagDir.mkdirs()
            val fileName = "deep_diag_${fileDateFormat.format(Date())}.txt"
            val file = File(diagDir, fileName)
            // The "saved" line below is appended after writing, so it never appears in this file.
            file.writeText(logBuilder.toString())
            Logger.info("DEEP_DIAG", "Relatório salvo: ${file.absolutePath}")
            logLine("FILE", "Relatório salvo: ${file.name}")
            file
        } catch (e: Exception) {
            Logger.error("DEEP_DIAG", "Erro ao salvar relatório: ${e.message}")
            null
        }
    }

    fun getCurrentLog(): String = logBuilder.toString()

    /**
     * Returns null when the directory is missing or holds no matching report.
     */
    fun getLastReportFile(): File? {
        val context = SuzukiOBDApp.instance
        val diagDir = File(context.cacheDir, "diagnostics")
        return diagDir.listFiles()
            ?.filter { it.name.startsWith("deep_diag_") }
            ?.maxByOrNull { it.lastModified() }
    }
}
