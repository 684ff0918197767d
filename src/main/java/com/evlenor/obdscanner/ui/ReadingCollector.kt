/*
 * Turns each OBD vehicle data snapshot into a signal-to-value map and adds it to the accumulator,
 * with the snapshot's update time and the current clock time.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.analysis.InjectionAccumulator
import com.evlenor.obdscanner.obd.OBDManager

import kotlinx.coroutines.flow.FlowCollector

class ReadingCollector(
    private val accumulator: InjectionAccumulator
) : FlowCollector<OBDManager.VehicleData> {
    override suspend fun emit(value: OBDManager.VehicleData) {
        // This order must match InjectionAccumulator.signals, because zip pairs them by position
        // and drops the extras of the longer list; missing readings stay null.
        val readings = listOf(
            value.rpm, value.speed, value.coolantTemp, value.intakeTemp,
            value.engineLoad, value.throttle, value.voltage, value.shortTrimB1,
            value.longTrimB1, value.shortTrimB2, value.longTrimB2,
            value.mapPressure, value.maf, value.ignitionAdvance,
            value.oxygenB1S1, value.oxygenB1S2
        ).map { it?.toDouble() }
        accumulator.add(
            value.lastUpdate,
            System.currentTimeMillis(),
            value.ecu,
            InjectionAccumulator.signals.zip(readings).toMap(),
            value.fuelSystem
        )
    }
}
