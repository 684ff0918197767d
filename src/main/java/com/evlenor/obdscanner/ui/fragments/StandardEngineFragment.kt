/*
 * Builds the list of engine readings shown on screen from the OBD manager's latest vehicle data
 * and the garage's active profile, and hands it to the base fragment through updateData.
 * observeData starts two coroutines tied to the view lifecycle. One rebuilds the rows when the
 * active profile changes, and the other rebuilds them on each new vehicleData emission. rows turns
 * one VehicleData snapshot into headers and value rows in a fixed order. Numeric fields go through
 * addReading, so a missing reading still gets a row with a placeholder. The class is open, so
 * subclasses can reuse or override observeData.
 */
package com.evlenor.obdscanner.ui.fragments

import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.obd.OBDManager
import com.evlenor.obdscanner.ui.adapter.DataItem
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

open class StandardEngineFragment : BaseDataFragment() {
    override fun observeData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // A profile change only affects the header label, so this collector re-reads the
            // current vehicleData value instead of waiting for a new reading. collectLatest
            // cancels an unfinished block when a newer profile arrives.
            SuzukiOBDApp.instance.garage.active.collectLatest {
                updateData(rows(SuzukiOBDApp.obdManager.vehicleData.value))
            }
        }

        viewLifecycleOwner.lifecycleScope.launch {
            SuzukiOBDApp.obdManager.vehicleData.collectLatest { data ->
                updateData(rows(data))
            }
        }
    }

    /**
     * Ids and order are the same on every call, so each refresh has the same shape and only texts
     * and values change. Null fields still produce a row.
     */
    fun rows(data: OBDManager.VehicleData) = buildList {
        val profile = SuzukiOBDApp.instance.garage.active.value
        // With no active profile, the header falls back to the fixed generic title.
        add(DataItem.Header(profile?.label ?: "Leitura OBD-II"))
        add(
            DataItem.Value(
                "source",
                "Origem:",
                data.ecu?.let { "ECU $it / OBD-II" } ?: "Aguardando leitura válida"
            )
        )
        // The end-of-cycle time appears only once an ECU is known. lastUpdate is read as epoch
        // milliseconds by Date.
        if (data.ecu != null) {
            val stamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
                .format(Date(data.lastUpdate))
            add(DataItem.Value("time", "Fim do ciclo:", stamp))
        }
        addReading("rpm", "Rotação:", data.rpm?.toFloat(), "rpm")
        addReading("speed", "Velocidade:", data.speed?.toFloat(), "km/h")
        addReading("coolant", "Arrefecimento:", data.coolantTemp?.toFloat(), "°C")
        addReading("intake", "Ar de admissão:", data.intakeTemp?.toFloat(), "°C")
        addReading("load", "Carga do motor:", data.engineLoad, "%")
        addReading("throttle", "Borboleta:", data.throttle, "%")
        addReading("voltage", "Tensão da ECU:", data.voltage, "V")
        addReading("fuel", "Nível de combustível:", data.fuelLevel, "%")
        add(DataItem.Header("Mistura e admissão"))
        addReading("stft1", "Ajuste curto — banco 1:", data.shortTrimB1, "%")
        addReading("ltft1", "Ajuste longo — banco 1:", data.longTrimB1, "%")
        addReading("stft2", "Ajuste curto — banco 2:", data.shortTrimB2, "%")
        addReading("ltft2", "Ajuste longo — banco 2:", data.longTrimB2, "%")
        addReading("map", "Pressão absoluta MAP:", data.mapPressure, "kPa")
        addReading("maf", "Fluxo MAF:", data.maf, "g/s")
        addReading("advance", "Avanço de ignição:", data.ignitionAdvance, "°")
        addReading("o2s1", "Sonda B1S1 (PID 14):", data.oxygenB1S1, "V")
        addReading("o2s2", "Sonda B1S2 (PID 15):", data.oxygenB1S2, "V")
        add(DataItem.Header("Parâmetros complementares"))
        addReading("runtime", "Tempo desde a partida:", data.engineRunTime, "s")
        addReading("rail", "Pressão rail / injeção direta:", data.fuelRailPressure, "kPa")
        addReading("barometric", "Pressão atmosférica:", data.barometricPressure, "kPa")
        addReading("absolute_load", "Carga absoluta:", data.absoluteLoad, "%")
        addReading("relative_throttle", "Borboleta relativa:", data.relativeThrottle, "%")
        addReading("pedal", "Posição do pedal D:", data.acceleratorPedalD, "%")
        // Only the codes listed here get a label. Any other non-null code is shown raw, so 3
        // becomes "Estado 3".
        val fuelState = when (data.fuelSystem) {
            1 -> "Malha aberta / aquecimento"
            2 -> "Malha fechada"
            4 -> "Malha aberta / carga ou desaceleração"
            8 -> "Malha aberta / falha"
            16 -> "Malha fechada / falha de realimentação"
            null -> "Indisponível"
            else -> "Estado ${data.fuelSystem}"
        }
        add(DataItem.Value("fuel_state", "Controle da mistura:", fuelState))
    }

    private fun MutableList<DataItem>.addReading(
        id: String,
        title: String,
        value: Float?,
        unit: String
    ) {
        // The text has two decimals in the default locale, so 850f with "rpm" gives "850.00 rpm",
        // or "850,00 rpm" in comma locales. The raw value and unit are also stored in the row, and
        // stay null when the reading is missing.
        val text = value?.let { "%.2f %s".format(it, unit) } ?: "Indisponível"
        add(DataItem.Value(id, title, text, value, unit))
    }
}
