/*
 * Reads a possible transmission module through an ELM-style adapter, using the injected query
 * function with a 5-second timeout per command. After adapter setup it asks 7E9 for supported
 * PIDs, reads speed only if PID 0x0D is listed, and for a known Vitara switches to header 7E1 and
 * reads mode 21 blocks. Every command and reply goes into the transcript returned in Result.
 */
package com.evlenor.obdscanner.obd

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class TransmissionReadSession(
    private val query: suspend (String, Long) -> String
) {
    data class Result(
        val status: String,
        val speed: Float? = null,
        val blocks: Map<Int, List<Int>> = emptyMap(),
        val transcript: String = "",
        val timestamp: Long = System.currentTimeMillis()
    )

    suspend fun read(protocol: String, knownVitara: Boolean, engineEcu: String): Result {
        // Só protocolo 6 com ECU de motor entre 7E8 e 7EF, exceto 7E9.
        val can11 = protocol == "6" && Regex("7E[89A-F]").matches(engineEcu) && engineEcu != "7E9"
        if (!can11) return Result("Leitura de câmbio ainda indisponível para este protocolo/ECU.")
        val transcript = StringBuilder()
        var body: Throwable? = null
        return try {
            listOf("ATH1", "ATS1", "ATSH7DF", "ATCRA7E9").forEach { setup(transcript, it) }
            // A reply shorter than 4 bytes leaves the supported set empty, so speed is skipped.
            val ecuSupported = ElmReply.payload(readCommand(transcript, "0100"), 0x41, 0x00, "7E9")
            val supported = ecuSupported?.takeIf { it.size >= 4 }?.let { p -> StandardSignals.supported(p, 0) }.orEmpty()
            val speed = 0x0D.takeIf { it in supported }?.let { pid ->
                ElmReply.payload(readCommand(transcript, "010D"), 0x41, pid, "7E9")?.let { StandardSignals.decode(pid, it) }
            }
            val values = linkedMapOf<Int, List<Int>>()
            if (knownVitara) {
                listOf("ATAL", "ATH0", "ATS0", "ATSH7E1").forEach { setup(transcript, it) }
                // Each PID becomes "21" plus two hex digits, e.g. 0x05 gives "2105". Non-empty
                // payloads are kept in request order.
                listOf(0x80, 0x05, 0x20, 0x21).forEach { pid ->
                    ElmReply.payload(readCommand(transcript, "21%02X".format(pid)), 0x61, pid, "ELM")?.takeIf { it.isNotEmpty() }?.let { values[pid] = it }
                }
            }
            // Blocks read take priority over a bare 0100 answer in the status.
            val status = when {
                values.isNotEmpty() -> "${values.size} blocos lidos do módulo candidato a câmbio (7E1/7E9)."
                ecuSupported != null && ecuSupported.size >= 4 -> "ECU 7E9 respondeu a OBD-II; função de câmbio não confirmada para este carro."
                else -> "Sem resposta válida do módulo candidato 7E9 nesta consulta."
            }
            Result(status, speed, values, transcript.toString())
        } catch (failure: Throwable) {
            // The failure is remembered so that a later restore error is attached to it as
            // suppressed instead of replacing it.
            body = failure
            throw failure
        } finally {
            // NonCancellable lets the restore commands run even after cancellation, putting the
            // receive filter back on the engine ECU.
            withContext(NonCancellable) {
                try { listOf("ATH1", "ATS1", "ATSH7DF", "ATCRA$engineEcu").forEach { setup(transcript, it) } }
                catch (failure: Throwable) { body?.addSuppressed(failure) ?: throw failure }
            }
        }
    }

    private suspend fun readCommand(transcript: StringBuilder, command: String): String {
        val response = query(command, 5_000)
        transcript.append(command).append("\n").append(response).append("\n")
        // A reply counts only with the '>' prompt and no BUFFER FULL. Otherwise check throws.
        val valid = response.contains('>') && !response.uppercase().contains("BUFFER FULL")
        check(valid) { "Resposta incompleta; reconecte o adaptador." }
        return response
    }
    private suspend fun setup(transcript: StringBuilder, command: String) {
        // Passes if any line equals OK, ignoring case, after '>' is stripped and the line is
        // trimmed.
        check(readCommand(transcript, command).uppercase().split('\r','\n').any { it.trim().replace(">", "").trim() == "OK" }) { "Adaptador não confirmou $command" }
    }
}
