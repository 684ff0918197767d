package com.evlenor.obdscanner.ui

/**
 * Thin suspend wrapper; returns only after testAdvancedData completes or throws.
 */
private suspend fun DiagnosticActivity.runAdvancedDataTest() {
    testAdvancedData()
}
