package com.evlenor.obdscanner.ui

/**
 * Thin suspend wrapper; returns only after testProtocol completes or throws.
 */
private suspend fun DiagnosticActivity.runProtocolTest() {
    testProtocol()
}
