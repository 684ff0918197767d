package com.evlenor.obdscanner.ui

/** Top-level helper: timing test runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runTiming() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testTiming()
}
