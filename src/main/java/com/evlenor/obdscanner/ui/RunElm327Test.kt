/*
 * Suspending entry point that runs the ELM327 check by calling testElm327, so it must be called
 * from a coroutine.
 */
package com.evlenor.obdscanner.ui

internal suspend fun DiagnosticActivity.runElm327Test() {
    testElm327()
}
