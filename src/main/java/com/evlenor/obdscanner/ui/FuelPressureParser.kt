/*
 * Reports byte a unchanged in kPa and ignores b, so a=80 gives "80 kPa".
 */
package com.evlenor.obdscanner.ui

internal object FuelPressureParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int) = "$a kPa"
}
