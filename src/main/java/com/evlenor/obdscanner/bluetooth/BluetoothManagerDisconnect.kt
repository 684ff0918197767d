package com.evlenor.obdscanner.bluetooth

/**
 * Wraps a manager's disconnect as a plain function object.
 */
internal class BluetoothManagerDisconnect(
    private val manager: BluetoothManager
) : () -> Unit {
    override fun invoke() {
        manager.disconnect()
    }
}
