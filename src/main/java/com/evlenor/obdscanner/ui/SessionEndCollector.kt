/*
 * Cancels an active collection and discards its data when the OBD session flag turns false; true
 * values are ignored.
 */
package com.evlenor.obdscanner.ui

import kotlinx.coroutines.flow.FlowCollector

class SessionEndCollector(
    private val activity: InjectionAnalysisActivity
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value && activity.collectionJob?.isActive == true) {
            activity.cancelCollection("Sessão OBD encerrada; coleta descartada.")
        }
    }
}
