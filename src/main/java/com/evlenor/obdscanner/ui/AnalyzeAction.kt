/*
 * Sends an injection summary through the activity's client for analysis and returns the text it
 * produces.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.analysis.InjectionSummary

class AnalyzeAction(
    private val activity: InjectionAnalysisActivity,
    private val data: InjectionSummary
) {

    suspend fun run(): String {
        return activity.client.analyze(data)
    }
}
