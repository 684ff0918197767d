/*
 * Subtracts 40 from a and ignores b, so a=130 gives "90 °C".
 */
package com.evlenor.obdscanner.ui

internal object EngineTempParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val temp = a - 40
        return "$temp °C"
    }
}
