/*
 * Runs a one-shot diagnostic pass over the Bluetooth ELM327 link and shows the results as rows in
 * several layout sections, while mirroring every row into a plain-text report that can be shared.
 * startQuery launches the pass on lifecycleScope, pauses the app's live polling, and then calls
 * the query steps in a fixed order. Each step sends commands through sendSafe on the IO dispatcher
 * and parses the replies with the helpers below. Rows go through addRow, which appends to
 * reportBuilder at once and builds the views on the UI thread. Polling is restarted in a finally
 * block however the pass ends.
 */
package com.evlenor.obdscanner.ui

import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.Logger
import com.evlenor.obdscanner.R
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager
import com.evlenor.obdscanner.databinding.ActivityEcuInfoBinding
import com.evlenor.obdscanner.obd.ElmReply
import com.evlenor.obdscanner.obd.OBDManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Tela de informações detalhadas da(s) ECU(s) do veículo.
 *
 * Consulta:
 * - Versão do adaptador ELM327 (ATI)
 * - Tensão de bateria (ATRV)
 * - Protocolo ativo (ATDP, ATDPN)
 * - VIN e informações do veículo (Mode 09)
 * - PIDs suportados (0100, 0120, 0140...)
 * - ECUs presentes no barramento (varredura KWP2000)
 * - Dados de leitura em tempo real (snapshot)
 */
class EcuInfoActivity : AppCompatActivity() {

    /**
     * Both getters read the application-wide singletons on every access instead of caching them,
     * so this screen always talks to the same adapter connection that polling uses.
     */
    private val btManager: BluetoothManager get() = SuzukiOBDApp.bluetoothManager
    private val obdManager: OBDManager get() = SuzukiOBDApp.obdManager

    /**
     * Assigned in onCreate before any listener or query can run; every helper reads it.
     */
    internal lateinit var binding: ActivityEcuInfoBinding
    /**
     * Holds the running pass so that a refresh can cancel it and join it, and so that onDestroy
     * can cancel it.
     */
    private var queryJob: Job? = null
    /**
     * Collects the text of every row in display order. It is cleared when each pass starts, so
     * sharing while a pass is running sends only the sections finished so far.
     */
    private val reportBuilder = StringBuilder()

    // Mode 09 PIDs para informações do veículo
    private val mode09Queries = mapOf(
        "0900" to "PIDs Mode 09 suportados",
        "0902" to "VIN",
        "0904" to "Calibration ID",
        "0906" to "Calibration Verification Number (CVN)",
        "0908" to "In-use Performance Tracking",
        "090A" to "ECU Name",
        "090C" to "ESN (Equipment Serial Number)"
    )

    // PIDs para descobrir quais PIDs Mode 01 são suportados
    private val pidSupportQueries = mapOf(
        "0100" to "PIDs 01-20",
        "0120" to "PIDs 21-40",
        "0140" to "PIDs 41-60",
        "0160" to "PIDs 61-80",
        "0180" to "PIDs 81-A0",
        "01A0" to "PIDs A1-C0",
        "01C0" to "PIDs C1-E0"
    )

    // ECU headers possíveis para KWP2000 scanning
    private val ecuHeaders = mapOf(
        "8110F1" to "ECM (Motor)",
        "8118F1" to "TCM (Transmissão)",
        "8128F1" to "ABS/ESP",
        "8140F1" to "BCM (Body Control)",
        "8160F1" to "SRS (Airbag)",
        "8170F1" to "Instrumentos",
        "8130F1" to "AC/Climatização",
        "8150F1" to "EPS (Direção Elétrica)",
        "8168F1" to "4WD Transfer",
        "8178F1" to "Imobilizador"
    )

