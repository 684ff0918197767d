/*
 * Validates and reorders the metric ids shown in the cockpit, keeping only ids from the available
 * list.
 */
package com.evlenor.obdscanner.config

object CockpitLayout {
    // O usuário pode escolher até oito métricas; com menos de duas válidas, volta ao padrão.
    val defaults = listOf("rpm", "speed", "coolant", "voltage")
    val available = listOf("rpm", "speed", "coolant", "voltage", "intake", "load", "throttle", "map", "maf", "stft", "ltft", "fuel", "runtime", "rail", "barometric", "absolute_load", "relative_throttle", "pedal")
    fun normalize(ids: List<String>) = ids.filter(available::contains).distinct().take(8).takeIf { it.size >= 2 } ?: defaults
    /**
     * Swaps the item at index with the one offset places away, e.g. move([a,b,c],2,-1) gives
     * [a,c,b]. If either position is out of range, it returns an unchanged copy.
     */
    fun move(ids: List<String>, index: Int, offset: Int): List<String> {
        val result = ids.toMutableList(); val target = index + offset
        if (index in result.indices && target in result.indices) java.util.Collections.swap(result, index, target)
        return result
    }
}
