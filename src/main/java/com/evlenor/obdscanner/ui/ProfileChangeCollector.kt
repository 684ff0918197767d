/*
 * When an emitted vehicle profile's name differs from the activity's stored name, stores the new
 * name and invalidates the current state so a new collection is needed.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.config.VehicleProfile

import kotlinx.coroutines.flow.FlowCollector

class ProfileChangeCollector(
    private val activity: InjectionAnalysisActivity
) : FlowCollector<VehicleProfile> {
    override suspend fun emit(value: VehicleProfile) {
        if (value.name != activity.profile) {
            activity.profile = value.name
            activity.invalidate("Perfil alterado. Faça uma nova coleta.")
        }
    }
}