    /**
     * Inflates the view binding and wires the toolbar, refresh and share buttons. A pass starts as
     * soon as the screen is created.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityEcuInfoBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Routing through onBackPressedDispatcher means any registered back callbacks still get
        // the event.
        binding.toolbar.setNavigationOnClickListener {
            onBackPressedDispatcher.onBackPressed()
        }

        binding.btnRefresh.setOnClickListener {
            startQuery()
        }

        binding.btnShare.setOnClickListener {
            shareReport()
        }

        startQuery()
    }

    /**
     * Resets the sections and the report, disables refresh, and launches a new pass in the
     * required order: adapter, protocol, Mode 09, supported PIDs, module scan, snapshot.
     */
    private fun startQuery() {
        // The old job is captured before queryJob is overwritten so that the new coroutine can
        // still join it.
        val previousJob = queryJob
        previousJob?.cancel()
        clearSections()
        reportBuilder.clear()
        binding.loadingSection.visibility = View.VISIBLE
        binding.btnRefresh.isEnabled = false

        // Cancel any earlier run first so two queries never interleave commands on the same
        // adapter. This run waits for it to end, so its finally block restarts polling before
        // this run stops it again.
        queryJob = lifecycleScope.launch {
            previousJob?.join()
            try {
                // Returning here still goes through the finally block below.
                if (!btManager.isConnected()) {
                    showError("Não conectado ao adaptador OBD-II")
                    return@launch
                }

                // Pausar o polling em tempo real durante a consulta
                SuzukiOBDApp.instance.stopPolling()
                Logger.info(TAG, "Polling OBD parado para consulta ECU")
                // This delay suspends, so a cancel from onDestroy or from a newer refresh can take
                // effect before any command is sent.
                delay(300)

                // 1. Informações do adaptador
                updateStatus("Consultando adaptador ELM327...")
                queryAdapterInfo()

                // 2. Protocolo
                updateStatus("Consultando protocolo...")
                queryProtocolInfo()

                // 3. Mode 09 — Identificação do veículo
                updateStatus("Consultando identificação do veículo (Mode 09)...")
                queryVehicleIdentification()

                // 4. PIDs suportados
                updateStatus("Consultando PIDs suportados...")
                querySupportedPids()

                // 5. Módulos ECU (KWP2000)
                updateStatus("Escaneando módulos ECU...")
                // The module scan switches the adapter to headers on and a forced protocol, and
                // then puts it back to automatic. The snapshot after it therefore reads PIDs with
                // headers off again.
                queryEcuModules()

                // 6. Snapshot de leitura atual
                updateStatus("Lendo dados em tempo real...")
                queryCurrentSnapshot()

                updateStatus("Consulta concluída!")
                // Leaves the completion message on screen for one second before the finally block
                // hides the loading panel.
                delay(1000)

            } catch (e: CancellationException) {
                Logger.info(TAG, "Consulta cancelada")
            } catch (e: Exception) {
                Logger.error(TAG, "Erro na consulta: ${e.message}")
                showError("Erro: ${e.message}")
            } finally {
                // Retomar o polling em tempo real
                SuzukiOBDApp.instance.startPolling()
                Logger.info(TAG, "Polling OBD retomado após consulta ECU")
                // Brings the loading panel and the refresh button back to their idle state, the
                // same as showError does.
                withContext(Dispatchers.Main) {
                    binding.loadingSection.visibility = View.GONE
                    binding.btnRefresh.isEnabled = true
                }
            }
        }
    }

