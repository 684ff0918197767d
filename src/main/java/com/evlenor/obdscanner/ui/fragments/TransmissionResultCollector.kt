/*
 * Renders each transmission read result into the given views: the status as the summary, whether
 * sharing is allowed, and details with the query time, any reported speed and a hex dump per
 * block.
 */
package com.evlenor.obdscanner.ui.fragments

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.evlenor.obdscanner.obd.TransmissionReadSession
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.FlowCollector

internal class TransmissionResultCollector(
    private val summary: TextView,
    private val share: MaterialButton,
    private val details: TextView
) : FlowCollector<TransmissionReadSession.Result> {
    override suspend fun emit(result: TransmissionReadSession.Result) {
        summary.text = result.status
        // Sharing is enabled only when the transcript holds non-whitespace text, the same test
        // that decides whether the query time is shown.
        share.isEnabled = result.transcript.isNotBlank()
        details.text = buildString {
            if (result.transcript.isNotBlank()) {
                append("Consulta: ")
                append(SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(result.timestamp)))
                append('\n')
            }
            result.speed?.let { append("Velocidade informada por 7E9: $it km/h\n") }
            // Each block header prints 21 followed by the pid as two hex digits, so pid 0x0C reads
            // 210C; its bytes follow in rows of 16, so 20 bytes give rows of 16 and 4.
            result.blocks.forEach { (pid, bytes) ->
                append("\n21%02X · %d bytes".format(pid, bytes.size))
                append('\n')
                // Hex dump, 16 bytes per row
                bytes.chunked(16).forEach { row ->
                    append(row.joinToString(" ") { "%02X".format(it) })
                    append('\n')
                }
            }
            if (result.blocks.isEmpty()) append("Nenhum bloco proprietário disponível nesta consulta.")
        }
    }
}
