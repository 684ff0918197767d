/*
 * Runs an eleven-phase read-only test of the connected car and logs each step in colour.
 * startDiagnostic stops the app's polling and runs the phases one after another in a single
 * coroutine. It restarts polling in a finally block, whatever the outcome. Each phase sends
 * commands through query, judges the reply with usable, and decodes positive answers with messages
 * and payload. success, warning and error each bump a counter, write a coloured line and refresh
 * the counter labels. canProtocol is set by the protocol phase and read later when fault codes are
 * decoded, so the phase order matters.
 */
package com.evlenor.obdscanner.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.bluetooth.BluetoothManager.ConnectionState
import com.evlenor.obdscanner.databinding.ActivityDiagnosticBinding
import com.evlenor.obdscanner.obd.ElmReply
import com.evlenor.obdscanner.obd.OBDPids
import com.evlenor.obdscanner.obd.StandardSignals
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Diagnóstico completo: percorre as fases de teste (Bluetooth, ELM327, protocolo, PIDs, falhas,
 * freeze frame, modo 09, várias ECUs, módulos Suzuki, tempos e dados avançados) somente com
 * comandos de leitura, contando sucessos, itens não suportados e erros.
 */
class DiagnosticActivity : AppCompatActivity() {

    internal lateinit var binding: ActivityDiagnosticBinding
    /**
     * Guards against starting a second run while one is active.
     */
    internal var isRunning = false
    internal var successCount = 0
    internal var warningCount = 0
    internal var errorCount = 0
    private var diagnosticJob: Job? = null
    /**
     * Set only when ATDPN reports a CAN protocol. It stays false until the protocol phase has run.
     */
    private var canProtocol = false

    private val obdManager get() = SuzukiOBDApp.obdManager

