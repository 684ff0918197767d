/*
 * Suspending entry point that runs the Bluetooth check by calling testBluetooth, so it must be
 * called from a coroutine.
 */
package com.evlenor.obdscanner.ui

internal suspend fun DiagnosticActivity.runBluetoothTest() {
    testBluetooth()
}
