/*
 * Keeps a debug log for OBD and Bluetooth traffic in one shared object: each entry goes to Logcat,
 * to an in-memory list capped at 5000 entries, to a text file, and then to every registered
 * listener. init should run first, because until it sets logFile the file step is skipped and
 * entries reach only Logcat, memory and listeners. The getters hand out copies of the list or the
 * file text, and getAllLogFiles lists files from earlier sessions in the same logs folder.
 */
package com.evlenor.obdscanner

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sistema de Log Avançado para debug OBD-II
 * Salva logs em arquivo e mantém em memória para visualização
 */
object Logger {

    /**
     * SUCCESS has no Android priority of its own, so log sends it to Log.i with a check mark
     * before the text.
     */
    enum class Level {
        DEBUG, INFO, WARNING, ERROR, SUCCESS
    }

    data class LogEntry(
        val timestamp: Long,
        val level: Level,
        val tag: String,
        val message: String,
        val rawData: String? = null
    ) {
        /**
         * Builds a new formatter on each call and shows only the time of day, so entries from
         * different days look alike.
         */
        fun formattedTimestamp(): String {
            val sdf = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
            return sdf.format(Date(timestamp))
        }

        override fun toString(): String {
            // Used for each file line, with raw data added after the message when it is present.
            val raw = if (rawData != null) " | RAW: $rawData" else ""
            return "${formattedTimestamp()} [${level.name}] [$tag] $message$raw"
        }
    }

    /**
     * Copy-on-write list, so filter and toList read a stable snapshot while other threads add
     * entries, but each add or remove copies the whole array.
     */
    private val logs = CopyOnWriteArrayList<LogEntry>()
    private val maxLogsInMemory = 5000
    private var logFile: File? = null
    /**
     * Second-level resolution: two init calls in the same second get the same name and append to
     * one file.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    private val listeners = CopyOnWriteArrayList<(LogEntry) -> Unit>()

    /**
     * Inicializa o sistema de log
     */
    fun init(context: Context) {
        try {
            val logsDir = File(context.filesDir, "logs")
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }

            val fileName = "obd_log_${dateFormat.format(Date())}.txt"
            logFile = File(logsDir, fileName)

            // Because logFile is already set, this notice is the first line written to the new
            // file.
            info("LOGGER", "Sistema de log inicializado: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            Log.e("Logger", "Erro ao inicializar logger: ${e.message}")
        }
    }

    /**
     * Adiciona um listener para receber novos logs em tempo real
     */
    fun addListener(listener: (LogEntry) -> Unit) {
        listeners.add(listener)
    }

    fun removeListener(listener: (LogEntry) -> Unit) {
        listeners.remove(listener)
    }

    /**
     * Método principal de log
     */
    private fun log(level: Level, tag: String, message: String, rawData: String? = null) {
        val entry = LogEntry(
            timestamp = System.currentTimeMillis(),
            level = level,
            tag = tag,
            message = message,
            rawData = rawData
        )

        // Log no Logcat do Android
        val androidLog = if (rawData != null) "$message | RAW: $rawData" else message
        when (level) {
            Level.DEBUG -> Log.d("OBD_$tag", androidLog)
            Level.INFO -> Log.i("OBD_$tag", androidLog)
            Level.WARNING -> Log.w("OBD_$tag", androidLog)
            Level.ERROR -> Log.e("OBD_$tag", androidLog)
            Level.SUCCESS -> Log.i("OBD_$tag", "✓ $androidLog")
        }

        // Adiciona em memória
        logs.add(entry)

        // Limita quantidade em memória
        while (logs.size > maxLogsInMemory) {
            // Drops the oldest entries, so when the 5001st entry arrives, entry 0 is removed; a
            // loop covers several concurrent adds pushing past the cap.
            logs.removeAt(0)
        }

        // Salva em arquivo
        saveToFile(entry)

        // Notifica listeners
        listeners.forEach { it(entry) }
    }

    private fun saveToFile(entry: LogEntry) {
        try {
            // Opens and closes the file for each entry; a null logFile skips the write silently.
            logFile?.appendText(entry.toString() + "\n")
        } catch (e: Exception) {
            Log.e("Logger", "Erro ao salvar log: ${e.message}")
        }
    }

    // Métodos de conveniência
    fun debug(tag: String, message: String, rawData: String? = null) =
        log(Level.DEBUG, tag, message, rawData)

    fun info(tag: String, message: String, rawData: String? = null) =
        log(Level.INFO, tag, message, rawData)

    fun warning(tag: String, message: String, rawData: String? = null) =
        log(Level.WARNING, tag, message, rawData)

    fun error(tag: String, message: String, rawData: String? = null) =
        log(Level.ERROR, tag, message, rawData)

    fun success(tag: String, message: String, rawData: String? = null) =
        log(Level.SUCCESS, tag, message, rawData)

    // Métodos específicos para OBD
    fun obdSend(command: String) = debug("OBD_TX", "Enviando: $command", command)

    fun obdReceive(response: String) = debug("OBD_RX", "Recebido: $response", response)

    fun obdParsed(pid: String, value: String) = info("OBD_DATA", "PID $pid = $value")

    fun btEvent(message: String) = info("BT", message)

    fun btError(message: String) = error("BT", message)

    fun btSuccess(message: String) = success("BT", message)

    fun btData(data: ByteArray) {
        // Two uppercase hex digits per byte, so bytes 0x41 and 0x0D become "41 0D".
        val hex = data.joinToString(" ") { "%02X".format(it) }
        debug("BT_DATA", "Bytes: ${data.size}", hex)
    }

    /**
     * Retorna todos os logs
     */
    fun getLogs(): List<LogEntry> = logs.toList()

    /**
     * Retorna logs filtrados por nível ou tag
     */
    fun getLogsFiltered(level: Level? = null, tag: String? = null): List<LogEntry> {
        // A null argument matches everything; the tag check is a case-insensitive substring, so
        // "obd" matches OBD_TX, OBD_RX and OBD_DATA.
        return logs.filter { entry ->
            (level == null || entry.level == level) &&
            (tag == null || entry.tag.contains(tag, ignoreCase = true))
        }
    }

    /**
     * Limpa logs em memória
     */
    fun clearLogs() {
        logs.clear()
        // Only memory is cleared; the file keeps its lines, and this notice becomes the first
        // entry of the new list.
        info("LOGGER", "Logs limpos")
    }

    /**
     * Retorna o conteúdo do arquivo de log
     */
    fun getLogFileContent(): String {
        return try {
            // Reads the whole file into one string.
            logFile?.readText() ?: "Arquivo de log não encontrado"
        } catch (e: Exception) {
            "Erro ao ler arquivo de log: ${e.message}"
        }
    }

    /**
     * Retorna o caminho do arquivo de log
     */
    fun getLogFilePath(): String? = logFile?.absolutePath

    /**
     * Retorna lista de todos os arquivos de log
     */
    fun getAllLogFiles(context: Context): List<File> {
        val logsDir = File(context.filesDir, "logs")
        // Newest first by modification time; a missing folder makes listFiles return null, which
        // yields an empty list.
        return logsDir.listFiles()?.filter { it.extension == "txt" }?.sortedByDescending { it.lastModified() } ?: emptyList()
    }
}
