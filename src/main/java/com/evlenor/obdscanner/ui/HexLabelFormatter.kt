package com.evlenor.obdscanner.ui

/** Formats an ECU address as "0x" followed by two hex digits. */
internal object HexLabelFormatter : (Int) -> CharSequence {
    override fun invoke(address: Int): CharSequence {
        // Pads to at least two uppercase digits: 7 gives "0x07", 0x7E8 gives "0x7E8".
        return "0x" + String.format("%02X", address)
    }
}
