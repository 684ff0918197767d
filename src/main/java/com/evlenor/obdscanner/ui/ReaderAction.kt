/*
 * Feeds every emitted reading from the app-wide OBD vehicle data flow into the given accumulator,
 * suspending while that flow runs.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.analysis.InjectionAccumulator

class ReaderAction(
    private val accumulator: InjectionAccumulator
) {

    suspend fun run() {
        SuzukiOBDApp.obdManager.vehicleData.collect(ReadingCollector(accumulator))
    }
}