    /**
     * Each reply is shown as raw text. The STI and ATRD rows are added only when the reply is not
     * blank and contains neither '?' nor "ERROR". A plain ELM327 answers '?' to commands it does
     * not know, so those rows simply disappear.
     */
    private suspend fun queryAdapterInfo() {
        val section = binding.sectionAdapter
        reportBuilder.appendLine("=== ADAPTADOR ELM327 ===")

        // Versão do ELM
        val version = sendSafe("ATI")
        addRow(section, "Versão ELM", version)

        // Descrição do dispositivo
        val desc = sendSafe("AT@1")
        addRow(section, "Descrição Dispositivo", desc)

        // Identificador
        val id = sendSafe("AT@2")
        addRow(section, "Identificador", id)

        // Tensão bateria
        val voltage = sendSafe("ATRV")
        addRow(section, "Tensão Bateria", voltage)

        // Protocolo detectado
        val protoName = sendSafe("ATDP")
        addRow(section, "Protocolo (nome)", protoName)

        val protoNum = sendSafe("ATDPN")
        addRow(section, "Protocolo (código)", protoNum)

        // Se for STN (OBDLink), tentar info extra
        val stVer = sendSafe("STI")
        if (!stVer.contains("?") && !stVer.contains("ERROR") && stVer.isNotBlank()) {
            addRow(section, "Firmware ST", stVer)
        }

        // Tentar ler dados armazenados
        val stored = sendSafe("ATRD")
        if (!stored.contains("?") && !stored.contains("ERROR") && stored.isNotBlank()) {
            addRow(section, "Dados armazenados", stored)
        }

        reportBuilder.appendLine()
    }

    /**
     * The protocol row is the ATDPN reply decoded by parseProtocolNumber, followed by the raw
     * code.
     */
    private suspend fun queryProtocolInfo() {
        val section = binding.sectionProtocol
        reportBuilder.appendLine("=== PROTOCOLO OBD-II ===")

        // Protocolo número
        val protoNum = sendSafe("ATDPN")
        val protoName = parseProtocolNumber(protoNum)
        addRow(section, "Protocolo ativo", protoName)
        addRow(section, "Código protocolo", protoNum)

        // Baud rate ISO
        val timing = sendSafe("ATIB96")
        // ATIB96 sets the ISO baud rate rather than reading it. The row reports 9600 only because
        // the adapter accepted the command. A blank reply also passes this check.
        if (!timing.contains("?") && !timing.contains("ERROR")) {
            addRow(section, "ISO Baud Rate", "9600")
        }

        // Ver o baud rate
        val brd = sendSafe("ATBRD00")
        if (!brd.contains("?") && !brd.contains("ERROR") && brd.isNotBlank()) {
            addRow(section, "Baud Rate Divisor", brd)
        }

        reportBuilder.appendLine()
    }

    /**
     * The map is iterated in insertion order, with a 5-second timeout per PID. A valid reply
     * becomes a parsed row. A reply containing "NO DATA" adds no row. Any other invalid reply
     * (ERROR, '?', UNABLE, a leading 7F, blank) is shown as not supported.
     */
    private suspend fun queryVehicleIdentification() {
        val section = binding.sectionVehicleId
        reportBuilder.appendLine("=== IDENTIFICAÇÃO DO VEÍCULO (Mode 09) ===")

        for ((pid, name) in mode09Queries) {
            updateStatus("Mode 09: $name...")
            val response = sendSafe(pid, 5000)  // Timeout alto
            if (isValidResponse(response)) {
                // Only the text-valued PIDs are decoded as ASCII. The others are shown raw, cut to
                // 80 characters.
                val parsed = parseMode09Response(pid, response)
                addRow(section, name, parsed)
            } else if (!response.contains("NO DATA")) {
                addRow(section, name, "(não suportado)")
            }
        }

        reportBuilder.appendLine()
    }

