/*
 * Talks to a vehicle through a caller-supplied suspend function that sends a command with a
 * timeout and returns the reply text. discover() must run first. It picks the ECU that answered
 * mode 01 PID 00 and builds its set of supported PIDs. sample() then reads only those PIDs from
 * that ECU. Both fields are reset at the start of discover(), so after a failed discovery sample()
 * returns an empty map.
 */
package com.evlenor.obdscanner.obd

class StandardObdSession(private val query: suspend (String, Long) -> String) {
    var ecu: String? = null
        private set
    var supported: Set<Int> = emptySet()
        private set

    suspend fun discover(timeout: Long = 7000): Boolean {
        ecu = null
        supported = emptySet()
        val responses = ElmReply.messages(query("0100", timeout))
            .filter {
                it.data.take(2) == listOf(0x41, 0) && it.data.size >= 6
            }
        // Prefer the usual engine ECU addresses, otherwise take the lowest address that answered
        val selected = responses.firstOrNull { it.ecu in listOf("7E8", "18DAF110", "10") }
            ?: responses.sortedBy { it.ecu }.firstOrNull() ?: return false
        ecu = selected.ecu

        val mask = StandardSignals.supported(selected.data.drop(2), 0).toMutableSet()

        // A range is queried only while the previous mask announced it. The chain stops at the
        // first range that is unannounced, unreadable or shorter than four bytes.
        for (base in listOf(0x20, 0x40, 0x60, 0x80, 0xA0, 0xC0)) {
            if (base !in mask) break
            val data = ElmReply.payload(
                query("01%02X".format(base), timeout),
                0x41,
                base,
                selected.ecu
            ) ?: break
            if (data.size < 4) break
            mask += StandardSignals.supported(data, base)
        }

        // Multiples of 0x20 only announce the next range and are not real signals
        supported = mask.filter { it % 0x20 != 0 }.toSet()
        return true
    }

    suspend fun sample(timeout: Long = 3000): Map<Int, Float> {
        val ecuAddress = ecu ?: return emptyMap()
        val values = linkedMapOf<Int, Float>()
        // Polling follows the order of pollPids, and linkedMapOf keeps that order in the result. A
        // PID that gets no reply or does not decode is skipped rather than ending the loop.
        for (pid in StandardSignals.pollPids.filter { it in supported }) {
            val data = ElmReply.payload(
                query("01%02X".format(pid), timeout),
                0x41,
                pid,
                ecuAddress
            ) ?: continue
            StandardSignals.decode(pid, data)?.let { values[pid] = it }
        }
        return values
    }
}
