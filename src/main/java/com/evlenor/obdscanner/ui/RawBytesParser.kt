/*
 * Echoes both bytes without decoding them, so a=1, b=2 gives "B1=1 B2=2".
 */
package com.evlenor.obdscanner.ui

internal object RawBytesParser : (Int, Int) -> String {
    override fun invoke(a: Int, b: Int) = "B1=$a B2=$b"
}