    /**
     * Walks the support ranges in order and stops at the first range that gives no valid reply or
     * has no bits set. Ranges after that are never asked.
     */
    private suspend fun querySupportedPids() {
        val section = binding.sectionPids
        reportBuilder.appendLine("=== PIDs SUPORTADOS ===")
        val allSupported = mutableListOf<String>()

        for ((query, range) in pidSupportQueries) {
            val response = sendSafe(query)
            if (isValidResponse(response)) {
                val supported = parsePidSupportBitmask(query, response)
                if (supported.isNotEmpty()) {
                    addRow(section, range, "${supported.size} PIDs")
                    allSupported.addAll(supported)
                } else {
                    break // Bloco sem PIDs encerra a consulta
                }
            } else {
                break // Sem resposta válida encerra a consulta
            }
        }

        // Still written when the very first range fails, and then it reads 0.
        addRow(section, "Total PIDs suportados", "${allSupported.size}")

        // Listar todos os PIDs encontrados em formato compacto
        if (allSupported.isNotEmpty()) {
            // Splits the PID ids into rows of up to 8, separated by two spaces. They are added
            // with an empty label, so addRow renders them full width in a monospace font.
            val pidStrings = allSupported.chunked(8).map { it.joinToString("  ") }
            for (chunk in pidStrings) {
                addRow(section, "", chunk)
            }
        }

        reportBuilder.appendLine()
    }

    /**
     * Forces headers on and KWP fast init, then probes each header in map order. A module counts
     * as detected if it answers the session request, the identification request or the Mode 09 VIN
     * request. Afterwards the adapter is returned to headers off, automatic protocol, echo off and
     * adaptive timing.
     */
    private suspend fun queryEcuModules() {
        val section = binding.sectionModules
        reportBuilder.appendLine("=== MÓDULOS ECU ===")

        // Configurar para varredura KWP2000
        sendSafe("ATH1")       // Headers ON
        sendSafe("ATSP5")      // Força KWP2000 (fast init)
        sendSafe("ATST 96")    // Timeout ~600ms
        delay(200)

        var anyFound = false
        for ((header, moduleName) in ecuHeaders) {
            updateStatus("Testando $moduleName ($header)...")
            // The header must be set before the requests, because every request that follows is
            // addressed with it.
            sendSafe("ATSH$header") // Set header
            delay(100)

            // KWP2000: StartDiagnosticSession
            val responseSession = sendSafe("1085", 3000)
            // Spaces are removed so that a positive reply such as "50 85" is found as "5085", even
            // with the header bytes in front of it.
            val hasSession = responseSession.replace(" ", "").contains("5085")

            // KWP2000: ReadEcuIdentification
            val response1A = sendSafe("1A80", 3000)
            val response09 = sendSafe("0902", 3000)  // Mode 09 VIN

            // Any one of the three answers is enough. For example, a module that rejects 1A80 but
            // answers 0902 is still listed as detected.
            val hasResponse = isValidResponse(response1A) || isValidResponse(response09) || hasSession
            if (hasResponse) {
                anyFound = true
                val info = buildString {
                    append("DETECTADO")
                    if (hasSession) append(" | Sessão KWP ativa")
                    // Only the first 60 characters of the raw identification reply go into the
                    // row.
                    if (isValidResponse(response1A)) append(" | ID: ${response1A.take(60)}")
                }
                addRow(section, moduleName, info, isHighlight = true)
            } else {
                addRow(section, moduleName, "não responde", isDimmed = true)
            }

            // Encerrar sessão de diagnóstico
            if (hasSession) {
                // Sent only when a session was opened, so modules that did not answer get no extra
                // request.
                sendSafe("1081", 1000)
            }
        }

        // Restaurar headers/protocolo padrão
        sendSafe("ATH0")
        sendSafe("ATSP0")  // Volta ao auto
        sendSafe("ATE0")
        sendSafe("ATAT1")
        delay(500)

        // After ATSP0 the first OBD request starts the adapter's automatic protocol search. The
        // 8-second timeout gives that search room before the snapshot and polling send requests
        // again.
        sendSafe("0100", 8000)
        // Runs after the adapter is back on automatic protocol, and before polling resumes in
        // startQuery's finally.
        obdManager.resetUnsupportedPids()

        if (!anyFound) {
            addRow(section, "Resultado", "Nenhum módulo respondeu via KWP2000", isHighlight = false)
        }

        reportBuilder.appendLine()
    }

