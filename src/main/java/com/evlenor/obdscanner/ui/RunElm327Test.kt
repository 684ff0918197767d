package com.evlenor.obdscanner.ui

/**
 * Thin suspend wrapper; returns only after testElm327 completes or throws.
 */
private suspend fun DiagnosticActivity.runElm327Test() {
    testElm327()
}
