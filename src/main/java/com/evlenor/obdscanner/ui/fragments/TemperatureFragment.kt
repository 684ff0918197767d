/*
 * Shows a fixed four-row temperature list, rebuilt on every vehicleData emission while the view
 * exists. Coolant and intake print their whole-number values with °C, or "Indisponível" when null.
 * The transmission and cabin rows read no data and always show "Indisponível".
 */
package com.evlenor.obdscanner.ui.fragments

import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.ui.adapter.DataItem
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

class TemperatureFragment : BaseDataFragment() {

    override fun observeData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest drops an unfinished update when newer data arrives.
            SuzukiOBDApp.obdManager.vehicleData.collectLatest { data ->
                updateData(listOf(
                    DataItem.Header("Temperaturas OBD-II do motor"),
                    DataItem.Value("coolant", "Arrefecimento:", data.coolantTemp?.let { "$it °C" } ?: "Indisponível", data.coolantTemp?.toFloat(), "°C"),
                    DataItem.Value("intake", "Ar de admissão:", data.intakeTemp?.let { "$it °C" } ?: "Indisponível", data.intakeTemp?.toFloat(), "°C"),
                    DataItem.Value("at", "Câmbio:", "Indisponível"),
                    DataItem.Value("hvac", "Cabine / evaporador:", "Indisponível")
                ))
            }
        }
    }
}