    /**
     * Each entry pairs a request with a parser that turns the reply into display text. A null
     * result drops the row. Worked examples: a reply of "41 0C 1A F8" gives (26*256+248)/4 = 1726
     * RPM. "41 05 7B" gives 123-40 = 83°C. "41 10 01 F4" gives 500/100.0 = 5.0 g/s. "41 11 80"
     * gives 128*100/255 = 50% in integer division.
     */
    private suspend fun queryCurrentSnapshot() {
        val section = binding.sectionSnapshot
        reportBuilder.appendLine("=== SNAPSHOT DADOS ATUAIS ===")

        // Consulta de um PID com o respectivo parser
        data class PidQuery(val pid: String, val name: String, val parser: (String) -> String?)

        // Dados principais para snapshot
        val pids = listOf(
            PidQuery("010C", "RPM") { parseNumericPid(it, "410C") { a, b -> "RPM: ${((a * 256) + b) / 4}" } },
            PidQuery("010D", "Velocidade") { parseNumericPid(it, "410D") { a, _ -> "Velocidade: $a km/h" } },
            PidQuery("0105", "Temperatura Motor") { parseNumericPid(it, "4105") { a, _ -> "Temp: ${a - 40}°C" } },
            PidQuery("010F", "Temperatura Admissão") { parseNumericPid(it, "410F") { a, _ -> "Temp: ${a - 40}°C" } },
            PidQuery("0111", "Acelerador") { parseNumericPid(it, "4111") { a, _ -> "Acelerador: ${a * 100 / 255}%" } },
            PidQuery("0104", "Carga Motor") { parseNumericPid(it, "4104") { a, _ -> "Carga: ${a * 100 / 255}%" } },
            PidQuery("012F", "Nível Combustível") { parseNumericPid(it, "412F") { a, _ -> "Combustível: ${a * 100 / 255}%" } },
            PidQuery("0110", "Fluxo Ar (MAF)") { parseNumericPid(it, "4110") { a, b -> "MAF: ${((a * 256) + b) / 100.0} g/s" } },
            PidQuery("010B", "Pressão MAP") { parseNumericPid(it, "410B") { a, _ -> "MAP: $a kPa" } },
            PidQuery("010E", "Avanço Ignição") { parseNumericPid(it, "410E") { a, _ -> "Ignição: ${(a / 2.0) - 64}°" } },
            PidQuery("0101", "Status Monitor") { raw -> if (isValidResponse(raw)) raw.take(40) else null },
            PidQuery("0103", "Sistema Combustível") { parseNumericPid(it, "4103") { a, _ ->
                val status = when (a) {
                    // Byte A is matched against the single-bit status values 1, 2, 4 and 8. Any
                    // other value, including 0 or a combination of bits, is shown as its decimal
                    // number.
                    1 -> "Open Loop"
                    2 -> "Closed Loop"
                    4 -> "Open (Enriquecimento)"
                    8 -> "Open (Falha)"
                    else -> "$a"
                }
                "Combustível: $status"
            }},
            PidQuery("ATRV", "Tensão Bateria") { raw ->
                val v = raw.replace("V", "").trim()
                "Bateria: $v"
            }
        )

        // Requests go out one at a time with the default 2-second timeout. The ATRV parser never
        // returns null, so its row appears even when the reply is "ERROR".
        for (q in pids) {
            val response = sendSafe(q.pid)
            val parsed = q.parser(response)
            if (parsed != null) {
                addRow(section, q.name, parsed)
            }
        }

        reportBuilder.appendLine()
    }

    // ==================== Utilities ====================

    private suspend fun sendSafe(command: String, timeout: Long = 2000): String {
        // Any exception from the command is logged and turned into the text "ERROR". The
        // contains("ERROR") checks and isValidResponse then treat it as an unsupported reply, and
        // the pass continues with the next command.
        return withContext(Dispatchers.IO) {
            try {
                obdManager.sendRawCommand(command, timeout)
            } catch (e: Exception) {
                Logger.error(TAG, "Erro no comando $command: ${e.message}")
                "ERROR"
            }
        }
    }

