/*
 * Logs an orange cancellation notice, preceded by a blank line, and sets the current-step label to
 * show the run was cancelled.
 */
package com.evlenor.obdscanner.ui

import android.graphics.Color

internal fun DiagnosticActivity.showDiagnosticCancelled() {
    appendLog("\n⚠ Diagnóstico cancelado pelo usuário", Color.parseColor("#FF9800"))
    binding.tvCurrentStep.text = "Diagnóstico cancelado"
}
