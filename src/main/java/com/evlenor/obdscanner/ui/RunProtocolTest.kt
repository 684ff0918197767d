/*
 * Suspending entry point that runs the protocol check by calling testProtocol, so it must be
 * called from a coroutine.
 */
package com.evlenor.obdscanner.ui

internal suspend fun DiagnosticActivity.runProtocolTest() {
    testProtocol()
}
