/*
 * Redeems a code under the given name through the activity's client.
 */
package com.evlenor.obdscanner.ui

class RedeemCodeAction(
    private val activity: InjectionAnalysisActivity,
    private val name: String,
    private val code: String
) {

    suspend fun run() {
        activity.client.redeem(name, code)
    }
}
