/*
 * Turns the raw text an ELM-style adapter returns into a list of messages, each tagged with an ECU
 * header. It splits the reply into lines and handles three kinds. The first is a three-hex-digit
 * byte count followed by numbered "N:" chunks. The second is a line with a header, read as single,
 * first or consecutive frames and reassembled per ECU in pending. The third is a line without a
 * header. The payload method then picks one message from that list.
 */
package com.evlenor.obdscanner.obd

object ElmReply {
    private data class Pending(val size: Int, val bytes: MutableList<Int>, var next: Int = 1)
    data class Message(val ecu: String, val data: List<Int>)

    fun messages(raw: String): List<Message> {
        val text = raw.uppercase()
        /**
         * One failure marker anywhere, including a lone '?', discards the whole reply, even lines
         * that would have parsed.
         */
        if (!text.contains('>') || failures.any { text.contains(it) }) return emptyList()
        val output = mutableListOf<Message>()
        val pending = linkedMapOf<String, Pending>()
        var bare: Pending? = null
        for (line in text.split('\r', '\n')) {
            val cleaned = line.replace("SEARCHING...", "").replace(">", "").trim()
            if (cleaned.isEmpty()) continue
            // The count is hex, so "014" starts a 20-byte message; a new count line replaces any
            // unfinished one.
            if (Regex("^[0-9A-F]{3}$").matches(cleaned)) {
                bare = Pending(cleaned.toInt(16), mutableListOf()); continue
            }
            if (Regex("^[0-9A-F]:").containsMatchIn(cleaned)) {
                val chunk = bytes(cleaned.substringAfter(':').replace(" ", "")) ?: continue
                // Chunks with no preceding count line are dropped.
                val current = bare ?: continue
                current.bytes += chunk
                if (current.bytes.size >= current.size) {
                    output += Message("ELM", current.bytes.take(current.size)); bare = null
                }
                continue
            }
            val hex = cleaned.replace(" ", "")
            if (!Regex("^[0-9A-F]+$").matches(hex)) continue
            // 29-bit headers (18DA/18DB) take 8 hex digits; other odd-length lines of at least 5
            // digits are taken to start with a 3-digit header such as 7E8.
            val header = when {
                hex.startsWith("18DA") || hex.startsWith("18DB") -> 8
                hex.length % 2 == 1 && hex.length >= 5 -> 3
                else -> 0
            }
            if (header > 0) {
                val ecu = hex.take(header)
                val payload = bytes(hex.drop(header)) ?: continue
                if (payload.isEmpty()) continue
                // The high nibble of the first byte is the frame type; other types are ignored.
                when (payload[0] shr 4) {
                    0 -> {
                        pending.remove(ecu)
                        val length = payload[0] and 0xF
                        // Example: "7E8 03 41 0D 32" gives length 3 and data [0x41, 0x0D, 0x32].
                        if (length in 1..7 && payload.size >= length + 1) {
                            output += Message(ecu, payload.drop(1).take(length))
                        }
                    }
                    1 -> if (payload.size >= 3) {
                        // Example: "10 14 ..." gives a 12-bit size of 0x014, which is 20, and
                        // keeps the bytes after the two size bytes.
                        val size = ((payload[0] and 0xF) shl 8) or payload[1]
                        if (size in 8..4095) pending[ecu] = Pending(size, payload.drop(2).toMutableList())
                    }
                    2 -> {
                        val current = pending[ecu] ?: continue
                        val index = payload[0] and 0xF
                        // A frame that arrives out of sequence discards the whole message for that
                        // ECU.
                        if (index != current.next) { pending.remove(ecu); continue }
                        current.bytes += payload.drop(1)
                        // The sequence number wraps from 15 to 0.
                        current.next = (current.next + 1) and 0xF
                        if (current.bytes.size >= current.size) {
                            output += Message(ecu, current.bytes.take(current.size)); pending.remove(ecu)
                        }
                    }
                }
            } else {
                val payload = bytes(hex) ?: continue
                // Ramki z trzybajtowym nagłówkiem (adres ECU w trzecim bajcie) i sumą kontrolną na końcu.
                if (payload.size >= 5 && payload[0] in setOf(0x41, 0x48) && payload[1] == 0x6B) {
                    output += Message(
                        "%02X".format(payload[2]), payload.drop(3).dropLast(1)
                    ); continue
                }
                if (payload.size >= 5 && payload[0] in 0x80..0xBF) {
                    output += Message("%02X".format(payload[2]), payload.drop(3).dropLast(1))
                    continue
                }
                // Other lines are kept as whole messages only when they start with a known reply
                // byte, under the ECU label "ELM".
                if (
                    payload.isNotEmpty() &&
                    payload[0] in setOf(0x41, 0x43, 0x47, 0x49, 0x4A, 0x61, 0x62, 0x7F)
                ) output += Message("ELM", payload)
            }
        }
        return output
    }

    /**
     * Returns the first message matching the ECU and service (and pid when given), without those
     * leading bytes, or null when none match.
     */
    fun payload(raw: String, service: Int, pid: Int?, ecu: String): List<Int>? =
        messages(raw).firstOrNull {
            it.ecu == ecu && it.data.firstOrNull() == service && (pid == null || it.data.getOrNull(1) == pid)
        }?.data?.drop(if (pid == null) 1 else 2)

    /**
     * Returns null for odd-length or non-hex input, so the caller skips that line.
     */
    private fun bytes(value: String): List<Int>? =
        if (value.length % 2 == 0 && Regex("^[0-9A-F]+$").matches(value)) {
            value.chunked(2).map { it.toInt(16) }
        } else {
            null
        }

    private val failures = listOf("BUFFER FULL", "UNABLE", "ERROR", "STOPPED", "BUS BUSY", "?")
}
