/*
 * Suspending entry point that runs the advanced data check by calling testAdvancedData, so it must
 * be called from a coroutine.
 */
package com.evlenor.obdscanner.ui

internal suspend fun DiagnosticActivity.runAdvancedDataTest() {
    testAdvancedData()
}
