/*
 * Shows diagnostic trouble codes by combining the OBD manager's code list and status flows; each
 * emission rebuilds the whole row list and hands it to updateData. With no codes it shows the
 * status text and a fixed info row. Otherwise it shows a header with the count and one row per
 * code with its description. The device vibrates once when codes appear, and again only after the
 * list has been empty in between.
 */
package com.evlenor.obdscanner.ui.fragments

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import androidx.lifecycle.lifecycleScope
import com.evlenor.obdscanner.SuzukiOBDApp
import com.evlenor.obdscanner.obd.OBDPids
import com.evlenor.obdscanner.ui.adapter.DataItem
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * Fragment de Diagnóstico de Falhas (DTC)
 */
class DTCFragment : BaseDataFragment() {

    /**
     * Not reset in onDestroyView, so coming back to this screen with the same codes does not
     * vibrate again.
     */
    private var hasVibratedThisSession = false

    override fun observeData() {
        viewLifecycleOwner.lifecycleScope.launch {
            // combine emits only after both flows have produced a value, then again on any change
            // to either flow.
            combine(
                SuzukiOBDApp.obdManager.dtcCodes,
                SuzukiOBDApp.obdManager.dtcStatus
            ) { codes, status -> codes to status }
                .collectLatest { (codes, status) ->
                val items = mutableListOf<DataItem>()

                if (codes.isEmpty()) {
                    // An empty list re-arms the vibration for the next time codes appear.
                    hasVibratedThisSession = false
                    items.add(DataItem.Header("Status"))
                    items.add(DataItem.Value("status", "DTC:", status, null, isHighlighted = true))
                    items.add(DataItem.Header("Informações"))
                    items.add(DataItem.Value("info", "Info:", "Use Ler falhas armazenadas; a consulta cobre somente a ECU selecionada.", null))
                } else {
                    if (!hasVibratedThisSession) {
                        hasVibratedThisSession = true
                        vibrate()
                    }

                    items.add(DataItem.Header("Códigos de Erro (${codes.size})"))

                    codes.forEachIndexed { index, code ->
                        val desc = OBDPids.getDTCDescription(code)
                        // Row keys follow position; for example, two codes give keys dtc_0 and
                        // dtc_1.
                        items.add(DataItem.Value("dtc_$index", code, desc, null))
                    }
                }

                updateData(items)
            }
        }
    }

    private fun vibrate() {
        // When the fragment is detached there is no context, so the vibration is skipped.
        val ctx = context ?: return
        // API 31 and above use VibratorManager, 26 to 30 use Vibrator with VibrationEffect, and
        // older versions use the deprecated millisecond call; each branch vibrates for 500 ms.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val vm = ctx.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager
            val v = vm.defaultVibrator
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            v.vibrate(VibrationEffect.createOneShot(500, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            @Suppress("DEPRECATION")
            val v = ctx.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            @Suppress("DEPRECATION")
            v.vibrate(500)
        }
    }
}
