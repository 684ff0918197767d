/*
 * Watches Bluetooth connection states and cancels an active collection, discarding its data, on
 * any state other than CONNECTED; a null job counts as inactive.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.bluetooth.BluetoothManager

import kotlinx.coroutines.flow.FlowCollector

class ConnectionLossCollector(
    private val activity: InjectionAnalysisActivity
) : FlowCollector<BluetoothManager.ConnectionState> {
    override suspend fun emit(value: BluetoothManager.ConnectionState) {
        if (value != BluetoothManager.ConnectionState.CONNECTED &&
            activity.collectionJob?.isActive == true
        ) {
            activity.cancelCollection("Conexão perdida; coleta descartada.")
        }
    }
}
