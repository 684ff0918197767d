/*
 * Prints a summary section with the success, warning and error counts in green, orange and red,
 * then marks the run as finished.
 */
package com.evlenor.obdscanner.ui

import android.graphics.Color

internal fun DiagnosticActivity.showDiagnosticSummary() {
    appendHeader("RESUMO")
    // The counters are read as they stand and are not reset here.
    appendLog("✓ Sucesso: $successCount", Color.parseColor("#4CAF50"))
    appendLog("⚠ Não suportado/N.A.: $warningCount", Color.parseColor("#FF9800"))
    appendLog("✗ Erro: $errorCount", Color.parseColor("#F44336"))
    appendLog("", Color.GRAY)
    appendLog("Diagnóstico concluído!", Color.parseColor("#1565C0"))
    
    binding.tvCurrentStep.text = "Diagnóstico concluído"
    // Progress is set to 100 whether or not every phase ran.
    binding.progressBar.progress = 100
}
