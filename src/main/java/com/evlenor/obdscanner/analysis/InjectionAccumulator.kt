/*
 * Gathers OBD readings for one profile into per-signal lists. Each add call either records a
 * recent sample from a single ECU or rejects it. finish then reduces each list to its count, min,
 * max and mean.
 */
package com.evlenor.obdscanner.analysis

class InjectionAccumulator(
    val started: Long,
    private val profile: String
) {
    private var ecu: String? = null
    private val values = linkedMapOf<String, MutableList<Double>>()
    private val timestamps = linkedSetOf<Long>()
    private val states = linkedSetOf<Int>()

    fun add(timestamp: Long, now: Long, sourceEcu: String?, readings: Map<String, Double?>, fuelState: Int?): Boolean {
        // Rejects samples not after started, in the future, or older than 15 s. For example,
        // now=20_000 and timestamp=4_000 gives 16_000 > 15_000, so the sample is rejected.
        if (timestamp <= started || timestamp > now || now - timestamp > 15_000L) return false
        if (sourceEcu.isNullOrBlank()) return false
        if (timestamps.size >= MAX_CYCLES || timestamp in timestamps) return false
        // Throws instead of returning false, so a change of ECU aborts the whole collection.
        if (ecu != null && ecu != sourceEcu) error("ECU mudou durante a coleta; dados descartados.")
        val finite = readings.filter { (name, value) ->
            name in signals && value?.let { !it.isInfinite() && !it.isNaN() } == true
        }
        if (finite.isEmpty()) return false
        ecu = sourceEcu
        timestamps.add(timestamp)
        // value!! holds because the filter kept only non-null values.
        finite.forEach { (name, value) -> values.getOrPut(name) { mutableListOf() }.add(value!!) }
        fuelState?.let { states.add(it) }
        return true
    }

    val cycles: Int get() = timestamps.size

    fun finish(ended: Long): InjectionSummary = InjectionSummary(
        profile = profile,
        ecu = ecu ?: "indisponível",
        started = started,
        ended = ended,
        cycles = cycles,
        stats = values.mapValues { (_, xs) -> SignalStats(xs.size, xs.min(), xs.max(), xs.average()) },
        fuelStates = states.toSet()
    )

    companion object {
        const val MAX_CYCLES = 120
        val signals = listOf("RPM", "Velocidade km/h", "Arrefecimento °C", "Admissão °C", "Carga %", "Borboleta %", "Tensão ECU V", "STFT B1 %", "LTFT B1 %", "STFT B2 %", "LTFT B2 %", "MAP kPa", "MAF g/s", "Avanço °", "O2 B1S1 V", "O2 B1S2 V")
    }
}
