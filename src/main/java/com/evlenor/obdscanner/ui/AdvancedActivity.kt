/*
 * Gives a connected, validated session a raw command console and a full system scan. Commands come
 * from the text field, the chips or the common-commands dialog, and all of them go through send.
 * send checks readiness, sends on the lifecycle scope and appends the echoed command and its reply
 * to the console. deepScan runs SuzukiDeepDiagnostics while a second coroutine mirrors its
 * progress into the toolbar subtitle. That watcher is cancelled when the scan ends, whether it
 * succeeds or throws.
 */
package com.evlenor.obdscanner.ui

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.databinding.ActivityAdvancedBinding
import com.evlenor.obdscanner.obd.ReadOnlyCommands
import com.evlenor.obdscanner.obd.SuzukiDeepDiagnostics
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Terminal com filtro somente leitura e varredura profunda dos sistemas.
 */
class AdvancedActivity : AppCompatActivity() {

    private lateinit var binding: ActivityAdvancedBinding

    /**
     * Pairs of command and Portuguese label. The dialog shows both. The text field's suggestions
     * keep only the commands that ReadOnlyCommands allows.
     */
    private val commonCommands = listOf(
        "ATZ" to "Reiniciar o adaptador",
        "ATI" to "Versão do ELM327",
        "ATRV" to "Tensão da bateria",
        "ATDP" to "Protocolo atual",
        "ATDPN" to "Código do protocolo",
        "0100" to "PIDs suportados 01-20",
        "0105" to "Temperatura do motor",
        "010C" to "Rotação",
        "010D" to "Velocidade",
        "03" to "Falhas armazenadas",
        "07" to "Falhas pendentes",
        "0902" to "VIN"
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityAdvancedBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.toolbar.setNavigationOnClickListener { finish() }

        binding.etCommand.setAdapter(ArrayAdapter(
            this, android.R.layout.simple_dropdown_item_1line,
            commonCommands.map { it.first }.filter(ReadOnlyCommands::allows)
        ))
        binding.btnSend.setOnClickListener {
            // Blank input is ignored, and the field is cleared only after a command has been sent.
            val command = binding.etCommand.text.toString().trim()
            if (command.isNotEmpty()) {
                send(command)
                binding.etCommand.text.clear()
            }
        }
        mapOf(
            binding.chipAtReset to "ATZ", binding.chipAtVersion to "ATI", binding.chipProtocol to "ATDP",
            binding.chipVoltage to "ATRV", binding.chipPidsSupported to "0100", binding.chipRpm to "010C",
            binding.chipSpeed to "010D", binding.chipReadDtc to "03"
        ).forEach { (chip, command) -> chip.setOnClickListener { send(command) } }
        binding.btnCommonCommands.setOnClickListener {
            AlertDialog.Builder(this)
                .setTitle("Comandos comuns")
                .setItems(commonCommands.map { "${it.first} — ${it.second}" }.toTypedArray()) { _, which ->
                    send(commonCommands[which].first)
                }
                .show()
        }
        binding.btnClear.setOnClickListener { binding.tvConsole.text = "" }
        binding.btnDeepScan.setOnClickListener { deepScan() }
    }

    private fun ready(): Boolean {
        // Both the Bluetooth link and the OBD manager's initialisation must be in place. Otherwise
        // a hint is printed and nothing is sent.
        val ready = SuzukiOBDApp.instance.isConnected() && SuzukiOBDApp.obdManager.isInitialized.value
        if (!ready) print("Conecte e valide o carro primeiro.")
        return ready
    }

    private fun send(command: String) {
        if (!ready()) return
        lifecycleScope.launch {
            val reply = try {
                SuzukiOBDApp.obdManager.sendRawCommand(command)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen ends the coroutine instead
                // of printing an error line.
                throw e
            } catch (e: Exception) {
                "ERRO: ${e.message}"
            }
            // Carriage returns become line breaks, so each line of the reply shows on its own
            // console line.
            print("> $command\n${reply.replace('\r', '\n').trim()}")
        }
    }

    private fun deepScan() {
        if (!ready()) return
        val diagnostics = SuzukiDeepDiagnostics(SuzukiOBDApp.bluetoothManager)
        // The button stays disabled until the finally block, so only one scan runs at a time from
        // this screen.
        binding.btnDeepScan.isEnabled = false
        val progress = lifecycleScope.launch {
            // Each progress message is shown with the current percentage, as in "40% • message".
            diagnostics.progress.collect { binding.toolbar.subtitle = "${diagnostics.progressPercent.value}% • $it" }
        }
        lifecycleScope.launch {
            try {
                print(diagnostics.runFullSystemScan())
                diagnostics.getLastReportFile()?.let { print("Relatório salvo: ${it.absolutePath}") }
            } finally {
                // The progress watcher is cancelled first, so it cannot overwrite the final
                // subtitle.
                progress.cancel()
                binding.toolbar.subtitle = "Varredura concluída"
                binding.btnDeepScan.isEnabled = true
            }
        }
    }

    private fun print(text: String) {
        binding.tvConsole.append(text + "\n")
        // Scrolling is posted so it runs after the appended text has been laid out.
        binding.scrollConsole.post { binding.scrollConsole.fullScroll(View.FOCUS_DOWN) }
    }
}
