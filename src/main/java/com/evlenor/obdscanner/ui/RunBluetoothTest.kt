package com.evlenor.obdscanner.ui

/**
 * Thin suspend wrapper; returns only after testBluetooth completes or throws.
 */
private suspend fun DiagnosticActivity.runBluetoothTest() {
    testBluetooth()
}
