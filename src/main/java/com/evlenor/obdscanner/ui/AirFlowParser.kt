/*
 * Combines two bytes as a*256+b and divides by 100, so a=1, b=44 gives "3.00 g/s".
 */
package com.evlenor.obdscanner.ui

internal object AirFlowParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val flow = (a * 256 + b) / 100.0
        return String.format("%.2f g/s", flow)
    }
}
