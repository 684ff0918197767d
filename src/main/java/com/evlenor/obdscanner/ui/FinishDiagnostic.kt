/*
 * Returns the screen to idle after a run by clearing isRunning, allowing a new start or an export,
 * and disabling stop.
 */
package com.evlenor.obdscanner.ui

internal fun DiagnosticActivity.finishDiagnostic() {
    isRunning = false
    binding.btnStartDiag.isEnabled = true
    binding.btnStopDiag.isEnabled = false
    binding.btnExportDiag.isEnabled = true
}
