/*
 * Logs an exception as a fatal error in red and shows an error status label.
 */
package com.evlenor.obdscanner.ui

import android.graphics.Color

internal fun DiagnosticActivity.showFatalError(e: Exception) {
    // If the exception has no message, the template prints "null".
    appendLog("\n✗ Erro fatal: ${e.message}", Color.RED)
    binding.tvCurrentStep.text = "Erro no diagnóstico"
}
