package com.evlenor.obdscanner.ui

/** Top-level helper: Suzuki modules runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runSuzukiModules() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testSuzukiModules()
}
