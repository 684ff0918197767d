/*
 * Writes an empty gray log line to separate diagnostic phases.
 */
package com.evlenor.obdscanner.ui

import android.graphics.Color

internal fun DiagnosticActivity.appendPhaseSeparator() {
    appendLog("", Color.GRAY)
}
