/*
 * Runs one timed collection: a child coroutine feeds OBD readings into the accumulator while the
 * status line shows the remaining seconds and the new cycle count.
 */
package com.evlenor.obdscanner.ui

import com.evlenor.obdscanner.analysis.InjectionAccumulator

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class CollectionAction(
    private val accumulator: InjectionAccumulator,
    private val activity: InjectionAnalysisActivity
) {

    suspend fun run() {
        coroutineScope {
            val reader = launch { ReaderAction(accumulator).run() }
            // Counts down 30 seconds while the reader feeds the accumulator
            repeat(30) { elapsed ->
                activity.status.text = "Coletando: ${30 - elapsed}s • ${accumulator.cycles} ciclos novos"
                delay(1_000)
            }
            // Stops the reader once the countdown ends, because coroutineScope does not return
            // while the reader is still collecting.
            reader.cancelAndJoin()
        }
    }
}