    /**
     * The error markers are matched case-insensitively. The negative-response test looks only at
     * the first two characters, so "7F 01 12" is rejected.
     */
    private fun isValidResponse(response: String): Boolean {
        return response.isNotBlank()
                && !response.contains("NO DATA", true)
                && !response.contains("ERROR", true)
                && !response.contains("UNABLE", true)
                && !response.contains("?")
                && !response.startsWith("7F") // 7F = negative response
    }

    private fun parseMode09Response(pid: String, response: String): String {
        // CR, LF and spaces are removed so that, for a reply ElmReply cannot read, the prefix and
        // the data of every frame form one hex string.
        val clean = response.replace(" ", "").replace("\r", "").replace("\n", "")
        // Each decoded PID passes its own "49"+pid prefix. The fallback keeps the first 80
        // characters of the trimmed raw reply.
        return when (pid) {
            "0902" -> parseAsciiResponse(response, clean, "4902")
            "0904" -> parseAsciiResponse(response, clean, "4904")
            "090A" -> parseAsciiResponse(response, clean, "490A")
            "090C" -> parseAsciiResponse(response, clean, "490C")
            else -> response.trim().take(80)
        }
    }

    private fun parseAsciiResponse(response: String, clean: String, prefix: String): String {
        // Messages of the first ECU that answered 49 <pid> (one assembled message on CAN, one per
        // frame on the older protocols), each without its service, PID and item/frame number
        // byte. sendRawCommand strips the '>' prompt, which ElmReply needs to accept a reply.
        val pid = prefix.takeLast(2).toInt(16)
        // The PID byte is taken from the last two hex digits of the prefix, for example 0x02 from
        // "4902". Only messages whose data starts with 0x49 followed by that byte are kept.
        val answers = ElmReply.messages("$response\r>").filter { it.data.take(2) == listOf(0x49, pid) }
        if (answers.isNotEmpty()) {
            // Keeps the messages of the ECU that answered first, drops three bytes from each,
            // joins the rest as hex, and decodes it. For example, data 49 02 01 41 42 gives
            // "4142", which becomes "AB".
            return hexToAscii(answers.filter { it.ecu == answers[0].ecu }
                .joinToString("") { message -> message.data.drop(3).joinToString("") { "%02X".format(it) } })
        }
        // Text fallback: every piece after an occurrence of the prefix loses its first two hex
        // characters (the frame number) and is concatenated. For example, "4902013141" +
        // "4902023242" splits into "013141" and "023242", which gives "31413242".
        return try {
            val parts = clean.split(prefix)
            val hexData = StringBuilder()
            for (i in 1 until parts.size) {
                var part = parts[i]
                // Skip sequence number byte para multi-frame
                if (part.length > 2) part = part.substring(2)
                hexData.append(part)
            }
            // Se não tem splits (single frame), pegar o que vem depois do prefixo
            if (parts.size == 1) {
                val dataStart = clean.indexOf(prefix)
                if (dataStart >= 0) {
                    hexData.clear()
                    hexData.append(clean.substring(dataStart + prefix.length))
                }
            }
            hexToAscii(hexData.toString())
        } catch (e: Exception) {
            clean.take(60)
        }
    }

    /**
     * Reads two hex characters at a time. Pairs that are not valid hex or not printable are
     * dropped, so padding such as 00 disappears. An odd trailing character is ignored. For
     * example, "000041421" gives "AB".
     */
    private fun hexToAscii(hex: String): String {
        val sb = StringBuilder()
        var i = 0
        while (i < hex.length - 1) {
            val byte = hex.substring(i, i + 2).toIntOrNull(16)
            if (byte != null && byte in 0x20..0x7E) { // Printable ASCII
                sb.append(byte.toChar())
            }
            i += 2
        }
        return sb.toString().trim()
    }

