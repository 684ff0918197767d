/*
 * Turns one collection window's per-signal statistics and observed fuel-system codes into two
 * Portuguese texts. display() is meant for reading: dates and numbers follow the device locale,
 * and status codes are spelled out by describeBank. evidence() keeps raw values, epoch
 * milliseconds and Locale.US decimals, and rejects output longer than 6000 characters. Both texts
 * list the expected signals from InjectionAccumulator.signals that are absent from stats, and both
 * add the same caveats.
 */
package com.evlenor.obdscanner.analysis

import java.text.DateFormat
import java.util.Date
import java.util.Locale

data class InjectionSummary(
    val profile: String,
    val ecu: String,
    val started: Long,
    val ended: Long,
    val cycles: Int,
    val stats: Map<String, SignalStats>,
    val fuelStates: Set<Int>
) {
    fun display(): String = buildString {
        val f = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM)
        append("$profile • ECU $ecu\n")
        append("${f.format(Date(started))} → ${f.format(Date(ended))}\n")
        // Integer division truncates, so a 12500 ms window shows as 12s.
        append("Duração: ${(ended - started) / 1000}s • $cycles ciclos novos\n\n")
        stats.forEach { (name, s) ->
            append(String.format(
                Locale.getDefault(),
                "%s: mín %.2f • máx %.2f • média %.2f (%d leituras)\n",
                name, s.min, s.max, s.mean, s.count
            ))
        }
        // Codes are sorted so the output order is stable; an empty set yields "indisponível"
        // through ifEmpty on the joined string.
        val mix = fuelStates.sorted().joinToString { code ->
            "sistema 1: ${code.describeBank()} (sistema 2 não publicado pelo scanner)"
        }.ifEmpty { "indisponível" }
        append("\nControle da mistura: $mix\n")
        append("Ausentes: ${InjectionAccumulator.signals.filterNot(stats::containsKey).joinToString()}\n")
        val hasTrim = stats.keys.any { it.startsWith("STFT") || it.startsWith("LTFT") }
        // The trend warning appears when fewer than three cycles were counted or no key starts
        // with STFT or LTFT, so five cycles without trim keys still warn.
        if (cycles < 3 || !hasTrim) {
            append("Evidência insuficiente para avaliar tendências de mistura: poucos ciclos ou ajustes de combustível ausentes.\n")
        }
        append("Coleta curta, sem diagnóstico confirmado. Sondas exibidas são tensão padrão de banda estreita. DTCs e condições de condução não foram consultados nesta coleta.")
    }

    fun evidence(): String {
        val text = buildString {
            append("Perfil: $profile\nECU: $ecu\nJanela: $started a $ended; ciclos novos: $cycles\n")
            stats.forEach { (name, s) ->
                append(String.format(Locale.US, "%s: n=%d min=%.2f max=%.2f média=%.2f\n", name, s.count, s.min, s.max, s.mean))
            }
            append("Controle mistura PID03 (códigos brutos): ${fuelStates.sorted()}\n")
            append("Ausentes: ${InjectionAccumulator.signals.filterNot(stats::containsKey).joinToString()}\n")
            val hasTrim = stats.keys.any { it.startsWith("STFT") || it.startsWith("LTFT") }
            if (cycles < 3 || !hasTrim) append("Evidência insuficiente para tendências de mistura: menos de 3 ciclos ou ajustes ausentes.\n")
            append("Coleta curta, sem diagnóstico confirmado. Sondas PID14/15 são tensão padrão banda estreita, não lambda de banda larga. DTCs não foram consultados por esta coleta. Ausências não provam normalidade. Condições de condução não informadas.")
        }
        // require throws IllegalArgumentException when the text exceeds 6000 characters instead of
        // truncating it.
        require(text.length <= 6000)
        return text
    }
}

// Describes a raw PID03 fuel system status code.
private fun Int.describeBank(): String = when (this) {
    0 -> "não informado"
    1 -> "malha aberta (aquecimento)"
    2 -> "malha fechada"
    4 -> "malha aberta (carga/desaceleração)"
    8 -> "malha aberta (falha indicada)"
    16 -> "malha fechada (falha indicada)"
    else -> "estado desconhecido ($this)"
}
