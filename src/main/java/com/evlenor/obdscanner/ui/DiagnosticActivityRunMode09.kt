package com.evlenor.obdscanner.ui

/** Top-level helper: Mode09 tests runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runMode09() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testMode09()
}
