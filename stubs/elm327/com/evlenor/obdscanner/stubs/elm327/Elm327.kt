// Stand-in: an ELM327 adapter, written from what the app sends and parses. It keeps the adapter's
// settings (echo, linefeeds, spaces, headers, protocol, header, receive filter), answers AT
// commands and passes OBD requests to the SimulatedCar, formatting its CAN frames as an ELM327
// does. serve() runs it over any pair of streams.
package com.evlenor.obdscanner.stubs.elm327

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.Locale

class Elm327(private val car: SimulatedCar) {
    private var echo = true
    private var linefeeds = false
    private var spaces = true
    private var headers = false
    private var protocol = "0"
    private var detected = false
    private var header = "7DF"
    private var filter: Int? = null
    /** Set by ATMA: serve() then streams bus frames until a byte arrives. */
    var monitoring = false
        private set

    private val eol get() = if (linefeeds) "\r\n" else "\r"

    fun handle(raw: String): String {
        val echoed = echo
        val command = raw.uppercase(Locale.US).replace(" ", "")
        val lines = when {
            command.isEmpty() -> emptyList()
            command.startsWith("AT") -> at(command.drop(2))
            else -> obd(command)
        }
        return buildString {
            if (echoed) append(raw).append(eol)
            lines.forEach { append(it).append(eol) }
            if (!monitoring) append(eol).append('>')
        }
    }

    private fun defaults() {
        echo = true; linefeeds = false; spaces = true; headers = false
        protocol = "0"; detected = false; header = "7DF"; filter = null
    }

    private fun at(command: String): List<String> {
        val ok = listOf("OK")
        return when {
            command == "Z" -> { defaults(); listOf("", VERSION) }
            command == "D" -> { defaults(); ok }
            command == "I" -> listOf(VERSION)
            command == "@1" -> listOf("OBDII to RS232 Interpreter")
            command.matches(Regex("E[01]")) -> { echo = command[1] == '1'; ok }
            command.matches(Regex("L[01]")) -> { linefeeds = command[1] == '1'; ok }
            command.matches(Regex("S[01]")) -> { spaces = command[1] == '1'; ok }
            command.matches(Regex("H[01]")) -> { headers = command[1] == '1'; ok }
            // These settings only get OK here and change nothing, while a real ELM327 applies the
            // timing, timeout and message options they set.
            command.matches(Regex("AT[012]|ST[0-9A-F]{2}|AL|CSM[01]")) -> ok
            // ATSPA with a protocol is handled like plain ATSP here and marks that protocol as
            // detected, whereas a real adapter treats it as an automatic search starting with that
            // protocol.
            command.matches(Regex("SPA?[0-9A-C]")) -> {
                protocol = command.last().toString()
                detected = protocol != "0"
                ok
            }
            command == "DP" -> listOf(if (protocol == "0") "AUTO, ${PROTOCOLS["6"]}" else PROTOCOLS.getValue(protocol))
            command == "DPN" -> listOf(if (protocol == "0") "A${if (detected) "6" else "0"}" else protocol)
            command == "RV" -> listOf("%.1fV".format(Locale.US, car.voltage))
            command.matches(Regex("SH([0-9A-F]{3}|[0-9A-F]{6})")) -> { header = command.drop(2); ok }
            command == "CRA" -> { filter = null; ok }
            command.matches(Regex("CRA[0-9A-F]{3}")) -> { filter = command.drop(3).toInt(16); ok }
            command == "MA" && protocol in setOf("0", "6") -> { monitoring = true; emptyList() }
            else -> listOf("?")
        }
    }

    private fun obd(command: String): List<String> {
        if (!command.matches(Regex("([0-9A-F]{2})+"))) return listOf("?")
        if (protocol !in setOf("0", "6")) return listOf("UNABLE TO CONNECT")
        val searching = if (!detected) listOf("SEARCHING...") else emptyList()
        detected = true
        val request = command.chunked(2).map { it.toInt(16) }
        val replies = car.answer(header, request).filter { filter == null || it.first == filter }
        if (replies.isEmpty()) return searching + "NO DATA"
        return searching + replies.flatMap { (id, data) -> frames(id, data) }
    }

