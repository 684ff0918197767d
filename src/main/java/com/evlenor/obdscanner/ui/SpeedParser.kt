/*
 * Reports byte a directly in km/h and ignores b, so a=0 gives "0 km/h".
 */
package com.evlenor.obdscanner.ui

internal object SpeedParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int) = "$a km/h"
}
