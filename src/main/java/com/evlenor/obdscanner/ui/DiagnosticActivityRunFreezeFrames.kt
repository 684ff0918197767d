package com.evlenor.obdscanner.ui

/** Top-level helper: freeze frames runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runFreezeFrames() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testFreezeFrames()
}
