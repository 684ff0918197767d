/*
 * Decides whether a command may be sent. It ignores case and spaces, then accepts only listed
 * adapter commands, any four-digit mode 01 request, or the fixed service requests listed below.
 */
package com.evlenor.obdscanner.obd

object ReadOnlyCommands {
    private val adapter = setOf(
        "ATZ", "ATD", "ATE0", "ATL0", "ATL1", "ATS0", "ATS1", "ATH0", "ATH1", "ATAT1",
        "ATSP0", "ATSP6", "ATSP7", "ATSP8", "ATSP9", "ATI", "ATDPN", "ATDP", "ATRV",
        "ATCSM1", "ATMA", "ATAL", "ATSH7DF", "ATSH7E1", "ATCRA7E8", "ATCRA7E9",
        "ATCRA7EA", "ATCRA7EB", "ATCRA7EC", "ATCRA7ED", "ATCRA7EE", "ATCRA7EF"
    )

    fun allows(command: String): Boolean {
        val value = command.uppercase().replace(" ", "")
        return value in adapter ||
            value.matches(Regex("01[0-9A-F]{2}")) ||
            value in setOf(
                "03", "07", "0A", "0900", "0902", "0904", "0906", "090A",
                "2180", "2105", "2120", "2121"
            )
    }
}