    /**
     * The four bytes after the first "41"+range prefix form a bitmask. The most significant bit of
     * the first byte stands for PID base+1. For example, "41 00 BE 1F A8 13" yields 17 ids: 0101,
     * 0103-0107, 010C-0110, 0111, 0113, 0115, 011C, 011F and 0120.
     */
    private fun parsePidSupportBitmask(basePid: String, response: String): List<String> {
        val clean = response.replace(" ", "").replace("\r", "").replace("\n", "")
        val prefix = "41" + basePid.substring(2) // "41" + "00" = "4100"
        val dataStart = clean.indexOf(prefix)
        if (dataStart < 0) return emptyList()

        val hexData = clean.substring(dataStart + prefix.length)
        // Eight hex characters, that is four bytes, are required. Anything after them, such as a
        // second ECU's answer, is ignored.
        if (hexData.length < 8) return emptyList()

        val supported = mutableListOf<String>()
        val baseNum = basePid.substring(2).toInt(16) // "00" -> 0x00

        for (byteIndex in 0 until 4) {
            val byteVal = hexData.substring(byteIndex * 2, byteIndex * 2 + 2).toInt(16)
            for (bit in 7 downTo 0) {
                // For example, with base 0x20, byte index 1 and bit 7, the result is 0x20+8+0+1 =
                // 0x29, so the id is "0129".
                val pidNum = baseNum + (byteIndex * 8) + (7 - bit) + 1
                if ((byteVal shr bit) and 1 == 1) {
                    val pidHex = String.format("%02X", pidNum)
                    supported.add("01$pidHex")
                }
            }
        }

        return supported
    }

    /**
     * Uses the first occurrence of the prefix. A is the next byte. B is the byte after it, or 0
     * when fewer than four hex characters follow. A missing prefix, as in "NO DATA", or a non-hex
     * byte makes the result null.
     */
    private fun parseNumericPid(response: String, prefix: String, calc: (Int, Int) -> String): String? {
        val clean = response.replace(" ", "").replace("\r", "").replace("\n", "")
        val dataStart = clean.indexOf(prefix)
        if (dataStart < 0) return null

        val hexData = clean.substring(dataStart + prefix.length)

        return try {
            val a = hexData.substring(0, 2).toInt(16)
            val b = if (hexData.length >= 4) hexData.substring(2, 4).toInt(16) else 0
            calc(a, b)
        } catch (e: Exception) {
            null
        }
    }

    private fun parseProtocolNumber(response: String): String {
        // Remove o prefixo "A" do código retornado por ATDPN
        val trimmed = response.trim()
        // A leading "A" is removed only when more characters follow. "A6" therefore maps to code 6
        // (CAN 11 bit, 500 kbaud), while a bare "A" stays and maps to J1939. Unknown codes echo
        // the untrimmed reply.
        val clean = (if (trimmed.length > 1 && trimmed.startsWith("A")) trimmed.substring(1) else trimmed).trim()
        return when (clean) {
            "0" -> "Automático"
            "1" -> "SAE J1850 PWM (41.6 kbaud)"
            "2" -> "SAE J1850 VPW (10.4 kbaud)"
            "3" -> "ISO 9141-2 (5 baud init)"
            "4" -> "ISO 14230-4 KWP (5 baud init)"
            "5" -> "ISO 14230-4 KWP (fast init)"
            "6" -> "ISO 15765-4 CAN (11 bit, 500 kbaud)"
            "7" -> "ISO 15765-4 CAN (29 bit, 500 kbaud)"
            "8" -> "ISO 15765-4 CAN (11 bit, 250 kbaud)"
            "9" -> "ISO 15765-4 CAN (29 bit, 250 kbaud)"
            "A" -> "SAE J1939 CAN (29 bit, 250 kbaud)"
            "B" -> "USER1 CAN (11 bit, 125 kbaud)"
            "C" -> "USER2 CAN (11 bit, 50 kbaud)"
            else -> "Desconhecido ($response)"
        }
    }

