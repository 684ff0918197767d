/*
 * Suspending entry point that runs the multi-ECU check by calling testMultiEcu, so it must be
 * called from a coroutine.
 */
package com.evlenor.obdscanner.ui

internal suspend fun DiagnosticActivity.runMultiEcuTest() {
    testMultiEcu()
}
