/*
 * Combines two bytes as a*256+b and integer-divides by 4, so a=12, b=0 gives "768 rpm".
 */
package com.evlenor.obdscanner.ui

internal object EngineRpmParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int): String {
        val rpm = (a * 256 + b) / 4
        return "$rpm rpm"
    }
}