    // UI helpers
    private fun clearSections() {
        // The caller runs on the main thread, so runOnUiThread clears the views at once, before
        // the new pass adds rows.
        runOnUiThread {
            binding.sectionAdapter.removeAllViews()
            binding.sectionProtocol.removeAllViews()
            binding.sectionVehicleId.removeAllViews()
            binding.sectionPids.removeAllViews()
            binding.sectionModules.removeAllViews()
            binding.sectionSnapshot.removeAllViews()
        }
    }

    /**
     * The report line is appended right away on the caller's thread, and the view is built on the
     * UI thread. An empty label gives a full-width, left-aligned, monospace value with no label
     * view, and a report line that begins with ": ". Highlight takes precedence over dimmed when
     * both are set.
     */
    private fun addRow(section: LinearLayout, label: String, value: String, isHighlight: Boolean = false, isDimmed: Boolean = false) {
        // Adicionar ao relatório
        reportBuilder.appendLine("$label: $value")

        runOnUiThread {
            val row = LinearLayout(this).apply {
                orientation = LinearLayout.HORIZONTAL
                // bottomMargin is given in raw pixels, because LayoutParams margins are pixel
                // values.
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply { bottomMargin = 6 }
                gravity = Gravity.CENTER_VERTICAL
            }

            // Label (esquerda)
            if (label.isNotEmpty()) {
                val labelView = TextView(this).apply {
                    text = label
                    textSize = 13f
                    setTextColor(
                        if (isHighlight) getColor(R.color.success)
                        else if (isDimmed) getColor(R.color.dark_text_muted)
                        else getColor(R.color.dark_text_secondary)
                    )
                    layoutParams = LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1f
                    )
                }
                row.addView(labelView)
            }

            // Value (direita)
            val valueView = TextView(this).apply {
                text = value
                textSize = 13f
                typeface = if (label.isEmpty()) Typeface.MONOSPACE
                          else Typeface.DEFAULT
                setTextColor(
                    if (isHighlight) getColor(R.color.dark_accent)
                    else if (isDimmed) getColor(R.color.dark_text_muted)
                    else getColor(R.color.dark_text_primary)
                )
                // The weights of 1 and 1.5 split the row width 40% to the label and 60% to the
                // value.
                layoutParams = if (label.isNotEmpty()) {
                    LinearLayout.LayoutParams(
                        0,
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        1.5f
                    )
                } else {
                    LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                }
                gravity = if (label.isNotEmpty()) Gravity.END else Gravity.START
            }
            row.addView(valueView)

            section.addView(row)
        }
    }

    /**
     * Status text is posted to the UI thread, because steps may call it after resuming from the IO
     * dispatcher.
     */
    private fun updateStatus(text: String) {
        runOnUiThread {
            binding.tvLoadingStatus.text = text
        }
    }

    /**
     * Also resets the loading panel and refresh button, because the early disconnected return
     * skips the normal completion path.
     */
    private fun showError(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
            binding.loadingSection.visibility = View.GONE
            binding.btnRefresh.isEnabled = true
        }
    }

    /**
     * Prefixes the report with a title and the local date and time, then offers it as plain text
     * through the system chooser. An empty report gives only a toast.
     */
    private fun shareReport() {
        if (reportBuilder.isEmpty()) {
            Toast.makeText(this, "Nenhum dado para compartilhar. Atualize primeiro.", Toast.LENGTH_SHORT).show()
            return
        }

        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val header = "=== Deloria — Relatório ECU ===\n" +
                "Data: ${sdf.format(Date())}\n\n"

        val shareText = "$header$reportBuilder"

        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Deloria - Info ECU")
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(Intent.createChooser(intent, "Compartilhar relatório ECU"))
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling here stops the pass, and its finally block restarts polling.
        queryJob?.cancel()
    }

    companion object {
        /**
         * Log tag for every message this screen writes.
         */
        private const val TAG = "ECU-INFO"
    }
}
