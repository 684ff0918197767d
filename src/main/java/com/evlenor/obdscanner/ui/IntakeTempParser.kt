/*
 * Subtracts 40 from a and ignores b, so a=0 gives "-40 °C".
 */
package com.evlenor.obdscanner.ui

internal object IntakeTempParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val temp = a - 40
        return "$temp °C"
    }
}