    /**
     * Each entry is sent only if the ECU's support mask lists its PID. Its parser receives the
     * first two data bytes.
     */
    private val mode01Queries = listOf(
        pidQuery("010C", "Rotação", EngineRpmParser),
        pidQuery("010D", "Velocidade", SpeedParser),
        pidQuery("0105", "Temp. arrefecimento", EngineTempParser),
        pidQuery("010F", "Temp. admissão", IntakeTempParser),
        pidQuery("0111", "Borboleta", ThrottlePercentParser),
        pidQuery("0104", "Carga do motor", EnginePercentParser),
        pidQuery("0110", "Fluxo MAF", AirFlowParser),
        pidQuery("010A", "Pressão de combustível", FuelPressureParser),
        pidQuery("010E", "Avanço de ignição", TimingAdvanceParser),
        pidQuery("0145", "Borboleta relativa", RelativePercentParser),
        pidQuery("0103", "Sistema de combustível", RawBytesParser)
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDiagnosticBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }
        binding.btnStartDiag.setOnClickListener { startDiagnostic() }
        // Cancelling the job ends the run through the CancellationException branch.
        binding.btnStopDiag.setOnClickListener { diagnosticJob?.cancel() }
        binding.btnExportDiag.setOnClickListener { exportLog() }
        binding.btnStopDiag.isEnabled = false
        updateCounters()
    }

    private fun startDiagnostic() {
        if (isRunning) return
        // Both the Bluetooth link and a validated ELM session are required. Otherwise the run is
        // refused with a message and a toast.
        if (!SuzukiOBDApp.instance.isConnected() || !obdManager.isInitialized.value) {
            binding.tvCurrentStep.text = "Conecte e valide o carro primeiro"
            Toast.makeText(this, "Conecte e valide o carro primeiro", Toast.LENGTH_SHORT).show()
            return
        }
        isRunning = true
        successCount = 0
        warningCount = 0
        errorCount = 0
        updateCounters()
        binding.tvLog.text = ""
        binding.progressBar.progress = 0
        binding.btnStartDiag.isEnabled = false
        binding.btnStopDiag.isEnabled = true
        binding.btnExportDiag.isEnabled = false
        // The job is kept so that the stop button and onDestroy can cancel it.
        diagnosticJob = lifecycleScope.launch {
            // Polling stays off during the run so its commands never interleave with the tests.
            SuzukiOBDApp.instance.stopPolling()
            try {
                runBluetoothTest(); appendPhaseSeparator()
                runElm327Test(); appendPhaseSeparator()
                runProtocolTest(); appendPhaseSeparator()
                runMode01Pids(); appendPhaseSeparator()
                runDtcs(); appendPhaseSeparator()
                runFreezeFrames(); appendPhaseSeparator()
                runMode09(); appendPhaseSeparator()
                runMultiEcuTest(); appendPhaseSeparator()
                runSuzukiModules(); appendPhaseSeparator()
                runTiming(); appendPhaseSeparator()
                runAdvancedDataTest()
                showDiagnosticSummary()
            } catch (e: CancellationException) {
                showDiagnosticCancelled()
            } catch (e: Exception) {
                showFatalError(e)
            } finally {
                // Polling restarts after success, failure and cancellation alike.
                SuzukiOBDApp.instance.startPolling()
                finishDiagnostic()
            }
        }
    }

    internal fun appendLog(text: String, color: Int) {
        val line = SpannableString(text + "\n")
        line.setSpan(ForegroundColorSpan(color), 0, line.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        binding.tvLog.append(line)
        // Posted so the scroll happens after the new line has been laid out.
        binding.scrollView.post { binding.scrollView.fullScroll(android.view.View.FOCUS_DOWN) }
    }

    internal fun appendHeader(title: String) {
        appendLog("══ $title ══", Color.parseColor("#1565C0"))
    }

    private fun phase(step: Int, title: String) {
        appendHeader(title)
        binding.tvCurrentStep.text = "Fase $step de $PHASES: $title"
        // Progress counts the phases already finished. Phase 4 gives 3 * 100 / 11 = 27 percent,
        // and the last phase sets 100 itself.
        binding.progressBar.progress = (step - 1) * 100 / PHASES
    }

    private fun success(text: String) {
        successCount++
        appendLog("✓ $text", Color.parseColor("#4CAF50"))
        updateCounters()
    }

    private fun warning(text: String) {
        warningCount++
        appendLog("⚠ $text", Color.parseColor("#FF9800"))
        updateCounters()
    }

    private fun error(text: String) {
        errorCount++
        appendLog("✗ $text", Color.parseColor("#F44336"))
        updateCounters()
    }

    private fun updateCounters() {
        binding.tvSuccessCount.text = "✓ $successCount"
        binding.tvWarningCount.text = "⚠ $warningCount"
        binding.tvErrorCount.text = "✗ $errorCount"
    }

    /** Sends one read-only command and logs it; a failed send comes back as "ERROR". */
    private suspend fun query(command: String, timeout: Long = 5_000): String {
        binding.tvProgressDetail.text = "Enviando $command…"
        appendLog("→ $command", Color.GRAY)
        // Send errors become an "ERROR: ..." string, so usable counts them as errors instead of
        // aborting the whole run.
        val reply = try {
            obdManager.sendRawCommand(command, timeout)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            "ERROR: ${e.message}"
        }
        // Carriage returns become spaces so a multi-line reply fits on one log line. An empty
        // reply is logged as "(vazio)".
        appendLog("← ${reply.replace('\r', ' ').trim().ifEmpty { "(vazio)" }}", Color.LTGRAY)
        return reply
    }

    /** True when the reply is usable; otherwise it is counted as not supported or as an error. */
    private fun usable(command: String, reply: String): Boolean {
        // The checks run in order. A blocked command is a warning, and a blank reply, NO DATA or a
        // lone "?" counts as not supported. Only after that are ERROR, UNABLE, STOPPED or BUS
        // counted as errors. So "NO DATA" yields a warning and "CAN ERROR" yields an error.
        val text = reply.uppercase()
        when {
            text.startsWith("BLOQUEADO") -> warning("$command bloqueado (somente leitura)")
            text.isBlank() || "NO DATA" in text || text.trim() == "?" -> warning("$command não suportado")
            "ERROR" in text || "UNABLE" in text || "STOPPED" in text || "BUS" in text -> error("$command falhou: ${reply.trim()}")
            else -> return true
        }
        return false
    }

    /** sendRawCommand strips the '>' prompt, which ElmReply needs to accept a reply. */
    private fun messages(reply: String) = ElmReply.messages("$reply\r>")

    /** Data after the service and PID bytes of the first ECU that answered them, or null. */
    private fun payload(reply: String, service: Int, pid: Int) =
        messages(reply).firstOrNull { it.data.take(2) == listOf(service, pid) }?.data?.drop(2)

    /**
     * The PID byte comes from the last two hex digits: "010C" gives 0x0C, so the data is taken
     * from the first message that starts 41 0C. A one-byte payload passes 0 as the second byte.
     */
    private fun pidQuery(pid: String, name: String, parser: (Int, Int) -> String) = PidQuery(pid, name) { reply ->
        val code = pid.substring(2).toInt(16)
        val data = payload(reply, 0x41, code)
        if (data.isNullOrEmpty()) "sem dados" else parser(data[0], data.getOrElse(1) { 0 })
    }

    internal suspend fun testBluetooth() {
        phase(1, "BLUETOOTH")
        val manager = SuzukiOBDApp.bluetoothManager
        if (manager.isBluetoothEnabled()) success("Bluetooth ativo") else error("Bluetooth desativado")
        val name = manager.connectedDeviceName.value ?: "desconhecido"
        if (SuzukiOBDApp.connectionState.value == ConnectionState.CONNECTED && manager.isConnected()) {
            success("Conectado ao adaptador $name")
        } else {
            error("Adaptador $name não está conectado")
        }
    }

    internal suspend fun testElm327() {
        phase(2, "ADAPTADOR ELM327")
        val version = query("ATI")
        if (usable("ATI", version)) {
            if ("ELM" in version.uppercase()) success("Versão: ${version.trim()}") else warning("Resposta sem identificação ELM: ${version.trim()}")
        }
    }

    internal suspend fun testProtocol() {
        phase(3, "PROTOCOLO")
        val name = query("ATDP")
        if (usable("ATDP", name)) success("Protocolo: ${name.trim()}")
        // ATDPN marks an automatically chosen protocol with a leading A, so "A6" becomes "6".
        // Numbers 6 to 9 are the CAN protocols.
        val number = query("ATDPN").trim().removePrefix("A")
        if (usable("ATDPN", number)) {
            canProtocol = number in setOf("6", "7", "8", "9")
            success("Código do protocolo: $number${if (canProtocol) " (CAN)" else ""}")
        }
    }

    internal suspend fun testMode01Pids() {
        phase(4, "PIDS DO MODO 01")
        val supported = mutableSetOf<Int>()
        // Each mask covers the next 32 PIDs. 0120 is asked only if 0100 announced 0x20, and 0140
        // only if 0x40 was announced.
        for (base in listOf(0x00, 0x20, 0x40)) {
            if (base != 0 && base !in supported) break
            val command = "01%02X".format(base)
            val reply = query(command)
            if (!usable(command, reply)) break
            val data = payload(reply, 0x41, base)
            // A mask needs four bytes, which is 32 bits. A missing or shorter payload stops the
            // scan.
            if (data == null || data.size < 4) { warning("$command sem máscara válida"); break }
            supported += StandardSignals.supported(data, base)
        }
        // Multiples of 0x20 only announce the next mask, so they are left out of the count.
        success("${supported.count { it % 0x20 != 0 }} PIDs anunciados")
        for (pid in mode01Queries) {
            binding.tvProgressDetail.text = pid.name
            // PIDs missing from the masks are not sent and are logged as warnings.
            if (pid.pid.substring(2).toInt(16) !in supported) {
                warning("${pid.pid} ${pid.name}: não anunciado pela ECU")
                continue
            }
            val reply = query(pid.pid)
            if (usable(pid.pid, reply)) success("${pid.name}: ${pid.parser(reply)}")
        }
    }

    internal suspend fun testDTCs() {
        phase(5, "CÓDIGOS DE FALHA")
        for ((command, service, label) in listOf(
            Triple("03", 0x43, "armazenadas"), Triple("07", 0x47, "pendentes"), Triple("0A", 0x4A, "permanentes")
        )) {
            val reply = query(command)
            if (!usable(command, reply)) continue
            // Only frames whose first byte is the positive response for the service count. Each
            // ECU that answered is reported separately.
            val frames = messages(reply).filter { it.data.firstOrNull() == service }
            if (frames.isEmpty()) { warning("Falhas $label: resposta sem dados válidos"); continue }
            for (frame in frames) {
                // The service byte is dropped and the rest is decoded with the CAN flag from the
                // protocol phase. A null result means the frame could not be fully decoded.
                val codes = StandardSignals.storedDtcs(frame.data.drop(1), canProtocol)
                when {
                    codes == null -> warning("Falhas $label (${frame.ecu}): resposta incompleta")
                    codes.isEmpty() -> success("Falhas $label (${frame.ecu}): nenhuma")
                    else -> {
                        success("Falhas $label (${frame.ecu}): ${codes.size}")
                        codes.forEach { appendLog("   $it — ${OBDPids.getDTCDescription(it)}", Color.parseColor("#FF9800")) }
                    }
                }
            }
        }
    }

    internal suspend fun testFreezeFrames() {
        phase(6, "FREEZE FRAME")
        val reply = query("0102")
        if (!usable("0102", reply)) return
        val data = payload(reply, 0x41, 0x02)
        // Only the first decoded code is shown. No code means no freeze frame is stored.
        val code = data?.let { StandardSignals.dtcs(it).firstOrNull() }
        when {
            data == null -> warning("Freeze frame: resposta sem dados válidos")
            code == null -> success("Nenhum freeze frame registrado")
            else -> success("Freeze frame causado por $code — ${OBDPids.getDTCDescription(code)}")
        }
    }

    internal suspend fun testMode09() {
        phase(7, "IDENTIFICAÇÃO (MODO 09)")
        for ((command, label) in listOf("0900" to "PIDs do modo 09", "0902" to "VIN", "0904" to "Calibration ID", "0906" to "CVN", "090A" to "Nome da ECU")) {
            val reply = query(command)
            if (!usable(command, reply)) continue
            val pid = command.substring(2).toInt(16)
            val data = payload(reply, 0x49, pid)
            when {
                data == null -> warning("$label: resposta sem dados válidos")
                // VIN, calibration ID and ECU name are text, so only printable ASCII bytes from
                // 0x20 to 0x7E are kept. The other PIDs are shown as hex bytes.
                pid == 0x02 || pid == 0x04 || pid == 0x0A ->
                    success("$label: ${data.filter { it in 0x20..0x7E }.map { it.toChar() }.joinToString("").trim()}")
                else -> success("$label: ${data.joinToString(" ") { "%02X".format(it) }}")
            }
        }
    }

    internal suspend fun testMultiEcu() {
        phase(8, "VÁRIAS ECUS")
        val reply = query("0100")
        if (!usable("0100", reply)) return
        // An ECU is counted once even if it sent several frames. Labels that do not parse as hex
        // are dropped, which empties the list when headers are off.
        val ecus = messages(reply).filter { it.data.take(2) == listOf(0x41, 0x00) }.map { it.ecu }.distinct()
        val addresses = ecus.mapNotNull { it.toIntOrNull(16) }
        if (addresses.isEmpty()) {
            warning("Endereços das ECUs indisponíveis (cabeçalhos desligados)")
        } else {
            success("${addresses.size} ECU(s) responderam: ${addresses.joinToString(", ", transform = HexLabelFormatter)}")
        }
    }

    internal suspend fun testSuzukiModules() {
        phase(9, "MÓDULOS SUZUKI")
        for (command in listOf("2180", "2105", "2120", "2121")) {
            val reply = query(command)
            if (!usable(command, reply)) continue
            val local = command.substring(2).toInt(16)
            // A positive reply to service 0x21 starts with 0x61 followed by the same local
            // identifier, so "2180" expects 61 80. The reported size excludes those two bytes.
            val frame = messages(reply).firstOrNull { it.data.take(2) == listOf(0x61, local) }
            if (frame == null) warning("$command: sem resposta positiva") else success("$command: ${frame.data.size - 2} bytes de ${frame.ecu}")
        }
    }

    internal suspend fun testTiming() {
        phase(10, "TEMPOS DE RESPOSTA")
        val times = mutableListOf<Long>()
        // Only usable replies are timed. Times of 300, 500 and 400 ms average to 400 ms, which is
        // a success; an average above 1000 ms is a warning.
        repeat(3) {
            val started = System.currentTimeMillis()
            val reply = query("010C")
            if (usable("010C", reply)) times += System.currentTimeMillis() - started
        }
        if (times.isEmpty()) return
        val average = times.average().toLong()
        if (average <= 1_000) success("Tempo médio de resposta: $average ms") else warning("Resposta lenta: $average ms")
    }

    internal suspend fun testAdvancedData() {
        phase(11, "DADOS AVANÇADOS")
        val voltage = query("ATRV")
        if (usable("ATRV", voltage)) {
            // VoltageParser returns null for a format it cannot read, and that becomes a warning.
            VoltageParser(voltage)?.let { success("Tensão da bateria: $it") } ?: warning("Tensão em formato desconhecido: ${voltage.trim()}")
        }
        val reply = query("0101")
        if (!usable("0101", reply)) return
        val data = payload(reply, 0x41, 0x01)
        if (data.isNullOrEmpty()) {
            warning("Status dos monitores sem dados válidos")
        } else {
            // The first byte of PID 01 holds the warning lamp in bit 7 and the fault count in the
            // low seven bits. So 0x83 means the lamp is on and 3 faults are stored.
            val mil = data[0] and 0x80 != 0
            success("Luz de injeção (MIL) ${if (mil) "acesa" else "apagada"}, ${data[0] and 0x7F} falha(s) registradas")
        }
        binding.progressBar.progress = 100
    }

    private fun exportLog() {
        val text = binding.tvLog.text.toString()
        if (text.isBlank()) {
            Toast.makeText(this, "Nenhum diagnóstico para exportar", Toast.LENGTH_SHORT).show()
            return
        }
        // Shares the log as plain text through the system chooser.
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, "Deloria - diagnóstico completo")
            putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(Intent.createChooser(send, "Exportar diagnóstico"))
    }

    override fun onDestroy() {
        // Cancelling here runs the job's finally block, so polling restarts when the screen closes
        // mid-run.
        diagnosticJob?.cancel()
        super.onDestroy()
    }

    private companion object {
        const val PHASES = 11
    }
}
