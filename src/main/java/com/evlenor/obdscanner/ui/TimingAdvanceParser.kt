/*
 * Halves a and subtracts 64, ignoring b, so a=128 gives "0.0 °".
 */
package com.evlenor.obdscanner.ui

internal object TimingAdvanceParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val v = a / 2.0 - 64
        return "$v °"
    }
}
