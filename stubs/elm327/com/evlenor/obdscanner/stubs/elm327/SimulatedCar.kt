// Stand-in: a simulated car behind the ELM327 stand-in. An engine ECU on CAN 11-bit 500k (requests
// 7E0, replies 7E8) and a transmission candidate module (requests 7E1, replies 7E9). Every reply is
// computed from the car's state, which changes with time; what the car holds is set by its creator.
package com.evlenor.obdscanner.stubs.elm327

import kotlin.math.min
import kotlin.math.sin
import kotlin.random.Random

class SimulatedCar(
    val vin: String = "JS3TD54V8L4100001",
    val storedCodes: List<String> = listOf("P0171"),
    val transmission: Boolean = true,
    val calibration: String = "DELORIA-SIM-0001",
    private val random: Random = Random(2026)
) {
    private val started = System.currentTimeMillis()
    private val seconds get() = (System.currentTimeMillis() - started) / 1000.0

    val rpm get() = 780 + random.nextInt(-25, 26)
    val coolant get() = min(90.0, 45 + seconds * 0.5)
    val voltage get() = 14.1 + random.nextDouble(-0.1, 0.1)
    val atfTemp get() = min(80.0, 35 + seconds * 0.3)
    val speed = 0

    /** Engine mode 01 values, encoded with the standard formulas. */
    private fun enginePid(pid: Int): List<Int>? = when (pid) {
        0x01 -> listOf((if (storedCodes.isEmpty()) 0 else 0x80) or storedCodes.size, 0x07, 0xE5, 0x00)
        0x02 -> storedCodes.firstOrNull()?.let(::dtcBytes) ?: listOf(0, 0)
        0x03 -> listOf(0x02, 0x00)
        0x04 -> listOf(percent(22.0))
        0x05 -> listOf((coolant + 40).toInt())
        0x06 -> listOf(trim(1.6))
        0x07 -> listOf(trim(-2.3))
        0x08 -> listOf(trim(0.8))
        0x09 -> listOf(trim(-1.6))
        0x0B -> listOf(33)
        0x0C -> word(rpm * 4)
        0x0D -> listOf(speed)
        0x0E -> listOf(((10 + 64) * 2))
        0x0F -> listOf(28 + 40)
        0x10 -> word(320)
        0x11 -> listOf(percent(14.5))
        // Narrow-band oxygen sensors: the upstream one switches around 0.45 V, the downstream one
        // stays rich; the second byte is the sensor's trim, 0xFF when unused.
        0x14 -> listOf(((0.45 + 0.4 * sin(seconds * 3)) / 0.005).toInt(), trim(1.6))
        0x15 -> listOf((0.7 / 0.005).toInt(), 0xFF)
        0x1F -> word(seconds.toInt())
        0x23 -> word(3_500 / 10)
        0x2F -> listOf(percent(62.0))
        0x33 -> listOf(101)
        0x42 -> word((voltage * 1000).toInt())
        0x43 -> word(percent(20.0))
        0x45 -> listOf(percent(4.0))
        0x49 -> listOf(percent(15.0))
        else -> null
    }

    private val enginePids = (1..0xFF).filter { enginePid(it) != null }.toSet()

    /** Replies of every module that answers this request, as (reply id, bytes). */
    fun answer(header: String, request: List<Int>): List<Pair<Int, List<Int>>> {
        val functional = header == "7DF"
        val replies = mutableListOf<Pair<Int, List<Int>>>()
        if (functional || header == "7E0") engine(request, functional)?.let { replies += 0x7E8 to it }
        if (transmission && (functional || header == "7E1")) transmissionModule(request, functional)?.let { replies += 0x7E9 to it }
        return replies
    }

    private fun engine(request: List<Int>, functional: Boolean): List<Int>? {
        val service = request.first()
        val pid = request.getOrNull(1)
        return when (service) {
            0x01 -> pid?.let { p ->
                if (p % 0x20 != 0) enginePid(p) else if (p == 0 || enginePids.any { it > p }) mask(enginePids, p) else null
            }?.let { listOf(0x41, pid) + it }
            0x03 -> listOf(0x43, storedCodes.size) + storedCodes.flatMap(::dtcBytes)
            0x07 -> listOf(0x47, 0)
            0x0A -> listOf(0x4A, 0)
            0x09 -> when (pid) {
                0x00 -> listOf(0x49, 0x00) + mask(setOf(0x02, 0x04, 0x06, 0x0A), 0)
                0x02 -> listOf(0x49, 0x02, 0x01) + ascii(vin, 17)
                0x04 -> listOf(0x49, 0x04, 0x01) + ascii(calibration, 16)
                0x06 -> listOf(0x49, 0x06, 0x01) + word(calibration.hashCode() ushr 16) + word(calibration.hashCode() and 0xFFFF)
                0x0A -> listOf(0x49, 0x0A, 0x01) + ascii("ECM-EngineControl", 20)
                else -> null
            }
            else -> if (functional) null else listOf(0x7F, service, 0x11)
        }
    }

    private fun transmissionModule(request: List<Int>, functional: Boolean): List<Int>? {
        val service = request.first()
        val pid = request.getOrNull(1)
        return when (service) {
            0x01 -> when (pid) {
                0x00 -> listOf(0x41, 0x00) + mask(setOf(0x0D), 0)
                0x0D -> listOf(0x41, 0x0D, speed)
                else -> null
            }
            0x21 -> transmissionBlock(pid)?.let { listOf(0x61, pid!!) + it } ?: if (functional) null else listOf(0x7F, 0x21, 0x12)
            else -> if (functional) null else listOf(0x7F, service, 0x11)
        }
    }

    /** Local blocks: identification, live shift data and solenoid states. */
    private fun transmissionBlock(id: Int?): List<Int>? = when (id) {
        0x80 -> ascii("AISIN TF-80SC", 16)
        0x05 -> listOf(0, (atfTemp + 40).toInt()) + word(rpm) + word(speed * 30) + listOf(0, 100, 0x38)
        0x20 -> listOf(0b0000_0101, 0x00, 0x80, 0x00)
        0x21 -> listOf((atfTemp + 40).toInt(), 0x00) + word(rpm - 40) + listOf(0x10, 0x00, 0x00, 0x00)
        else -> null
    }

    /** Support mask for the 32 PIDs after base; the last bit says the next range exists. */
    private fun mask(supported: Set<Int>, base: Int): List<Int> {
        var bits = 0L
        for (offset in 1..32) {
            val pid = base + offset
            val next = offset == 32 && supported.any { it > pid }
            if (pid in supported || next) bits = bits or (1L shl (32 - offset))
        }
        return (3 downTo 0).map { ((bits shr (it * 8)) and 0xFF).toInt() }
    }

    private fun percent(value: Double) = (value * 255 / 100).toInt()
    private fun trim(value: Double) = (value * 128 / 100 + 128).toInt()
    private fun word(value: Int) = listOf((value shr 8) and 0xFF, value and 0xFF)
    private fun ascii(text: String, size: Int) = text.padEnd(size).take(size).map { it.code }

    private fun dtcBytes(code: String): List<Int> {
        val first = "PCBU".indexOf(code[0]) shl 6 or (code[1].digitToInt() shl 4) or code[2].digitToInt(16)
        return listOf(first, code.substring(3, 5).toInt(16))
    }
}
