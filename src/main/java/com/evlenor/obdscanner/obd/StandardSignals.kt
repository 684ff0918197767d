/*
 * Turns mode 01 reply bytes into physical values, expands PID support bitmasks, and formats
 * trouble-code byte pairs as five-character codes. Every PID in pollPids has a branch in decode().
 */
package com.evlenor.obdscanner.obd

object StandardSignals {
    val pollPids = listOf(
        0x0C, 0x0D, 0x05, 0x04, 0x11, 0x0F, 0x06, 0x07, 0x08, 0x09,
        0x0B, 0x0E, 0x10, 0x14, 0x15, 0x2F, 0x42, 0x03, 0x1F, 0x23,
        0x33, 0x43, 0x45, 0x49
    )

    fun decode(pid: Int, data: List<Int>): Float? {
        // Any value outside a single byte makes the whole reply undecodable.
        if (data.any { it !in 0..255 }) return null
        val a = data.firstOrNull() ?: return null
        val b = data.getOrNull(1)

        return when (pid) {
            // Two-byte PIDs return null when the second byte is missing, even where only the first
            // byte is used.
            0x03 -> b?.let { a.toFloat() }
            0x04, 0x11, 0x2F, 0x45, 0x49 -> a * 100f / 255f
            0x05, 0x0F -> (a - 40).toFloat()
            // Example: a=128 gives 0, a=0 gives -100, and a=255 gives about 99.2.
            0x06, 0x07, 0x08, 0x09 -> (a - 128) * 100f / 128f
            0x0B, 0x0D, 0x33 -> a.toFloat()
            // Example: a=0x1A and b=0xF8 give (6656+248)/4 = 1726.
            0x0C -> b?.let { ((a shl 8) + it) / 4f }
            0x0E -> a / 2f - 64f
            0x10 -> b?.let { ((a shl 8) + it) / 100f }
            0x14, 0x15 -> b?.let { a / 200f }
            0x1F -> b?.let { ((a shl 8) + it).toFloat() }
            0x23 -> b?.let { ((a shl 8) + it) * 10f }
            0x42 -> b?.let { ((a shl 8) + it) / 1000f }
            0x43 -> b?.let { ((a shl 8) + it) * 100f / 255f }
            else -> null
        }
    }

    fun supported(data: List<Int>, base: Int): Set<Int> {
        if (data.size < 4) return emptySet()
        // Four bytes form a 32-bit mask; the most significant bit stands for base + 1
        val bits = data.take(4).fold(0L) { acc, value -> (acc shl 8) or value.toLong() }
        // Example: a first byte of 0xBE (1011 1110) with base 0 marks PID 1 but not PID 2.
        return (1..32).filter { ((bits shr (32 - it)) and 1L) != 0L }
            .map { base + it }
            .toSet()
    }

    /**
     * An odd trailing byte is dropped and all-zero pairs are skipped as padding. Repeated codes
     * appear once.
     */
    fun dtcs(data: List<Int>): List<String> = data.chunked(2).mapNotNull { pair ->
        if (pair.size != 2 || pair.all { it == 0 }) return@mapNotNull null
        "%c%d%X%02X".format("PCBU"[pair[0] shr 6], (pair[0] shr 4) and 3, pair[0] and 0x0F, pair[1])
    }.distinct()

    fun storedDtcs(payload: List<Int>, can: Boolean): List<String>? {
        if (!can) {
            if (payload.size % 2 != 0) return null
            return dtcs(payload)
        }

        // On CAN the first byte is the code count, and bytes after count*2 are ignored. Example:
        // count 2 needs at least five bytes, or null is returned.
        val count = payload.firstOrNull() ?: return null
        if (payload.size < 1 + count * 2) return null
        return dtcs(payload.drop(1).take(count * 2))
    }
}
