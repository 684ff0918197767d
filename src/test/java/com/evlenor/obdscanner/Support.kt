package com.evlenor.obdscanner

import com.evlenor.obdscanner.stubs.elm327.Elm327Bluetooth
import com.evlenor.obdscanner.stubs.elm327.SimulatedCar
import com.evlenor.obdscanner.stubs.host.Host
import com.evlenor.obdscanner.ui.ScannerActivity
import org.junit.Assert.assertTrue

/** The stand-in adapter in range, the launcher started and the car connected with live data. */
fun connectedScanner(car: SimulatedCar = SimulatedCar(), ble: Boolean = false): ScannerActivity {
    Elm327Bluetooth.install(car)
    val scanner = Host.launch()
    Host.connect(scanner, ble)
    assertTrue("sem leituras ao vivo", Host.idleUntil(60) { SuzukiOBDApp.obdManager.vehicleData.value.rpm != null })
    return scanner
}

/**
 * FileProvider keeps the roots it read in a static cache, which outlives Robolectric's per-test
 * data folder; a phone's process has one data folder, so each test starts without them.
 */
fun forgetFileProviderRoots() {
    val cache = androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
    (cache.get(null) as MutableMap<*, *>).clear()
}
