package com.evlenor.obdscanner.ui

/** Top-level helper: DTCs runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runDtcs() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testDTCs()
}
