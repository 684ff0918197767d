// Stand-in host: starts the app as a user would, with the stand-in adapter paired and the stand-in
// servers up, connects over classic Bluetooth and prints the screen before and after. Run by the
// README's start command (mvn -Dtest=StartApp test).
package com.evlenor.obdscanner.stubs.host

import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.stubs.elm327.Elm327Bluetooth
import com.evlenor.obdscanner.stubs.servers.StandInServers
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        Elm327Bluetooth.install()
        val servers = StandInServers.start()
        val scanner = Host.launch()
        println("=== Deloria em execução ===\n" + Host.screen(scanner))
        Host.connect(scanner)
        Host.idleUntil(30) { SuzukiOBDApp.obdManager.vehicleData.value.rpm != null }
        Host.idleUntil(2) { false }
        println("=== Após conectar ===\n" + Host.screen(scanner))
        servers.stop()
    }
}
