/*
 * Scales a to a truncated percent of 255 and ignores b, so a=128 gives "50%".
 */
package com.evlenor.obdscanner.ui

internal object EnginePercentParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val pct = a * 100 / 255
        return "$pct%"
    }
}
