package com.evlenor.obdscanner.bluetooth

/**
 * Exposes the manager's disconnect as a plain callable function object.
 */
internal class BluetoothManagerConnectTransport(
    private val manager: BluetoothManager
) : () -> Unit {
    override fun invoke() {
        manager.disconnect()
    }
}
