package com.evlenor.obdscanner.ui

/** Top-level helper: Mode01 PIDs runner (extension on DiagnosticActivity). */
suspend fun DiagnosticActivity.runMode01Pids() {
    // Runs in the caller's coroutine context; this wrapper switches no dispatcher.
    testMode01Pids()
}
