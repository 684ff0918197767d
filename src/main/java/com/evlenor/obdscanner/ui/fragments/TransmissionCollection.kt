/*
 * Suspends while every transmission result from the manager is passed to one collector that
 * updates the summary, share button and details views.
 */
package com.evlenor.obdscanner.ui.fragments

import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.evlenor.obdscanner.obd.OBDManager

internal suspend fun collectTransmission(manager: OBDManager, summary: TextView, share: MaterialButton, details: TextView) {
    manager.transmission.collect(TransmissionResultCollector(summary, share, details))
}