    /** One CAN reply as the adapter prints it, as single frame or ISO-TP first and consecutive frames. */
    private fun frames(id: Int, data: List<Int>): List<String> {
        val separator = if (spaces) " " else ""
        fun hex(bytes: List<Int>) = bytes.joinToString(separator) { "%02X".format(it) }
        if (data.size <= 7) {
            return listOf(if (headers) "%03X".format(id) + separator + hex(listOf(data.size) + data) else hex(data))
        }
        val chunks = listOf(data.take(6)) + data.drop(6).chunked(7)
        if (!headers) {
            return listOf("%03X".format(data.size)) + chunks.mapIndexed { index, chunk -> "${index % 16}:$separator${hex(chunk)}" }
        }
        return chunks.mapIndexed { index, chunk ->
            val pci = if (index == 0) listOf(0x10 or (data.size shr 8), data.size and 0xFF) else listOf(0x20 or (index % 16))
            val frame = pci + chunk
            "%03X".format(id) + separator + hex(frame + List(8 - frame.size) { 0 })
        }
    }

    /** One frame of bus traffic while monitoring (ATMA), from the car's broadcast values. */
    fun monitorLine(): String {
        val separator = if (spaces) " " else ""
        // Monitoring here repeats a single frame, ID 130, built from rpm times four, speed and
        // coolant plus 40, whereas a real adapter under ATMA prints whatever frames are on the
        // bus.
        val rpm = car.rpm * 4
        val bytes = listOf(rpm shr 8, rpm and 0xFF, car.speed, (car.coolant + 40).toInt())
        return "130" + separator + bytes.joinToString(separator) { "%02X".format(it) } + eol
    }

    fun stopMonitoring(): String {
        monitoring = false
        return "STOPPED$eol$eol>"
    }

    /** Reads commands up to CR and writes the replies, until the streams close. */
    fun serve(input: InputStream, output: OutputStream) {
        val line = StringBuilder()
        while (true) {
            val value = try {
                input.read()
            } catch (error: IOException) {
                // A pipe whose writing thread ended reports "broken" until the app writes again.
                if (error.message?.contains("closed", ignoreCase = true) == true) return
                Thread.sleep(20)
                continue
            }
            if (value < 0) return
            val char = value.toChar()
            if (char != '\r') {
                if (char != '\n') line.append(char)
                continue
            }
            try {
                send(output, handle(line.toString()))
                line.clear()
                while (monitoring) {
                    if (input.available() > 0) {
                        input.read()
                        send(output, stopMonitoring())
                    } else {
                        send(output, monitorLine())
                        Thread.sleep(40)
                    }
                }
            } catch (error: IOException) {
                line.clear()
                monitoring = false
            }
        }
    }

    private fun send(output: OutputStream, text: String) {
        output.write(text.toByteArray(Charsets.US_ASCII))
        output.flush()
    }

    companion object {
        const val VERSION = "ELM327 v1.5"
        private val PROTOCOLS = mapOf(
            "1" to "SAE J1850 PWM", "2" to "SAE J1850 VPW", "3" to "ISO 9141-2",
            "4" to "ISO 14230-4 (KWP 5BAUD)", "5" to "ISO 14230-4 (KWP FAST)",
            "6" to "ISO 15765-4 (CAN 11/500)", "7" to "ISO 15765-4 (CAN 29/500)",
            "8" to "ISO 15765-4 (CAN 11/250)", "9" to "ISO 15765-4 (CAN 29/250)",
            "A" to "SAE J1939 (CAN 29/250)", "B" to "USER1 CAN (11/125)", "C" to "USER2 CAN (11/50)"
        )
    }
}
